/*
 * Process-wide singleton that starts and stops a TTSEngineListener serving a local socket named
 * after the app package. It is also the Observable through which received commands reach
 * observers. start launches a new listener only if none exists or the previous task has finished.
 * stop clears the shared listening flag, then connects to its own socket and sends "close" so the
 * blocking accept returns and the listener can see the flag and exit.
 */
package com.brinetec.ttslib.engine;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.metrics.AmazonMetricsWrapper;
import com.brinetec.ttslib.metrics.MetricCounter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Engine connector supporting communication with remote TTSEngine.
 *
 */
public class TTSEngineConnector extends Observable {
	static boolean listening = true;
	
	private static TTSEngineListener listener = null;
	private static TTSEngineConnector instance = null;
	
	Context context = null;
	
	private TTSEngineConnector() {
	}
	
	public static TTSEngineConnector getInstance() {
		if(instance == null) {
			instance = new TTSEngineConnector();
		}
		
		return instance;
	}
	

	public void start(Context appContext) {
		if(listener == null || listener.getStatus() == AsyncTask.Status.FINISHED) {
			if (CommonConfig.DEBUG) {
				Log.d("TTSEngineConnector", "elisten init");
			}
			// Reset before execute because an earlier stop left it false, and the listener loop
			// tests it.
			listening = true;
			listener = new TTSEngineListener(this);
			
			context = appContext;
			
			listener.execute(new String[]{getSocketName(appContext)});
		}
	}
	
	public void stop() {
		if(listener != null && listener.isRunning()) {
				if (CommonConfig.DEBUG) {
					Log.d("TTSEngineConnector", "elisten stop");
				}
				listening = false;
				
				LocalSocket ls = new LocalSocket();

				try {
					ls.connect(new LocalSocketAddress(getSocketName(context)));
					OutputStream output = ls.getOutputStream();
					output.write("close".getBytes());
					output.close();
				} catch (IOException e) {
					// A failed wake-up connection is only reported as a metric, and the listener
					// reference is still cleared below.
					AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.ActivationServiceErrorCount);
				} finally {
					try {
						ls.close();
					} catch (IOException e) {
					}
				}
				listener = null;
		}
	}
	
	/**
	 * Makes setChanged reachable for the listener in this package.
	 */
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}
	
	/**
	 * For example, package com.example.app gives the socket name com.example.app.log; start, stop
	 * and the listener all rely on this same name.
	 */
	public static String getSocketName(final Context context) {
		return context.getPackageName() + ".log";
	}
}
