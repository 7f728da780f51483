package com.brinetec.ttslib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.brinetec.ttslib.engine.ActivationServiceBinder;

class ActivationServiceConnection implements ServiceConnection {
  final BrinetecGui gui;

  ActivationServiceConnection(BrinetecGui gui) {
    this.gui = gui;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    gui.ttsService = ((ActivationServiceBinder)service).getService();
    if(gui.ttsService == null) {
      Log.e("BrinetecGui", "Error on connection with activation service.");
    }
    else {
      gui.ttsService.getConnector().addObserver(gui);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    gui.ttsService.getConnector().deleteObserver(gui);
    gui.ttsService = null;
  }
}
