/*
 * Opens the system text-to-speech settings. It picks the intent through AppUtils platform checks
 * and passes it to AppUtils.startActivityIfPossible with the gui.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;
import android.content.Intent;

import com.brinetec.tts.commonlib.AppUtils;

class TtsSettingsClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;

  TtsSettingsClickListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent;
    // The first matching branch wins, so the combined version-and-device check must stay ahead of
    // the plain isIceCreamSandwichMr1OrNewer check. Otherwise those devices would get the
    // TTS_SETTINGS action instead of general settings.
    if(AppUtils.isIceCreamSandwichMr1OrNewer() && AppUtils.isHtcOneX()) {
      intent = new Intent();
      intent.setAction("android.settings.SETTINGS");
    }
    else if(AppUtils.isIceCreamSandwichMr1OrNewer()) {
      intent = new Intent();
      intent.setAction("com.android.settings.TTS_SETTINGS");
    }
    else if(AppUtils.isIceCreamSandwich()) {
      intent = new Intent();
      intent.setAction("android.settings.SETTINGS");
    }
    else if(AppUtils.isHoneycomb()) {
      intent = new Intent();
      intent.setAction("com.android.settings.VOICE_INPUT_OUTPUT_SETTINGS");
    }
    else if(AppUtils.isBeforeFroyo()) {
      intent = new Intent();
      // This branch targets the configuration activity of the com.google.tts package by explicit
      // class name.
      intent.setClassName("com.google.tts", "com.google.tts.ConfigurationManager");
    }
    else {
      intent = new Intent("android.intent.action.MAIN");
      // Fallback: an explicit MAIN intent for the settings app's TextToSpeechSettings activity.
      intent.setClassName("com.android.settings", "com.android.settings.TextToSpeechSettings");
    }
    AppUtils.startActivityIfPossible(gui, intent);
  }
}
