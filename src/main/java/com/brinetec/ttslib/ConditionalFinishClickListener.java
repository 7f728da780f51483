/*
 * Dialog button handler that closes the gui only when it was built with finishOnClick true;
 * otherwise the click is ignored.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;

class ConditionalFinishClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;
  final boolean finishOnClick;

  ConditionalFinishClickListener(BrinetecGui gui, boolean finishOnClick) {
    this.gui = gui;
    this.finishOnClick = finishOnClick;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if(finishOnClick) {
      gui.finish();
    }
  }
}
