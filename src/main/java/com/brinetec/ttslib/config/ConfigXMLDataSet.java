/*
 * Loads two string arrays of configuration from the native library "ttsivona" and keeps them in
 * static fields shared by all instances. The static initializer calls loadConfig, which must load
 * the library before either native getter runs. getPackagesConfig then returns the shared package
 * array, which may be null.
 */
package com.brinetec.ttslib.config;

import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

public class ConfigXMLDataSet {
    private static String[] settingsCfg;
    private static String[] packagesCfg;

    static {
        loadConfig();
    }


    public static void loadConfig() {
    	if (CommonConfig.DEBUG) {
    		Log.d("ConfigXMLDataSet", "loading XML config");
    	}
    	
    	// The two native getters below only resolve after this library is loaded, so they must
    	// stay after this call.
    	System.loadLibrary("ttsivona");
    	
    	settingsCfg = getSettingsCfg();
    	packagesCfg = getPackagesCfg();
    	
    	if (CommonConfig.DEBUG) {
    		String message;
    		message = "XML config loaded - settingsCfg:";
    		if (settingsCfg != null) {
    			message += settingsCfg.length;
    		} else {
    			message += "0 ";
    		}
    		
    		message += " packageCfg:";
    		
    		if (packagesCfg != null) {
    			message += packagesCfg.length;
    		} else {
    			message += "0";
    		}

    		Log.d("ConfigXMLDataSet", message);
    	}
    }

    private static native String[] getSettingsCfg();
    private static native String[] getPackagesCfg();

    public final String[] getPackagesConfig() {
    	return packagesCfg;
    }
}
