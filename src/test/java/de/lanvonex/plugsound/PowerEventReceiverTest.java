/*
 * Tests the sounds played for the power-connected and power-disconnected broadcasts. Each event
 * plays its chosen sound, the default notification sound plays when none is chosen, and nothing
 * plays when the sound cannot be opened. setUp hooks the shadow media player so every player
 * created is collected. startedFor sends a broadcast, runs the main looper and returns the sources
 * of the players that reached the started state.
 */
package de.lanvonex.plugsound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The sounds played by the manifest's {@link PowerEventReceiver}.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerEventReceiverTest {

	/**
	 * Filled by the create listener from setUp; startedFor clears it so each broadcast is judged
	 * alone.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Gives every data source media info, which the shadow player needs to accept a source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Ringtone plays nothing while the notification volume is 0.
		((AudioManager) application.getSystemService(Application.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	/**
	 * Sends the broadcast to the application and returns the sounds that were started.
	 */
	private List<DataSource> startedFor(final String action) {
		players.clear();
		application.sendBroadcast(new Intent(action));
		// Delivers the broadcast to its receiver before the players are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		final List<DataSource> started = new ArrayList<>();
		for (final ShadowMediaPlayer player : players) {
			// Only started players count; a player that was created but never started is left out.
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				started.add(player.getDataSource());
			}
		}
		return started;
	}

	/**
	 * Stores the sound URI under the preference key of the given id.
	 */
	private void choose(final int keyId, final Uri sound) {
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putString(application.getString(keyId), sound.toString()).commit();
	}

	@Test
	public void plugAndUnplugPlayTheirSounds() {
		final Uri pluginSound = Uri.parse("content://media/internal/audio/media/1");
		final Uri unplugSound = Uri.parse("content://media/internal/audio/media/2");
		choose(R.string.key_plugin, pluginSound);
		choose(R.string.key_unplug, unplugSound);

		assertEquals(List.of(DataSource.toDataSource(application, pluginSound)),
				startedFor(Intent.ACTION_POWER_CONNECTED));
		assertEquals(List.of(DataSource.toDataSource(application, unplugSound)),
				startedFor(Intent.ACTION_POWER_DISCONNECTED));
	}

	@Test
	public void withoutChosenSoundTheDefaultNotificationSoundPlays() {
		assertEquals(List.of(DataSource.toDataSource(application, Settings.System.DEFAULT_NOTIFICATION_URI)),
				startedFor(Intent.ACTION_POWER_DISCONNECTED));
	}

	@Test
	public void soundThatCannotBeOpenedPlaysNothing() {
		final Uri brokenSound = Uri.parse("content://media/internal/audio/media/3");
		// Makes opening this source throw, so a player for it can never reach the started state.
		ShadowMediaPlayer.addException(DataSource.toDataSource(application, brokenSound),
				new IOException("cannot be opened"));
		choose(R.string.key_plugin, brokenSound);

		// An empty list means the receiver starts no other sound in place of the broken one.
		assertEquals(List.of(), startedFor(Intent.ACTION_POWER_CONNECTED));
	}
}
