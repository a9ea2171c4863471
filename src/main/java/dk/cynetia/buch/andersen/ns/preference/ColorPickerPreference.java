/*
 * Lets the user pick a color in a dialog with three RGB sliders, a hex field and a system-default
 * checkbox, and stores the choice as an int. Every input path passes through applyColor, which
 * redraws all the controls from a single color value. The widget fields are only set once
 * onBindDialogView has run, so applyColor must not be called before then. The transparent color is
 * the stored marker for the system default. On a positive close, the slider positions are what
 * gets saved.
 */
package dk.cynetia.buch.andersen.ns.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.cynetia.buch.andersen.ns.R;

public class ColorPickerPreference extends PremiumDialogPreference {

	private CheckBox systemDefaultBox;
	private SeekBar redSeek, greenSeek, blueSeek;
	private GradientDrawable preview;
	private EditText hexField;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
		setDialogLayoutResource(R.layout.preference_color_dialog);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs,
								 int defStyle) {
		super(context, attrs, defStyle);
		setPersistent(true);
		setDialogLayoutResource(R.layout.preference_color_dialog);
	}

	/**
	 * Sets every control from one color. The components go to the sliders and the low 24 bits go
	 * to the hex field, so 0xFF3366CC shows as 3366CC and any alpha is dropped. For the default
	 * marker, the preview shows white and the manual controls are disabled.
	 */
	private void applyColor(int color) {
		// A transparent color stands for "use the system default"
		int asSystemDefault = ContextCompat.getColor(getContext(), android.R.color.transparent);
		boolean isSystemDefault = color == asSystemDefault;

		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		String hex = String.format("%06X", 0xFFFFFF & color);

		systemDefaultBox.setChecked(isSystemDefault);
		preview.setColor(isSystemDefault ? ContextCompat.getColor(getContext(), android.R.color.white) : color);

		redSeek.setEnabled(!isSystemDefault);
		redSeek.setProgress(r);
		greenSeek.setEnabled(!isSystemDefault);
		greenSeek.setProgress(g);
		blueSeek.setEnabled(!isSystemDefault);
		blueSeek.setProgress(b);
		hexField.setEnabled(!isSystemDefault);
		hexField.setText(hex);
		// Puts the cursor after the text, for example at position 6 for a six-digit value.
		hexField.setSelection(hex.length());
	}

	/**
	 * A locked preference shows the premium notice instead of the value. Otherwise it shows the
	 * stored color as #RRGGBB, for example #3366CC, or the default text when the marker is stored
	 * or nothing has been stored yet.
	 */
	public String getSummaryText() {
		if (!isUnlocked()) {
			return getContext().getString(R.string.premium_feature);
		}

		int color = getPersistedInt(ContextCompat.getColor(getContext(), android.R.color.transparent));
		int asSystemDefault = ContextCompat.getColor(getContext(), android.R.color.transparent);
		boolean isSystemDefault = color == asSystemDefault;

		if (isSystemDefault) {
			return getContext().getString(R.string.use_system_default_color);
		}
		else {
			return String.format("#%06X", 0xFFFFFF & color);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		ImageView previewImage = view.findViewById(R.id.color_preference_preview);
		// The preview image must be a layer list holding a gradient layer with id color_circle, or
		// these casts fail.
		LayerDrawable previewDrawable = (LayerDrawable) previewImage.getDrawable();
		preview = (GradientDrawable) previewDrawable.findDrawableByLayerId(R.id.color_circle);

		systemDefaultBox = view.findViewById(R.id.use_system_default_color);
		systemDefaultBox.setOnCheckedChangeListener(new SystemDefaultListener());

		SeekListener seekListener = new SeekListener();
		redSeek = view.findViewById(R.id.preference_color_red);
		greenSeek = view.findViewById(R.id.preference_color_green);
		blueSeek = view.findViewById(R.id.preference_color_blue);
		redSeek.setOnSeekBarChangeListener(seekListener);
		greenSeek.setOnSeekBarChangeListener(seekListener);
		blueSeek.setOnSeekBarChangeListener(seekListener);

		hexField = view.findViewById(R.id.preference_color_hex);
		hexField.setSingleLine();
		hexField.setOnEditorActionListener(new HexInputListener());

		// When nothing is stored yet, the value reads as the default marker.
		int persistedColor = getPersistedInt(ContextCompat.getColor(getContext(), android.R.color.transparent));
		applyColor(persistedColor);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			boolean isSystemDefault = systemDefaultBox.isChecked();
			// Color.rgb always sets full alpha, so a picked color cannot equal the transparent
			// marker, and the checkbox alone decides whether the default is stored. Cancelling
			// persists nothing.
			int pickedColor = Color.rgb(redSeek.getProgress(), greenSeek.getProgress(),
					blueSeek.getProgress());
			int asSystemDefault = ContextCompat.getColor(getContext(), android.R.color.transparent);
			int persistedValue = isSystemDefault ? asSystemDefault : pickedColor;
			persistInt(persistedValue);
		}
	}

	private class SystemDefaultListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			// Unchecking starts from white, so all three sliders jump to 255.
			int colorRes = isChecked ? android.R.color.transparent : android.R.color.white;
			int color = ContextCompat.getColor(getContext(), colorRes);
			applyColor(color);
		}
	}

	private class SeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean userInteraction) {
			// applyColor itself calls setProgress, which reports userInteraction as false.
			// Returning here keeps those programmatic updates from re-entering applyColor.
			if (!userInteraction) {
				return;
			}

			int color = Color.rgb(redSeek.getProgress(), greenSeek.getProgress(),
					blueSeek.getProgress());
			applyColor(color);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to do
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to do
		}
	}

	private class HexInputListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(final TextView textField, int actionId, KeyEvent event) {
			try {
				String hex = textField.getText().toString();
				String colorString = "#" + hex;
				// parseColor throws IllegalArgumentException on malformed text such as 12G456,
				// which falls through to the toast below.
				int newColor = Color.parseColor(colorString);
				applyColor(newColor);
				// Focus is cleared on a later pass of the UI loop, after the current editor action
				// has finished.
				textField.post(new Runnable() {
					@Override
					public void run() {
						textField.clearFocus();
					}
				});
				// Returning false lets the default editor action run. After an invalid entry, true
				// is returned instead and the action is consumed.
				return false;
			} catch (IllegalArgumentException ignored) {
			}

			Toast.makeText(getContext(), "Invalid color", Toast.LENGTH_SHORT).show();
			return true;
		}
	}
}
