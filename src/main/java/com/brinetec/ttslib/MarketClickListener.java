/*
 * Opens a market page chosen either by package id or by a raw market path, then finishes the gui.
 */
package com.brinetec.ttslib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketClickListener implements DialogInterface.OnClickListener {
  final BrinetecGui gui;
  final String packageId;
  final String marketPath;

  MarketClickListener(BrinetecGui gui, String packageId, String  marketPath) {
    this.gui = gui;
    this.packageId = packageId;
    this.marketPath = marketPath;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // packageId wins when both are set; when both are null, the VIEW intent is started with no
    // data at all.
    if(packageId != null) {
      intent.setData(Uri.parse("market://details?id=" + packageId));
    }
    else if(marketPath != null) {
      intent.setData(Uri.parse("market://" + marketPath));
    }
    gui.startActivity(intent);
    // finish runs right after startActivity returns, so the gui closes as soon as the market view
    // is requested.
    gui.finish();
  }
}
