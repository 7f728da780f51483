/*
 * Ties the gui to the activation service. On connect it stores the service in
 * gui.activationService and registers gui as an observer of the service's connector. On disconnect
 * it unregisters gui and then clears that field.
 */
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
    // The binder must be an ActivationServiceBinder or this cast throws; a null service is only
    // logged, and nothing is registered.
    gui.activationService = ((ActivationServiceBinder)service).getService();
    if(gui.activationService == null) {
      Log.e("BrinetecGui", "Error on connection with activation service.");
    }
    else {
      gui.activationService.getConnector().addObserver(gui);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Unregistering comes before clearing the field, because the connector is reached through
    // gui.activationService.
    gui.activationService.getConnector().deleteObserver(gui);
    gui.activationService = null;
  }
}
