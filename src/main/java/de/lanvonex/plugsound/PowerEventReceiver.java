/*
 * Maps the received power broadcast to a preference key, reads a sound URI stored under that key
 * in the default shared preferences, and plays it as a ringtone. Any action other than power
 * connected uses the unplug key. Each broadcast is handled on its own, with no state kept between
 * calls.
 */
package de.lanvonex.plugsound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Plays the configured sound when the power supply is connected or
 * disconnected.
 */
public class PowerEventReceiver extends BroadcastReceiver {

	private static final String TAG = PowerEventReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final int preferenceKeyId;
		final String action = intent.getAction();
		if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			preferenceKeyId = R.string.key_plugin;
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			preferenceKeyId = R.string.key_unplug;
		} else {
			// other event has triggered the receiver
			preferenceKeyId = R.string.key_unplug;
		}
		final String key = context.getString(preferenceKeyId);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String soundUriString = sharedPreferences.getString(key, null);
		// When nothing is stored under the key, the system default notification sound is played
		// instead.
		final Uri uri = soundUriString != null ? Uri.parse(soundUriString) : Settings.System.DEFAULT_NOTIFICATION_URI;
		
		final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// When no ringtone could be created for the URI, no sound is played.
		if (ringtone != null) {
			// Plays on the notification stream, so that stream's volume setting applies.
			ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
			ringtone.play();
		}
	}
}
