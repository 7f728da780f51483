/*
 * Holds a default engine name and an integer status, starting as null and 0.
 */
package com.brinetec.ttslib;

class GuiState {
  final BrinetecGui gui;
  public String defaultEngine;
  public int status;

  public GuiState(BrinetecGui gui) {
    this.gui = gui;
    defaultEngine = null;
    status = 0;
  }
}
