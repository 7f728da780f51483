package com.brinetec.ttslib.ics;

import android.util.Log;

import java.util.StringTokenizer;

/**
 * Java side of the "ttsivona" JNI library. Every engine operation is native.
 */
public class NativeBRINETECEngine
{	
	/**
	 * Logging tag
	 */
	private static final String TAG = "NativeBRINETECEngine";
	
    /**
     * Constructor
     */
    public NativeBRINETECEngine()
	{
	}

    /**
     * onLoadLanguage
     * @return langauge loading status
     */
    public native int onLoadLanguage( String language, String country, String variant );
    
    /**
     * onGetLanguage
     * @return loaded language
     */
    public native String[] onGetLanguage( );

    /**
     * Get sample rate of currently loaded voice
     * @return sample rate
     */
    public native int getSampleRate();
    
    /**
     * Evaluates voices to use with specified locale
     */
    public native String [] evaluateVoiceByLanguage( String language, String country, String variant );

    /**
     * Creates synthesis engine
     */
    public native void create();
    
    /**
     * Destroy synthesis engine
     */
    public native void destroy();
    
    /**
     * Stops the synthesis
     */
    public native void stop();
    
    /**
     * Sets contrast. 1 means high contrast, 0 means low contrast  
     * @param val contrast value
     * @return contrast status
     */
    protected native int setContrast(int val);
 
    /**
     * Gets the versions
     * @return version strings
     */
    public native String[] getVersion();

    
	/*
     * Wczytywanie biblioteki natywnej przy starcie
     */
    static
    {
        // Each ';'-separated entry of java.library.path is logged before loading. If the library
        // cannot be found, loadLibrary throws UnsatisfiedLinkError and class initialisation fails.
        final String path = System.getProperty("java.library.path");
        final StringTokenizer st=new StringTokenizer(path, ";");
        while(st.hasMoreTokens())
          Log.d(TAG, "path: " + st.nextToken());
		System.loadLibrary( "ttsivona" );
    }
}
