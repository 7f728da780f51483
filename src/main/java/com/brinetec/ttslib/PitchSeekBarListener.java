/*
 * Shows the pitch for the seek bar's position in the pitch_value text view, formatted with one
 * decimal.
 */
package com.brinetec.ttslib;

import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.tts.R;

import java.util.Locale;

class PitchSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final BrinetecGui gui;

  PitchSeekBarListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    final int linearValue = progress > 100 ? 100 : progress;
    // The result is (max/2)/(101-p), with p capped at 100 so the divisor never drops below 1. For
    // a max of 200, p=0 gives 100/101, shown as "1.0"; p=50 gives 100/51, shown as "2.0"; p=100
    // gives "100.0". max/2 is integer division done before the float cast.
    final float result = (float)(seekBar.getMax() / 2) / (101 - linearValue);
    final TextView v = (TextView)gui.findViewById(R.id.pitch_value);
    v.setText(String.format(Locale.US, "%.1f", result));
  }
}
