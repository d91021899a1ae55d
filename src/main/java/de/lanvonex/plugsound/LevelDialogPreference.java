package de.lanvonex.plugsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Custom preference with an AlertDialog that shows a {@link SeekBar} and saves
 * the integer value of the selection. See
 * {@link DialogPreference.onSetInitialValue(boolean, Object)} for initially
 * showing a persisted value or the default value.
 */
public class LevelDialogPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	public static final int DEFAULT_VALUE = 0;

	private SeekBar seekBar;
	private TextView text;
	private int value;

	public LevelDialogPreference(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	public LevelDialogPreference(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reads the persisted value or uses the given default value if no integer
	 * was yet persisted.
	 */
	@Override
	protected void onSetInitialValue(final boolean restoreValue,
			final Object defaultValue) {
		if (restoreValue && shouldPersist()) {
			// The persisted int wins; the fallback is the XML default, or DEFAULT_VALUE if none
			// was given.
			value = getPersistedInt(defaultValue != null ? (Integer) defaultValue : DEFAULT_VALUE);
		} else {
			// Without restoring, the default is unboxed directly, so a missing default would throw
			// here.
			value = (Integer) defaultValue;
		}
	}

	/**
	 * Fetches views from custom layout resource and shows the current value.
	 */
	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		text = (TextView) view.findViewById(R.id.text);

		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(value);
		updateText(value);
	}

	/**
	 * Saves the value of the {@link SeekBar} if the dialog was closed with a
	 * positive result.
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		// Detached first so progress changes while closing don't touch the text view.
		seekBar.setOnSeekBarChangeListener(null);

		if (positiveResult) {
			// The value is only taken from the seek bar on a positive result; cancelling keeps the
			// previous value.
			value = seekBar.getProgress();
			if (shouldPersist()) {
				persistInt(value);
			}
			notifyChanged();
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromTouch) {
		// Only user drags update the text; programmatic setProgress calls in bind and restore
		// update it explicitly.
		if (fromTouch) {
			updateText(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// nothing happens here 
	}

	private void updateText(final int progress) {
		text.setText(getContext().getString(R.string.format_batteryLevelPercent, progress));
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// the text is already updated by {@link onProgressChanged}
	}

	/**
	 * Fetches the default value as integer from the preferences xml.
	 */
	@Override
	protected Object onGetDefaultValue(final TypedArray arr, final int index) {
		// Defaults to DEFAULT_VALUE when the XML attribute is not an integer.
		return arr.getInt(index, DEFAULT_VALUE);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// The seek bar exists only after the dialog was bound, so the extra state is saved only
		// while a dialog has been shown.
		if (seekBar != null) {
			return new ParcelableState(superState, seekBar.getProgress());
		} else {
			return superState;
		}
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if (state instanceof ParcelableState) {
			// So this was our previous state. Let's restore it
			final ParcelableState myState = (ParcelableState) state;
			super.onRestoreInstanceState(myState.getSuperState());

			// The restored progress is applied only if the dialog views exist; otherwise only the
			// superclass state is restored.
			if (seekBar != null) {
				final int progress = myState.getProgress();

				seekBar.setProgress(progress);
				updateText(progress);
			}
		} else {
			// Not our state
			super.onRestoreInstanceState(state);
		}
	}

	private static class ParcelableState implements Parcelable {

		private final Parcelable superState;
		private final int progress;

		public ParcelableState(final Parcel source) {
			// Reading must follow the write order in writeToParcel: parent state first, then
			// progress.
			superState = source.readParcelable(null);
			progress = source.readInt();
		}

		public ParcelableState(final Parcelable superState, final int progress) {
			this.superState = superState;
			this.progress = progress;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public int getProgress() {
			return progress;
		}

		public Parcelable getSuperState() {
			return superState;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(superState, flags);
			dest.writeInt(progress);
		}

		public static final Parcelable.Creator<ParcelableState> CREATOR = new Creator<ParcelableState>() {

			@Override
			public ParcelableState createFromParcel(final Parcel source) {
				return new ParcelableState(source);
			}

			@Override
			public ParcelableState[] newArray(final int size) {
				return new ParcelableState[size];
			}
		};
	}
}
