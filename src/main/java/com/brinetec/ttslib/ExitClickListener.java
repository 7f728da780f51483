/*
 * Dialog button handler that finishes the gui unconditionally, whichever button or item was
 * clicked.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;

  ExitClickListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    gui.finish();
  }
}
