/*
 * Application class that, once created, keeps its context in a static field and creates the
 * voice-package model, calling rebuild on it straight away, so activities can fetch both through
 * getAppContext and getModel.
 */
package com.brinetec.ttslib;

import android.content.Context;

import com.brinetec.tts.R;
import com.brinetec.tts.commonlib.AppLib;
import com.brinetec.ttslib.packages.BrinetecPackagesInfo;

public class AppBrinetecAndroidLib extends AppLib {

	private static Context appContext = null;

	private BrinetecPackagesInfo model = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		model = new BrinetecPackagesInfo(this);
		model.rebuild();
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	public BrinetecPackagesInfo getModel() {
		return model;
	}

	public String getLanguage() {
		return getString(R.string.language_param);
	}
}
