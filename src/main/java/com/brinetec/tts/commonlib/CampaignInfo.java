/*
 * Holds the three UTM fields parsed from an install referrer, renders them as a URL-encoded query
 * and classifies them. ReferrerReceiverLib fills the public fields through parseReferrer. It uses
 * toQueryString to normalize the referrer and isExternalReferral to decide whether to tag the
 * product id.
 */
package com.brinetec.tts.commonlib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CampaignInfo {
	
	/**
	 * List of campaigns which should not be treated as external referrers.
	 */
	private final static String[] nonReferralCampaigns = new String[] { "search", "referral", "downloads",
			"notifications", "filtered", "details", "similar" };

	private final static String[] nonReferralSources = new String[] { "appbrain" };
	
	/**
	 * Fields start as empty strings so isEmpty and toQueryString work before any parsing.
	 */
	public CampaignInfo() {
		utmSource = "";
		utmMedium = "";
		utmCampaign = "";
	}
	
	public String utmSource;
	public String utmMedium;
	public String utmCampaign;
	
	public String toQueryString() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("utm_source", this.utmSource));
        nvps.add(new BasicNameValuePair("utm_medium", this.utmMedium));
        nvps.add(new BasicNameValuePair("utm_campaign", this.utmCampaign));
        
        // Keys keep a fixed order, e.g. google, cpc and an empty campaign give
        // utm_source=google&utm_medium=cpc&utm_campaign=.
        return URLEncodedUtils.format(nvps, "utf8");
	}
	
	/**
	 * Checks whether the underlying campaign data actually counts as
	 * an external referral or not.
	 * @return true if it is an external referral
	 */
	public boolean isExternalReferral() {
		// Matches ignore case; a listed campaign or source makes it non-external, while blank
		// values match neither and count as external.
		for (String nonRefCampaignName : nonReferralCampaigns) {
			if (nonRefCampaignName.equalsIgnoreCase(this.utmCampaign))
				return false;
		}
		for (String nonRefSource : nonReferralSources) {
			if (nonRefSource.equalsIgnoreCase(this.utmSource))
				return false;
		}
		return true;
	}

	/**
	 * Checks whether campaign data is set
	 * @return true if no data is present
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(this.utmSource) &&
			TextUtils.isEmpty(this.utmMedium) &&
			TextUtils.isEmpty(this.utmCampaign);
	}
}
