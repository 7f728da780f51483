/*
 * Does the same as the other init listeners: it stores the TextToSpeech init status on the gui and
 * then refreshes the gui's TTS state.
 */
package com.brinetec.ttslib;

import android.speech.tts.TextToSpeech;

class TtsRetryInitListener implements TextToSpeech.OnInitListener {
  final BrinetecGui gui;

  TtsRetryInitListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onInit(int status) {
    gui.ttsInitStatus = status;
    gui.refreshTtsState();
  }
}
