/*
 * Shows the speech rate for the seek bar's position in speed_value. The lower half of the bar maps
 * linearly onto 0.5 to 1.0 and the upper half onto 1.0 to 3.0.
 */
package com.brinetec.ttslib;

import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.tts.R;

import java.util.Locale;

class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final BrinetecGui gui;

  SpeedSeekBarListener(BrinetecGui gui) {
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
    // value is progress relative to half the max, so the midpoint gives 1.0. For a max of 200,
    // progress 50 gives 0.75, shown as "0.8", and progress 150 gives 2.0.
    float value = progress / (float)(seekBar.getMax() / 2);
    float result;
    if(value < 1.0f) {
      result =  0.5f + value * 0.5f;
    } else {
      value -= 1.0f;
      result = 1.0f + value * 2.0f;
    }
    final TextView v = (TextView)gui.findViewById(R.id.speed_value);
    v.setText(String.format(Locale.US, "%.1f", result));
  }
}
