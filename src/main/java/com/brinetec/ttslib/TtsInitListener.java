/*
 * Stores the platform TextToSpeech init status on the gui, then has the gui refresh its TTS state.
 */
package com.brinetec.ttslib;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {
  final BrinetecGui gui;

  TtsInitListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onInit(int status) {
    gui.ttsInitStatus = status;
    gui.refreshTtsState();
  }
}
