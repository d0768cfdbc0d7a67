/*
 * Builds a colour picker from three SeekBars whose progress values become the red, green and blue
 * channels of an opaque colour. The constructor sets each bar from the initial colour and makes
 * the dialog their listener, so each later progress change repaints the swatch. OK passes the
 * current colour to the listener set through setOnColorChangedListener, if any, and then
 * dismisses; a listener set after OK is pressed is never called.
 */
package com.cymevel.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.cymevel.screenon.R;

/**
 * Opens on the given colour; three SeekBars change its red, green and blue parts, the swatch shows
 * the result, and OK hands it to the listener and closes.
 */
public class ColorPickerDialog extends Dialog implements
		SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private View mSwatch;
	private SeekBar mRed;
	private SeekBar mGreen;
	private SeekBar mBlue;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		setContentView(R.layout.dialog_color_picker);
		mSwatch = findViewById(R.id.color_swatch);
		mRed = initSeekBar(R.id.seek_red, Color.red(initialColor));
		mGreen = initSeekBar(R.id.seek_green, Color.green(initialColor));
		mBlue = initSeekBar(R.id.seek_blue, Color.blue(initialColor));
		// initSeekBar sets progress before it registers the listener, so no onProgressChanged call
		// happens during construction and the swatch has to be painted here.
		mSwatch.setBackgroundColor(getColor());

		findViewById(R.id.btnColorOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onColorChanged(getColor());
				}
				dismiss();
			}
		});
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	private SeekBar initSeekBar(int id, int value) {
		SeekBar seekBar = (SeekBar) findViewById(id);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(this);
		return seekBar;
	}

	private int getColor() {
		// Color.rgb always sets alpha to 0xFF; for example progress 16, 32 and 48 gives
		// 0xFF102030.
		return Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mSwatch.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
