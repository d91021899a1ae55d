package de.lanvonex.plugsound;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Service that monitors battery level when enabled by user in settings. Within
 * the background service (started by {@link BatteryChangeReceiver}) the class
 * listens to changes in the battery status of the connected device (via
 * {@link BatteryChangeReceiver}) and also reacts on changes of the preferences
 * (see: {@link SharedPreferences.OnSharedPreferenceChangeListener} ).
 */
public class BatteryMonitorService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Action of the intent reported by the system when the battery status
	 * changes.
	 */
	public static final String ACTION_BATTERY_CHANGED = Intent.ACTION_BATTERY_CHANGED;

	/**
	 * Name of this class used in log messages after initialization.
	 */
	private static final String TAG = BatteryMonitorService.class
			.getCanonicalName();

	/**
	 * Receiver that is registered when this service starts
	 * {@link onCreate} and unregistered when shutting down {@link onDestroy}.
	 */
	private final BatteryChangeReceiver receiver = new BatteryChangeReceiver();

	/**
	 * State (connected for charging) of the device battery.
	 */
	private boolean charging = false;

	/**
	 * Current level of the battery in the scale given by {@link currentScale}.
	 */
	private int currentLevel = -1;

	/**
	 * The max. value of the battery level. Level{@link currentLevel} / scale
	 * {@link currentScale} gives the battery status as percent value.
	 */
	private int currentScale = 1;

	/**
	 * Resource id of the small battery icon reported by the system.
	 */
	private int currentIconRes;

	/**
	 * Relative battery level (in percent) above which a notification is
	 * triggered (if charging). This value is configurable in the preferences of
	 * PlugSound.
	 */
	private int targetPercentage;

	/**
	 * Preference key of the target battery level.
	 */
	private String keyBatteryLevel;

	public BatteryMonitorService() {
		super();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		keyBatteryLevel = getString(R.string.key_chargeLevel);
		final SharedPreferences sharedPreferences = getSharedPreferences();
		// The target must be read before the listener and receiver are registered, because
		// updateNotification compares against it.
		updateBatteryLevel(sharedPreferences);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Registering for the battery broadcast delivers the current sticky status right away, so
		// the service gets a first reading without waiting for a change.
		registerReceiver(receiver,
				new IntentFilter(ACTION_BATTERY_CHANGED));

		Log.i(TAG, "Now monitoring battery changes.");
	}

	@Override
	public void onDestroy() {
		// Unregisters in the reverse order of onCreate; the notification is removed so no stale
		// ongoing entry stays after the service stops.
		unregisterReceiver(receiver);
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		getNotificationManager().cancelAll();

		Log.i(TAG, "Stopped monitoring battery changes.");
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		final SharedPreferences sharedPreferences = getSharedPreferences();
		final boolean serviceEnabled = sharedPreferences.getBoolean(
				getString(R.string.key_monitorBatteryLevel), false);
		// A disabled setting or a null intent, as on a sticky restart, stops the service, so
		// nothing is monitored unless the preference is on.
		if (!serviceEnabled || intent == null) {
			stopSelf();
		} else {
			final String action = intent.getAction();
			if (ACTION_BATTERY_CHANGED.equals(action)) {
				onBatteryChanged(intent.getExtras());
			}
		}
	}

	/**
	 * Returns the default {@link SharedPreferences} for this app. These are
	 * the same preferences that {@link PlugSoundPreferenceActivity} displays.
	 * 
	 * @return the default preferences of this app
	 */
	private SharedPreferences getSharedPreferences() {
		return PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	/**
	 * Handles simple information on battery status provided via bundle from
	 * {@link BatteryChangeReceiver}.
	 * 
	 * @param extras
	 *            bundle with current battery status, charge level, level scale
	 *            and icon resource
	 */
	private void onBatteryChanged(final Bundle extras) {
		charging = extras.getInt(BatteryManager.EXTRA_PLUGGED) > 0;
		// Level, scale and icon are only refreshed while plugged in; when unplugged the old values
		// stay, but charging is false so the notification is cancelled anyway.
		if (charging) {
			currentLevel = extras.getInt(BatteryManager.EXTRA_LEVEL, -1);
			// Clamped to at least 1 so the percentage computation never divides by zero when the
			// scale extra is missing or 0.
			currentScale = Math.max(1, extras.getInt(BatteryManager.EXTRA_SCALE, 1));
			currentIconRes = extras.getInt(BatteryManager.EXTRA_ICON_SMALL);
		}
		updateNotification();
	}

	/**
	 * Retrieves and casts the {@link NotificationManager} system service.
	 * 
	 * @return the {@link NotificationManager} system service
	 */
	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		// Only the target level matters here; other keys such as the sound are read fresh on each
		// notification.
		if (keyBatteryLevel.equals(key)) {
			updateBatteryLevel(sharedPreferences);
			updateNotification();
		}
	}

	/**
	 * If the battery is charging and the level exceeds a certain percentage
	 * value a notification is sent with sound as configured in the preferences.
	 * Otherwise existing notifications are canceled.
	 */
	private void updateNotification() {
		final NotificationManager notificationManager = getNotificationManager();
		// Integer division truncates: level 47 on scale 70 gives 67, not 67.1. A missing level of
		// -1 gives a negative percentage, so no notification is shown.
		final int currentPercentage = 100 * currentLevel / currentScale;

		// ongoing notification that alerts only once while being updated
		if (charging && currentPercentage >= targetPercentage) {
			final Notification notification = new Notification(
					R.drawable.ic_stat_battery, getString(
							R.string.notification_ticker, currentPercentage),
					System.currentTimeMillis());
			// Ongoing keeps the notification from being swiped away; only-alert-once stops the
			// sound replaying on each battery update with the same id.
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

			final Context context = getApplicationContext();
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, new Intent(context,
							PlugSoundPreferenceActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context,
					getString(R.string.notification_contentTitle),
					getString(R.string.notification_contentText,
							currentPercentage), pendingIntent);

			notification.sound = getSoundUri();
			// A fixed id of 0 makes each call replace the previous notification instead of adding
			// a new one.
			notificationManager.notify(0, notification);
		} else {
			// Cancels every notification of this app, which is only this one.
			notificationManager.cancelAll();
		}
	}

	/**
	 * Retrieves current {@link Uri} of a sound to play in a notification from
	 * the shared preferences or the {@link Settings} default.
	 * 
	 * @return {@link Uri} of a sound to play in a notification
	 */
	private Uri getSoundUri() {
		final String soundUriString = getSharedPreferences().getString(
				getString(R.string.key_batteryChargedSound), null);
		// A null preference means no sound was chosen yet, so the system default notification
		// sound is used.
		return soundUriString != null ? Uri.parse(soundUriString)
				: Settings.System.DEFAULT_NOTIFICATION_URI;
	}

	/**
	 * Reads the selected minimal battery level to create a notification.
	 * 
	 * @param sharedPreferences
	 *            the shared preferences of this app
	 */
	private void updateBatteryLevel(
			final SharedPreferences sharedPreferences) {
		targetPercentage = sharedPreferences.getInt(keyBatteryLevel, getResources().getInteger(R.integer.default_batteryLevel));
	}
}
