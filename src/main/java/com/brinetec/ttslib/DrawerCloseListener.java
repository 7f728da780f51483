/*
 * Sets the gui's drawer icon background to the closed-drawer drawable whenever the sliding drawer
 * finishes closing.
 */
package com.brinetec.ttslib;

import android.widget.SlidingDrawer;

import com.brinetec.tts.R;

class DrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
  final BrinetecGui gui;

  DrawerCloseListener(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onDrawerClosed() {
    gui.iconView.setBackgroundResource(R.drawable.drawer_closed);
  }
}
