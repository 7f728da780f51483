package com.brinetec.ttslib;

import android.widget.SlidingDrawer;

class DrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener
{
    final BrinetecGui gui;

    DrawerOpenListener(BrinetecGui gui)
    {
        this.gui = gui;
    }

    public void onDrawerOpened()
    {
        gui.iconView.setBackgroundResource(DrawableResources.drawer_handle_open);
    }
}
