package de.lanvonex.plugsound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Displays the preferences. Also takes care of starting / stopping the
 * {@link BatteryMonitorService} depending on the current preferences of the
 * application.
 */
public class PlugSoundPreferenceActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private String keyMonitorBatteryLevel;

	/**
	 * Adds XML based preferences to this activity. {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		keyMonitorBatteryLevel = getString(R.string.key_monitorBatteryLevel);
		addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * Registers listener for changes to the {@link SharedPreferences}
	 * associated with the {@link PreferenceManager}.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The listener is active only between onStart and onStop, so the service is switched only
		// while this screen is visible.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Unregisters listener to changes in the {@link SharedPreferences}.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Listens to changes of the preferences and starts / stops
	 * {@link BatteryMonitorService} if the key to the enable switch of the
	 * battery level notifications changed.
	 * 
	 * @param sharedPreferences
	 *            the shared preferences including the changed ones
	 * @param key
	 *            key to the changed preference (value) only
	 */
	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		// Only the enable switch starts or stops the service; the service itself rereads the
		// target level and sound.
		if (keyMonitorBatteryLevel.equals(key)) {
			final boolean runService = sharedPreferences
					.getBoolean(key, false);

			final Intent serviceIntent = new Intent(getApplicationContext(),
					BatteryMonitorService.class);
			if (runService) {
				// Starting without an action only runs the enabled check in onStart; the first
				// level arrives once the battery receiver is registered in onCreate.
				startService(serviceIntent);
			} else {
				stopService(serviceIntent);
			}
		}
	}
}
