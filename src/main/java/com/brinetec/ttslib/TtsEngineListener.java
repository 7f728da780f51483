/*
 * Records the TextToSpeechBeta init status on the gui and refreshes its TTS state; the reported
 * version is not used.
 */
package com.brinetec.ttslib;

import com.google.tts.TextToSpeechBeta;

class TtsEngineListener implements TextToSpeechBeta.OnInitListener {
  final BrinetecGui gui;

  TtsEngineListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onInit(int status, int version) {
    gui.ttsInitStatus = status;
    gui.refreshTtsState();
  }
}
