/*
 * Ends the gui on any click in the dialog it is attached to, ignoring which button was pressed.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;

  FinishClickListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    gui.finish();
  }
}
