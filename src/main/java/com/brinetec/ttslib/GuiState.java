package com.brinetec.ttslib;

class GuiState {
  final BrinetecGui gui;
  public String text;
  public int count;

  public GuiState(BrinetecGui gui) {
    this.gui = gui;
    text = null;
    count = 0;
  }
}
