/*
 * On dismissal it resets dialogId to 0, meaning no dialog is shown, then shows any dialog queued
 * in pendingDialogId and clears the queue.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
  final BrinetecGui gui;

  DialogDismissListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    gui.dialogId = 0;
    if(gui.pendingDialogId != 0) {
      gui.showDialog(gui.pendingDialogId);
      gui.pendingDialogId = 0;
    }
  }
}
