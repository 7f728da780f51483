/*
 * Handles the install-referrer broadcast. The raw referrer is parsed into a CampaignInfo and
 * rewritten as a normalized UTM query for the analytics receiver superclass. It is then forwarded
 * with product data to the service intent a subclass supplies. A random uuid is recorded on first
 * receipt, which AppUtils.getDeviceHash uses as a fallback, and the raw referrer is stored when
 * external.
 */
package com.brinetec.tts.commonlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class ReferrerReceiverLib extends AnalyticsReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		String referrer = extras.getString("referrer");

		String prodId = context.getApplicationContext().getPackageName();
		int versionCode = 0;
		if (CommonConfig.DEBUG) {
			Log.d("ReferrerReceiver", prodId + " referrer: " + referrer);
		}
		Intent sendReferralIntent = createServiceIntent(context);
		sendReferralIntent.putExtra("referrer", referrer);
		sendReferralIntent.putExtra("arg0", "Application");
		sendReferralIntent.putExtra("arg1", "installation");
		
		CampaignInfo campaignInfo = parseReferrer(referrer, 1);
		
		// Extras must be replaced before super.onReceive so the superclass sees the normalized
		// query, not the raw string.
		if ( campaignInfo != null) {
			extras.putString("referrer", campaignInfo.toQueryString());
			intent.replaceExtras(extras);
		}

		super.onReceive(context, intent);

		boolean externalReferral = (campaignInfo != null) ? campaignInfo.isExternalReferral() : false;

		// External referrals tag the product id with the campaign, e.g. package app.pkg with
		// campaign spring gives app.pkg_spring.
		if (externalReferral) {
			prodId = prodId + "_" + campaignInfo.utmCampaign;
		}
		
		if (CommonConfig.DEBUG) {
			Log.d("ReferrerReceiver", "prodId=" + prodId);
		}
		sendReferralIntent.putExtra("arg2", prodId);
		sendReferralIntent.putExtra("arg3", versionCode);
		
		SharedPreferences prefs = context.getSharedPreferences("brinetec_referrer", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// An existing uuid means this is not the first receipt, which the service reports as
		// upd=1.
		if (prefs.contains("uuid")) {
			sendReferralIntent.putExtra("updated", true);
		}
		else {
			prefsEditor.putString("uuid", UUID.randomUUID().toString());
			sendReferralIntent.putExtra("updated", false);
		}
		
		if (externalReferral) {
			prefsEditor.putString("referrer", referrer);
		}
		
		// commit writes synchronously, so the uuid is stored before the started service computes
		// its device hash.
		prefsEditor.commit();
		
		context.startService(sendReferralIntent);
	}

	/**
	 * Returns null only when a URI cannot be built; otherwise a CampaignInfo, possibly empty.
	 */
	public static CampaignInfo parseReferrer(String referrer, int expectedResults) {
		URI parsedReferrer;
		try {
			//add fake domain to enable parsing
			parsedReferrer = new URI("http://example.org/?"+referrer);
		} catch (URISyntaxException e1) {
			if (CommonConfig.DEBUG) {
				Log.w("ReferrerReceiver", "URI parse error");
			}
			return null;
		}

	    List<NameValuePair> parsedParams = URLEncodedUtils.parse(parsedReferrer, "utf8");
	    CampaignInfo campaignInfo = new CampaignInfo();

	    for(int i=0; i<parsedParams.size(); ++i) {
	        if (parsedParams.get(i).getName().equalsIgnoreCase("utm_source")) {
	            campaignInfo.utmSource = parsedParams.get(i).getValue();
	        }
	        else if (parsedParams.get(i).getName().equalsIgnoreCase("utm_medium")) {
	            campaignInfo.utmMedium = parsedParams.get(i).getValue();
	        }
	        else if (parsedParams.get(i).getName().equalsIgnoreCase("utm_campaign")) {
	            campaignInfo.utmCampaign = parsedParams.get(i).getValue();
	        }
	    }
	    
	    // With no UTM key matched, the referrer may be encoded once more:
	    // "utm_source%3Dg%26utm_campaign%3Dx" parses to one valueless parameter named
	    // utm_source=g&utm_campaign=x, whose name is parsed again; expectedResults caps these
	    // extra passes, so the caller's 1 allows one.
	    if (campaignInfo.isEmpty() && !parsedParams.isEmpty() &&
	    		(expectedResults>0)) {
		    campaignInfo = parseReferrer(parsedParams.get(0).getName(), expectedResults-1);
	    }
	    
		return campaignInfo;
	}

	/**
	 * Subclasses supply the service intent; onReceive adds the referrer, arg0 to arg3 and updated
	 * extras that SendReferralLib.sendData reads.
	 */
	protected abstract Intent createServiceIntent(Context context);

};
