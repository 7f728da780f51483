/*
 * Android service whose lifecycle drives the shared TTSEngineConnector. onCreate fetches the
 * singleton, and each start request through onStart calls start, which does nothing while a
 * listener is still active. onDestroy stops the listener, and binding returns an
 * ActivationServiceBinder built for this service.
 */
package com.brinetec.ttslib.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

/**
 * Started service intended to start / stop communication with TTSEngine.
 *
 */
public class TTSServiceActivation extends Service {
	
	/**
	 * Connector object used for managing communication.
	 */
	private TTSEngineConnector connector = null;
	
	/**
	 * Get connector object used for managing communication.
	 * @return connector object
	 */
	public TTSEngineConnector getConnector() {
		return connector;
	}
	
	private final IBinder binder = new ActivationServiceBinder(this);

		
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("TTSServiceActivation", "start");
		if (connector == null) {
			connector = TTSEngineConnector.getInstance();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    	if (CommonConfig.DEBUG) Log.d("TTSServiceActivation", "onStart");
    	if (connector == null) {
			throw new RuntimeException("Connector not created!");
		}
	   	// The service becomes the context the connector and listener later use for the socket name
	   	// and error metrics.
	   	connector.start(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("TTSServiceActivation", "stop");
		if(connector != null) {
			connector.stop();
		}
	}
}
