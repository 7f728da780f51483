/*
 * On a dialog click, launches the main launcher activity of the package named by gui.voicePackage.
 */
package com.brinetec.ttslib;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

class LauncherClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;

  LauncherClickListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    // The leading dot marks the class name as relative, so unflattenFromString prefixes it with
    // gui.voicePackage.
    intent.setComponent(ComponentName.unflattenFromString(
        gui.voicePackage + "/.BrinetecKendra"));
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    gui.startActivity(intent);
  }
}
