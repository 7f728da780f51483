/*
 * Keeps an in-memory map from package name to VoicePackage and answers locale queries from it. The
 * map starts as a copy of VoiceCatalog and is updated from the XML package config and from native
 * voice entries. loadVoicePackages fills the map lazily. rebuild compares this uid's packages with
 * the map and, on a change, rewrites a private list file and refreshes the per-locale
 * default-voice files. groupByLocale and getVoiceByLocale read the same map, loading it first if
 * it is null.
 */
package com.brinetec.ttslib.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.brinetec.tts.commonlib.AppUtils;
import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.config.ConfigXMLDataSet;
import com.brinetec.ttslib.metrics.AmazonMetricsWrapper;
import com.brinetec.ttslib.metrics.MetricCounter;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks voice packages by package name, rebuilds the on-disk list "brinetec_pkgs.csv" from native
 * data, and keeps one default-voice file per locale.
 */
public class BrinetecPackagesInfo {
	
	public static final String brinetecDir;
    
    /**
     * Held only around rebuild's write phase; the change check and the other readers of packageMap
     * run without it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Context context;
    /**
     * Null until loadVoicePackages or rebuild runs; rebuild replaces it with a fresh catalog copy
     * instead of editing it.
     */
    private Map packageMap;
    private ConfigXMLDataSet configData;

    public BrinetecPackagesInfo(Context context)
    {
        this.context = context;
    }

    static
    {
        System.loadLibrary("ttsivona");
        brinetecDir = Environment.getExternalStorageDirectory() + "/brinetec";
    }

