/*
 * Swaps the activity's drawer handle icon to its open image whenever the sliding drawer finishes
 * opening.
 */
package com.brinetec.ttslib;

import android.widget.SlidingDrawer;

import com.brinetec.tts.R;

class DrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener
{
    final BrinetecGui gui;

    DrawerOpenListener(BrinetecGui gui)
    {
        this.gui = gui;
    }

    public void onDrawerOpened()
    {
        gui.iconView.setBackgroundResource(R.drawable.drawer_handle_open);
    }
}
