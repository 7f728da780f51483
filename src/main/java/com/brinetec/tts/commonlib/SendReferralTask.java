/*
 * AsyncTask that runs one SendReferralLib.sendData call on a background thread, then stops the
 * service from onPostExecute on the main thread; the status is always 0 and the progress hook does
 * nothing.
 */
package com.brinetec.tts.commonlib;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class SendReferralTask extends AsyncTask<Intent, Integer, Integer> {

	final SendReferralLib service;
	
	SendReferralTask(SendReferralLib service) {
		this.service = service;
	}

	@Override
	protected Integer doInBackground(Intent... args) {
		return sendReferral(args);
	}
	
	@Override
	protected void onPostExecute(Integer status) {
		stopServiceWhenDone(status);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onProgressValues(values);
	}
	
	protected void onProgressValues(Integer... values) {
	}

	protected void stopServiceWhenDone(Integer status) {
		if (CommonConfig.DEBUG) {
			Log.d("SendReferralTask", "Stopping service");
		}
		service.stopSelf();
	}

	protected Integer sendReferral(Intent... args) {
		// Only the first intent is used.
		service.sendData(args[0]);
		return 0;
	}
}
