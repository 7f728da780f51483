/*
 * Supplies ReferrerReceiverLib with the service to start for an install referral: an explicit
 * intent for SendReferral in the receiving context.
 */
package com.brinetec.tts;

import android.content.Context;
import android.content.Intent;

import com.brinetec.tts.commonlib.ReferrerReceiverLib;

/**
 * The app's install-referrer receiver: hands the referral on to SendReferral.
 */
public class ReferrerReceiver extends ReferrerReceiverLib {

	@Override
	protected Intent createServiceIntent(Context context) {
		return new Intent(context, SendReferral.class);
	}
}
