// Replacement for the ColorPickerView library's dialog: an AlertDialog, built in code, that picks
// an ARGB colour with four sliders and shows it in a swatch.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sliders for alpha, red, green and blue (0..255 each) under a swatch of the colour. The alpha
 * slider is hidden until setAlphaSliderVisible(true); while hidden, getColor gives an opaque
 * colour. Buttons are added by the caller with setButton.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private static final String[] CHANNEL_NAMES = { "Alpha", "Red", "Green", "Blue" };
	private static final int[] CHANNEL_SHIFTS = { 24, 16, 8, 0 };

	private final SeekBar[] sliders = new SeekBar[4];
	private final View[] rows = new View[4];
	private final View swatch;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int padding = Math.round(16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		swatch = new View(context);
		layout.addView(swatch, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Math.round(48 * density)));

		for (int i = 0; i < sliders.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(0, padding / 2, 0, 0);

			TextView label = new TextView(context);
			label.setText(CHANNEL_NAMES[i]);
			row.addView(label, new LinearLayout.LayoutParams(Math.round(64 * density),
					ViewGroup.LayoutParams.WRAP_CONTENT));

			SeekBar slider = new SeekBar(context);
			slider.setMax(255);
			slider.setProgress((initialColor >>> CHANNEL_SHIFTS[i]) & 0xFF);
			slider.setOnSeekBarChangeListener(this);
			row.addView(slider, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			layout.addView(row);
			sliders[i] = slider;
			rows[i] = row;
		}
		rows[0].setVisibility(View.GONE);

		setView(layout);
		updateSwatch();
	}

	public void setAlphaSliderVisible(boolean visible) {
		rows[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		updateSwatch();
	}

	public int getColor() {
		int alpha = rows[0].getVisibility() == View.VISIBLE ? sliders[0].getProgress() : 0xFF;
		return Color.argb(alpha, sliders[1].getProgress(), sliders[2].getProgress(),
				sliders[3].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateSwatch();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void updateSwatch() {
		swatch.setBackgroundColor(getColor());
	}
}
