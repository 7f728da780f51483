/*
 * Abstract Application base whose getLanguage value SendReferralLib sends as lang.
 */
package com.brinetec.tts.commonlib;

import android.app.Application;

public abstract class AppLib extends Application implements LanguageProvider {
}
