package com.brinetec.ttslib;

class TtsEngineListener implements com.google.tts.d {
  final BrinetecGui gui;

  TtsEngineListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void a(int status, int which) {
    gui.ttsInitStatus = status;
    gui.refreshTtsState();
  }
}
