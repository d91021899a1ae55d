package de.lanvonex.plugsound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wrapper receiver that forwards received broadcasts to the
 * {@link BatteryMonitorService}.
 */
public class BatteryChangeReceiver extends BroadcastReceiver {

	/**
	 * Starts {@link BatteryMonitorService} with the action and extras of the
	 * received intent. The service itself checks whether it is enabled in
	 * settings.
	 * 
	 * @param context
	 *            the context the receiver is running in
	 * @param intent
	 *            intent with information about received action and extras
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The battery action is copied onto the service intent because onStart only handles
		// intents whose action is ACTION_BATTERY_CHANGED; without it the extras would be ignored.
		Intent serviceIntent = new Intent(context, BatteryMonitorService.class);
		serviceIntent.setAction(intent.getAction());
		// Copies the battery extras so the service can read level, scale, plug state and icon from
		// the forwarded intent.
		serviceIntent.putExtras(intent);
		context.startService(serviceIntent);
	}

}
