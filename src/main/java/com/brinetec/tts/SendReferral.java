package com.brinetec.tts;

import com.brinetec.tts.commonlib.SendReferralLib;

/**
 * The app's referral service.
 */
public class SendReferral extends SendReferralLib {
}
