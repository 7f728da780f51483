// Stand-in for the analytics install-referrer receiver: it keeps the referrer and sends nothing.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static String referrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}

	public static String getReferrer() {
		return referrer;
	}
}
