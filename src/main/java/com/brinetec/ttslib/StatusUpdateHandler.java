/*
 * Puts the gui back in its idle state on any message: it restores the start button label,
 * re-enables the rate and pitch bars and clears speaking. The contents of the message are ignored.
 */
package com.brinetec.ttslib;

import android.os.Handler;
import android.os.Message;

import com.brinetec.tts.R;

class StatusUpdateHandler extends Handler {
  final BrinetecGui gui;

  StatusUpdateHandler(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void handleMessage(Message msg) {
    gui.getStartButton().setText(R.string.start_button);
    gui.getRateBar().setEnabled(true);
    gui.getPitchBar().setEnabled(true);
    gui.speaking = false;
  }
}
