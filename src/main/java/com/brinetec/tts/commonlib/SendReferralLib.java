/*
 * Started service that reports an install for each start. onStart drops intents without a
 * referrer, otherwise hands the intent to a SendReferralTask, which runs sendData off the main
 * thread and then stops the service. sendData reads the extras set by ReferrerReceiverLib and
 * sends an analytics event through the tracker started in onCreate and stopped in onDestroy. It
 * then posts a form with language, device hash, product and version.
 */
package com.brinetec.tts.commonlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class SendReferralLib extends Service {

	private GoogleAnalyticsTracker tracker;
	private SendReferralTask sendTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (CommonConfig.DEBUG) {
			Log.d("SendReferralLib", "onCreate");
		}
		this.tracker = GoogleAnalyticsTracker.getInstance();
        this.tracker.start("UA-0000000-00", this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (CommonConfig.DEBUG) {
			Log.d("SendReferralLib", "onDestroy");
		}
		this.tracker.stop();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		
		// Without a referrer there is nothing to report, so the service stops at once instead of
		// staying alive.
		if (intent == null || !intent.hasExtra("referrer")) {
			stopSelf();
			return;
		}
		
		sendTask = new SendReferralTask(this);
		
		sendTask.execute(intent);
		
		return;
	}

	final void sendData(Intent intent) {
		if (CommonConfig.DEBUG) {
			Log.d("SendReferralLib", "sendData");
		}
		
        
        String referrer = intent.getStringExtra("referrer");
        String category = intent.getStringExtra("arg0");
        String action = intent.getStringExtra("arg1");
        String productId = intent.getStringExtra("arg2");
        // arg3 arrives as 0 from ReferrerReceiverLib, so the event value is 0; the form below
        // carries the real versionCode from the package manager.
        int versionCode = intent.getIntExtra("arg3", 0);
        boolean updated = intent.getBooleanExtra("updated", false);
        
        tracker.trackEvent(category, action, productId, versionCode);
        tracker.dispatch();

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The cast requires the application class to extend AppLib; otherwise a ClassCastException
        // is thrown here.
        nvps.add(new BasicNameValuePair("lang", ((AppLib)getApplicationContext()).getLanguage()));
        nvps.add(new BasicNameValuePair("upd", updated?"1":"0"));
        nvps.add(new BasicNameValuePair("action", "purchase"));
        nvps.add(new BasicNameValuePair("v", "1"));
        nvps.add(new BasicNameValuePair("referrer", referrer));
        // customer_id is the MD5 device hash, which relies on the receiver's stored uuid when no
        // hardware identifiers are available.
        nvps.add(new BasicNameValuePair("customer_id", AppUtils.getDeviceHash(this)));
        nvps.add(new BasicNameValuePair("product",productId));
        nvps.add(new BasicNameValuePair("versionCode", String.valueOf(AppUtils.getOwnPackageInfo(getApplicationContext()).versionCode)));

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("http://mobile.example/gateway.php");
        
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException e) {
            Log.e ("SendReferralLib", "setentity error");
        }

		if (CommonConfig.DEBUG) {
			Log.d("SendReferralLib","uri:"+httpPost.getURI());
		}
        // BasicResponseHandler returns the body on success and throws HttpResponseException, a
        // ClientProtocolException, for status 300 and above, so server errors land in the first
        // catch and response stays empty.
        ResponseHandler<String> responseHandler=new BasicResponseHandler();
        String response = "";
		try {
			response = httpClient.execute(httpPost, responseHandler);
		} catch (ClientProtocolException e) {
			Log.e("SendReferralLib", "post error", e);
		} catch (IOException e) {
			Log.e("SendReferralLib", "post error", e);
		} finally {
			// Shutting down in finally releases the client's connections whether or not the post
			// succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		
		if (CommonConfig.DEBUG) {
			Log.d("SendReferralLib", "Response res: " + response);
		}
	}
}