    /**
     * Returns the cached map if one is set. Otherwise it copies the unmodifiable catalog into a
     * HashMap and marks each catalog voice named in the XML config as FILES_WITHOUT_APK; config
     * names missing from the catalog are ignored. Any exception is reported as a config error
     * metric, and the map built so far is still returned.
     */
    public Map loadVoicePackages()
    {
    	if (null != packageMap)
    	{
        	return packageMap;
    	}
    	
    	// load known voices
    	packageMap = new HashMap(VoiceCatalog.getKnownVoices());
    	
    	// load xml structure that contains info about default packages (package names, voices names)
	    try
	    {
		    this.configData = new ConfigXMLDataSet();
		    for (String pkgName : configData.getPackagesConfig())
		    {
			    VoicePackage pkg = (VoicePackage)(packageMap.get(pkgName));
			    if (null != pkg)
			    {
					packageMap.put(pkgName, new VoicePackage(pkg.getPackageName(), pkg.getDisplayName(), pkg.getVoiceId(), pkg.getSourceDir(), pkg.getVersionCode(), InstallState.FILES_WITHOUT_APK));
			    }
		    }
	    }
	    catch(Exception e)
	    {
	    	AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.ConfigErrorCount);
	    	if (CommonConfig.DEBUG)
	    		e.printStackTrace();		
	    }
		return packageMap;
    }

	/**
	 * True only when the native call returns exactly 1.
	 */
	public static boolean isOemInstalled() {
        return 1 == isoemn();
    }
	
	public boolean rebuild()
	{
		if (CommonConfig.DEBUG)
		{
			Log.d("BrinetecPackagesInfo", "Rebuild");
		}
		
		long timestamp = System.currentTimeMillis();
		
		final PackageManager packageManager = context.getPackageManager();
		// check whether the packages of this uid changed since the last build
		{
			boolean again = false;
			
            {
                final String[] packages = packageManager.getPackagesForUid(android.os.Process.myUid());
                PackageInfo packInfo = null;

                if (null != packageMap)
                {
	                // check the same packages
	                for(final String voicePackage : packages)
	                {
	                	// A uid package missing from the map, or installed with a different
	                	// version code, forces a rebuild. Stored codes are -1 for catalog entries
	                	// and 0 for rebuilt ones, so an installed code of 3 always counts as a
	                	// change.
	                	if (!packageMap.containsKey(voicePackage))
	                	{
	                		again = true;
	                		break;
	                	}
	                	try
	                	{
			                packInfo = packageManager.getPackageInfo(voicePackage, 0);
			                if (packInfo.versionCode != ((VoicePackage)packageMap.get(voicePackage)).getVersionCode())
			                {
			                	again = true;
			                	break;
			                }
	                	}
		                catch (PackageManager.NameNotFoundException e)
		                {
		                    if(CommonConfig.DEBUG) e.printStackTrace();
		                    if (CommonConfig.DEBUG)
		                    {
		                    	Log.d("BrinetecPackagesInfo", "Rebuild - done");
		                    }
		                    // If the package manager no longer knows one of this uid's packages,
		                    // the call ends here with true and writes nothing.
		                    return true;
		                }
	                }
                }
                else
                {
                	again = true;
                }
                
                // Matching names and versions with a different count still force a rebuild, for
                // example 37 catalog entries against a uid that owns one package.
                if (!again && packages.length != packageMap.size())
                {
                	again = true;
                }
                
                if (!again)
                {
            		if (CommonConfig.DEBUG)
            		{
            			Log.d("BrinetecPackagesInfo", "Rebuild - nothing was changed");
            		}
                	return true;
                }
            }
		}

        OutputStream out = null;
        boolean success = false;
        
        // Taken before the try so the finally always releases it, also on the early return when
        // the file cannot be opened.
        lock.lock();
        try {
            FileOutputStream fileOut;
            try {
                fileOut = context.openFileOutput("brinetec_pkgs.csv", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
            	AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.PackagesListReadErrorCount);
                e.printStackTrace();
                return false;
            }
            out = new BufferedOutputStream(fileOut);
            
            String[] oemEntries = BrinetecPackagesInfo.getOEMpackages();	// returns ";" separated fields (voice id, install state, display name, data path)
            if(configData == null)
            {
            	configData = new ConfigXMLDataSet();
            }
            // Reloaded on every rebuild. packageNames[i] pairs with oemEntries[i], so both arrays
            // must be non-null and of equal length.
            configData.loadConfig();
            String[] packageNames = configData.getPackagesConfig();		// returns package names
            
            // The map is reset and the timestamp written before validation. A rebuild that fails
            // the checks below therefore leaves only catalog voices, in state UNKNOWN, and a file
            // holding just the timestamp line.
            packageMap = new HashMap(VoiceCatalog.getKnownVoices());

            try {
                out.write((Long.toString(timestamp) + "\n").getBytes());
                if( packageNames == null || oemEntries == null ){
                	Log.e("BrinetecPackagesInfo", "An error occur on reading voice configuration." );
                	throw new NullPointerException();
                }
                if( packageNames.length != oemEntries.length ){
                	Log.e("BrinetecPackagesInfo", "Inconsistent voice data" );
                	throw new InvalidParameterException();
                }
                
                // loop over all brinetec packages (oem)
                for(int i = 0; i < packageNames.length; i++)
                {
                	// check whether we have oem package corresponding to voice configuration from xml
                	if (!TextUtils.isEmpty(oemEntries[i]))
                	{
	                    // The version code is stored as 0. A field that fails to parse, or fewer
	                    // than four fields, throws past the catches below, so rebuild exits once
	                    // finally has run.
	                    String[] fields = oemEntries[i].split(";");
	
	                    VoicePackage package_info = new VoicePackage( packageNames[i], 
	                    											  fields[2], 
	                    											  Integer.parseInt(fields[0]), 
	                    											  fields[3],
	                    											  0, 
	                    											  InstallState.fromCode(Integer.parseInt(fields[1])));

	                    // A native entry replaces the catalog entry of the same name; an empty
	                    // entry leaves that entry unchanged.
	                    packageMap.put( packageNames[i], package_info );
	
	                    // Written as name;0;id;state;display;path. For example,
	                    // "com.brinetec.tts.oem.voicebeta.pol.pol.ewa;0;" followed by the native
	                    // entry.
	                    out.write((packageNames[i] + ";" + 0 + ";" + oemEntries[i] + "\n").getBytes());
                	}
                }
                updateDefaultVoices();
                success = true;
            } catch (NullPointerException e) {
            	AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.VoiceDataErrorCount);
                e.printStackTrace();
            } catch (IOException e) {
                AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.PackagesListWriteErrorCount);
                e.printStackTrace();
            } catch (InvalidParameterException e) {
            	AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.VoiceDataErrorCount);
                e.printStackTrace();
            }
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AmazonMetricsWrapper.sendErrorMetric(context, MetricCounter.PackagesListWriteErrorCount);
                    e.printStackTrace();
                }
            }
            
            if (lock.isHeldByCurrentThread())
            {
            	lock.unlock();
            }
        }
        
		if (success && CommonConfig.DEBUG)
		{
			Log.d("BrinetecPackagesInfo", "Rebuild - done");
		}
        return success;
	}
	
	/**
	 * Keeps the locale's default-voice file if it names a package that is usable in packageMap;
	 * otherwise writes the first voice of the base locale's group. groupByLocale never stores an
	 * empty list, so get(0) exists for any key it returned, and which voice comes first follows
	 * HashMap order.
	 */
	private void updateDefaultVoice(Map groupedPackages, Locale baseLocale, Locale locale)
	{
		// for each locale
		// if the default voice file does not exist OR names no usable voice package -> update default voice file
		
		String fileName = AppUtils.localeSuffix(locale);
		String defaultVoice = AppUtils.readFile(context, fileName);
		if (!TextUtils.isEmpty(defaultVoice))
		{
			// check whether the package exists
			boolean found = false;
			for(final VoicePackage voice : (Collection<VoicePackage>) packageMap.values())
			{
				if (voice.getState().isUsable() && voice.getPackageName().equals(defaultVoice))
				{
					found = true;
					break;
				}
			}
			
			// if not found set another one
			if (!found)
			{
				AppUtils.writeFile(context, fileName, ((ArrayList<VoicePackage>)groupedPackages.get(baseLocale)).get(0).getPackageName());
			}
		}
		else
		{
			// file does not exist - create it
			AppUtils.writeFile(context, fileName, ((ArrayList<VoicePackage>)groupedPackages.get(baseLocale)).get(0).getPackageName());
		}
	}
	
	/**
	 * For each base locale, updates one file keyed by language alone and one keyed by language and
	 * country, both from the same group.
	 */
	private void updateDefaultVoices()
	{
		Map<Locale, Collection<VoicePackage>> groupedPackages = groupByLocale();
		Set<Locale> baseLocales  = groupedPackages.keySet();
        
        for(final Locale locale : baseLocales)
        {
            updateDefaultVoice(groupedPackages, locale, new Locale(locale.getISO3Language()));
            updateDefaultVoice(groupedPackages, locale, new Locale(locale.getISO3Language(), locale.getISO3Country()));
        }
	}

	/**
	 * Returns the best score over voices in state FILES_WITHOUT_APK: -2 for no match, 0 for
	 * language, 1 for language and country, 2 for all three. Country counts only after a language
	 * match, and variant only after a country match; one voice at 0 and another at 1 give 1.
	 */
	public int getVoiceByLocale(String language, String country, String variant)
	{
		int MATCH_NOTHING = -2;
		if (CommonConfig.DEBUG)
		{
			Log.d("BrinetecPackagesInfo", "getVoiceByLocale: required - " + language + "/" + (null == country ? "null" : country) + "/" + (null == variant ? "null" : variant));
		}
		
		if (null == packageMap)
		{
			packageMap = loadVoicePackages();
			if (null == packageMap)
			{
				return MATCH_NOTHING;
			}
		}
		
		// language must not be null. Language is lower-cased and country upper-cased to match the
		// case of ISO3 codes; variant is compared as given.
		language = language.toLowerCase(Locale.ENGLISH);
		country = null == country ? null : country.toUpperCase(Locale.ENGLISH);
		int state = MATCH_NOTHING;
		for(VoicePackage voice : (Collection<VoicePackage>) packageMap.values())
		{
			// consider only packages whose files are present without an APK
			if (voice.getState() != InstallState.FILES_WITHOUT_APK)
				continue;
			
			Locale locale = voice.getLocale();
			int currentState = MATCH_NOTHING;
			if (!TextUtils.isEmpty(language) && locale.getISO3Language().equals(language))
			{
				currentState = 0;
				if (!TextUtils.isEmpty(country) && locale.getISO3Country().equals(country))
				{
					currentState = 1;
					if (!TextUtils.isEmpty(variant) && locale.getVariant().equals(variant))
					{
						currentState = 2;
					}
				}
			}
			if (CommonConfig.DEBUG)
			{
				Log.d("BrinetecPackagesInfo", "getVoiceByLocale: " + currentState + " " + locale.getISO3Language() + "/" + locale.getISO3Country() + "/" + locale.getVariant());
			}
			
			state = Math.max(state, currentState);
		}
		
		return state;
	}

	/**
	 * Builds a new map of usable voices keyed by base locale, so catalog-only entries in state
	 * UNKNOWN never appear. Each value is an ArrayList, which the cast in updateDefaultVoice
	 * relies on.
	 */
	public Map groupByLocale()
	{
		Map<Locale, Collection<VoicePackage>> groupedPackages = new HashMap<Locale, Collection<VoicePackage>>();
		
        if(packageMap == null)
        {
        	// loadVoicePackages assigns packageMap itself, so its return value is not needed.
        	loadVoicePackages();
        }
        
        for(VoicePackage voice : (Collection<VoicePackage>) packageMap.values())
        {
        	if (!voice.getState().isUsable())
        		continue;
        	
        	Locale locale = voice.getBaseLocale();
        	ArrayList<VoicePackage> voiceList = (ArrayList<VoicePackage>) groupedPackages.get(locale);
        	if (null == voiceList)
        	{
        		voiceList = new ArrayList<VoicePackage>();
        		groupedPackages.put(locale, voiceList);
        	}
        	voiceList.add(voice);
        }
		
		return groupedPackages;
	}
	
    /**
     * rebuild skips empty entries and splits the others on ';', reading four fields from each.
     */
    private native static String[] getOEMpackages();

    private native static int isoemn();
}
