/*
 * Tests that the launcher opens PlugSoundPreferenceActivity with five preferences, in a fixed
 * order, each with its key and title. launch and tap are shared by the other test classes: launch
 * opens the settings screen the way the launcher does, and tap clicks a preference in its list.
 */
package de.lanvonex.plugsound;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugSoundPreferenceActivityTest {

	/**
	 * Opens the activity of the package's launch intent and returns it.
	 * 
	 * @return the started settings screen
	 */
	static PreferenceActivity launch() throws ClassNotFoundException {
		// Resolves the activity through the package's launch intent instead of naming the class,
		// so the manifest's launcher entry is what gets tested; without such an entry the intent
		// is null and the next call fails.
		final Application application = RuntimeEnvironment.getApplication();
		final Intent intent = application.getPackageManager()
				.getLaunchIntentForPackage(application.getPackageName());
		final Class<? extends Activity> activityClass = Class.forName(
				intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, so the preference list is filled before tap reads
		// it.
		return (PreferenceActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * Taps the preference of the given key in the list of the settings screen.
	 */
	static void tap(final PreferenceActivity activity, final int keyId) {
		final Preference preference = activity.findPreference(activity.getString(keyId));
		final ListView list = activity.getListView();
		// Matches by identity and clicks each position holding the preference; if it is not in the
		// list, nothing is clicked and no error is raised here.
		for (int position = 0; position < list.getCount(); position++) {
			if (list.getItemAtPosition(position) == preference) {
				list.performItemClick(null, position, position);
			}
		}
	}

	@Test
	public void launcherOpensTheFivePreferences() throws Exception {
		final PreferenceActivity activity = launch();
		assertEquals(PlugSoundPreferenceActivity.class, activity.getClass());

		final PreferenceScreen screen = activity.getPreferenceScreen();
		final int[][] keysAndTitles = { { R.string.key_plugin, R.string.plugin_title },
				{ R.string.key_unplug, R.string.unplug_title },
				{ R.string.key_monitorBatteryLevel, R.string.monitor_title },
				{ R.string.key_chargeLevel, R.string.level_title },
				{ R.string.key_batteryChargedSound, R.string.charged_title } };
		// The count must match exactly, so an added or removed preference fails the test.
		assertEquals(keysAndTitles.length, screen.getPreferenceCount());
		for (int i = 0; i < keysAndTitles.length; i++) {
			assertEquals(activity.getString(keysAndTitles[i][0]), screen.getPreference(i).getKey());
			assertEquals(activity.getString(keysAndTitles[i][1]), screen.getPreference(i).getTitle());
		}
	}
}
