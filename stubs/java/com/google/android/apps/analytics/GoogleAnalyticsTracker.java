// Stand-in for the analytics client: it keeps what it is given and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId = null;
	private final List<String> events = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, Context context) {
		// The context is ignored, so nothing is stored on the device.
		this.accountId = accountId;
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	/** Nothing is sent. */
	public boolean dispatch() {
		return accountId != null;
	}

	public void stop() {
		accountId = null;
	}

	public List<String> getEvents() {
		return events;
	}
}
