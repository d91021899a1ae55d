/*
 * Tests, under Robolectric, the battery service started by the settings switch. Once a plugged-in
 * battery reaches the charge level, the service posts an ongoing notification, and it removes that
 * notification on unplugging or when the level falls below the mark. It follows preference changes
 * and stops when switched off or started without the switch or an intent. switchOn must run first:
 * it taps the switch and builds the service from the start intent it caught. battery then sends a
 * broadcast and feeds the forwarded intent back into that same controller, and notification reads
 * what was posted under id 0.
 */
package de.lanvonex.plugsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The battery level notification, switched on the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorServiceTest {

	/**
	 * Rebuilt before each test by setUp, so no test sees another's services, notifications or
	 * preferences.
	 */
	private Application application;
	private ShadowApplication shadowApplication;
	private NotificationManager notificationManager;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Records every started and stopped service in order; switchOn, battery and the switch-off
		// test each take the next entry, so their calls must come in this order.
		shadowApplication = shadowOf(application);
		notificationManager = (NotificationManager) application
				.getSystemService(Application.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
	}

	/**
	 * Ticks the switch on the settings screen and runs the service that it starts.
	 */
	private ServiceController<BatteryMonitorService> switchOn() throws ClassNotFoundException {
		PlugSoundPreferenceActivityTest.tap(PlugSoundPreferenceActivityTest.launch(),
				R.string.key_monitorBatteryLevel);
		// Fails with a null intent if the tap started no service.
		final Intent started = shadowApplication.getNextStartedService();
		assertEquals(new ComponentName(application, BatteryMonitorService.class), started.getComponent());
		// Start id 1 here; battery's later commands use 2 on the same controller, so the service
		// keeps its state between readings.
		return Robolectric.buildService(BatteryMonitorService.class, started).create().startCommand(0, 1);
	}

	/**
	 * Sends a battery broadcast to the application and runs the intent that it forwards in the
	 * service.
	 */
	private void battery(final ServiceController<BatteryMonitorService> controller,
			final int plugged, final int level) {
		// The level is read against EXTRA_SCALE 50, so a level of 45 means 90 % and 40 means 80 %.
		application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Delivers the queued broadcast; without this no intent is forwarded and the next line
		// finds nothing.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent forwarded = shadowApplication.getNextStartedService();
		assertEquals(Intent.ACTION_BATTERY_CHANGED, forwarded.getAction());
		// Reuses the service instance from switchOn instead of building a new one.
		controller.withIntent(forwarded).startCommand(0, 2);
	}

	private Notification notification() {
		// Returns null when nothing is showing under id 0, which the tests use to check removal.
		return shadowOf(notificationManager).getNotification(0);
	}

	@Test
	public void chargedBatteryIsNotifiedUntilUnplugged() throws Exception {
		final ServiceController<BatteryMonitorService> controller = switchOn();

		// 45 of 50 is 90 %, the default level
		battery(controller, BatteryManager.BATTERY_PLUGGED_AC, 45);
		final Notification notification = notification();
		assertNotNull(notification);
		assertEquals(R.drawable.ic_stat_battery, notification.icon);
		assertEquals(application.getString(R.string.notification_ticker, 90), notification.tickerText);
		assertEquals(application.getString(R.string.notification_contentTitle),
				shadowOf(notification).getContentTitle());
		assertEquals(application.getString(R.string.notification_contentText, 90),
				shadowOf(notification).getContentText());
		// No sound was chosen, so the default notification sound is expected.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(PlugSoundPreferenceActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		// A plugged value of 0 means unplugged, and the notification must go even though the level
		// is still 90 %.
		battery(controller, 0, 45);
		assertNull(notification());
		// Plugged again via USB, but 44 of 50 is 88 %, below 90, so nothing is shown.
		battery(controller, BatteryManager.BATTERY_PLUGGED_USB, 44);
		assertNull(notification());
	}

	@Test
	public void levelAndSoundChangesApplyWhileRunning() throws Exception {
		final ServiceController<BatteryMonitorService> controller = switchOn();
		// 40 of 50 is 80 %, under the default 90.
		battery(controller, BatteryManager.BATTERY_PLUGGED_AC, 40);
		assertNull(notification());

		final String sound = "content://media/internal/audio/media/4";
		// No new battery broadcast follows the commit, so the notification below must come from
		// the running service reacting to the preference change.
		preferences.edit().putString(application.getString(R.string.key_batteryChargedSound), sound)
				.putInt(application.getString(R.string.key_chargeLevel), 80).commit();
		assertEquals(application.getString(R.string.notification_ticker, 80), notification().tickerText);
		assertEquals(Uri.parse(sound), notification().sound);

		// 81 is above the 80 % reading, so the notification must disappear.
		preferences.edit().putInt(application.getString(R.string.key_chargeLevel), 81).commit();
		assertNull(notification());
	}

	@Test
	public void switchingOffStopsTheServiceAndRemovesTheNotification() throws Exception {
		final ServiceController<BatteryMonitorService> controller = switchOn();
		// 50 of 50 is 100 %, above any level.
		battery(controller, BatteryManager.BATTERY_PLUGGED_AC, 50);
		assertNotNull(notification());

		// A second tap unticks the switch.
		PlugSoundPreferenceActivityTest.tap(PlugSoundPreferenceActivityTest.launch(),
				R.string.key_monitorBatteryLevel);
		assertEquals(new ComponentName(application, BatteryMonitorService.class),
				shadowApplication.getNextStoppedService().getComponent());
		// The stop is only recorded, so destroy is run by hand to reach the service's teardown,
		// which must remove the notification.
		controller.destroy();
		assertNull(notification());
	}

	@Test
	public void startWhileDisabledOrWithoutIntentStopsTheService() {
		final Intent intent = new Intent(application, BatteryMonitorService.class);
		// With the switch preference not yet stored, the service stops itself at its first start.
		assertTrue(shadowOf(Robolectric.buildService(BatteryMonitorService.class, intent).create()
				.startCommand(0, 1).get()).isStoppedBySelf());

		// Now the switch is on, so only the missing intent can cause the stop below.
		preferences.edit().putBoolean(application.getString(R.string.key_monitorBatteryLevel), true).commit();
		final BatteryMonitorService service = Robolectric.buildService(BatteryMonitorService.class, intent)
				.create().get();
		// Called directly because the controller's startCommand passes its intent, and this case
		// needs null.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
