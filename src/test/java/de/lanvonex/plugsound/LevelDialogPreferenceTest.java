/*
 * Tests the dialog of the charge-level preference, opened by tapping it on the launched settings
 * screen. Its seek bar runs to 100 and starts at the stored level, or 90 when none is stored. A
 * label follows the position, OK stores the level and Cancel leaves the stored value alone. An
 * open dialog's position also survives saving and restoring the screen's hierarchy state. move
 * drives the bar with arrow keys, and the assertions expect each press to move one unit.
 */
package de.lanvonex.plugsound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialog of the battery level preference.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelDialogPreferenceTest {

	private PreferenceActivity activity;

	@Before
	public void setUp() throws ClassNotFoundException {
		activity = PlugSoundPreferenceActivityTest.launch();
	}

	/**
	 * Taps the battery level preference and returns the dialog it opens.
	 */
	private AlertDialog open() {
		PlugSoundPreferenceActivityTest.tap(activity, R.string.key_chargeLevel);
		// Takes the most recently shown dialog, which the tap just opened.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialogTitle_chooseLevel), shadowOf(dialog).getTitle());
		return dialog;
	}

	/**
	 * Moves the seek bar as a user does, with an arrow key, and returns its new position.
	 */
	private static int move(final AlertDialog dialog, final int keyCode, final int times) {
		final SeekBar seekBar = dialog.findViewById(R.id.seekBar);
		for (int i = 0; i < times; i++) {
			// Key events go through the seek bar's own handling, the same path a user's keypress
			// takes.
			seekBar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
		return seekBar.getProgress();
	}

	private static String text(final AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
	}

	private void press(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		// Runs the queued click handling so the preference is written before savedLevel reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int savedLevel() {
		return PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt(activity.getString(R.string.key_chargeLevel), -1);
	}

	@Test
	public void okSavesTheChosenLevelAndCancelKeepsIt() {
		AlertDialog dialog = open();
		assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBar)).getMax());
		assertEquals(activity.getString(R.string.format_batteryLevelPercent, 90), text(dialog));
		// 90 moved left three times gives 87.
		final int chosen = move(dialog, KeyEvent.KEYCODE_DPAD_LEFT, 3);
		assertEquals(87, chosen);
		assertEquals(activity.getString(R.string.format_batteryLevelPercent, chosen), text(dialog));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(chosen, savedLevel());

		// Reopening must start from the stored 87, not the default 90.
		dialog = open();
		assertEquals(activity.getString(R.string.format_batteryLevelPercent, chosen), text(dialog));
		// 87 moves to 88 but is dropped by Cancel.
		move(dialog, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(chosen, savedLevel());
	}

	@Test
	public void openDialogKeepsThePositionThroughSavedState() {
		final int moved = move(open(), KeyEvent.KEYCODE_DPAD_LEFT, 2);
		final Bundle state = new Bundle();
		// Saving and restoring stands in for the activity being recreated; the restore shows a new
		// dialog, which getLatestDialog then returns.
		activity.getPreferenceScreen().saveHierarchyState(state);
		activity.getPreferenceScreen().restoreHierarchyState(state);

		final AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
		// 90 moved left twice gives 88.
		assertEquals(88, moved);
		assertEquals(moved, ((SeekBar) restored.findViewById(R.id.seekBar)).getProgress());
		assertEquals(activity.getString(R.string.format_batteryLevelPercent, moved), text(restored));
	}
}
