/*
 * Static helpers with no shared state: hex encoding, an MD5 device fingerprint, package and
 * SDK-level checks, intent resolution, a locale suffix and small private-file read and write.
 * getDeviceHash passes its digest to toHex. When no hardware identifiers are available, it hashes
 * the uuid preference that ReferrerReceiverLib writes into the brinetec_referrer preferences.
 * Before that receiver has run, the default unkId is hashed instead.
 */
package com.brinetec.tts.commonlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtils {

	/**
	 * Convert byte array to hex string
	 */
	public static String toHex(byte[] bytes) {
		// Null in gives null out, while an empty array gives an empty string.
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b: bytes) {
			// Each byte yields two uppercase digits, high nibble first; masking after int
			// promotion keeps negative bytes in range, e.g. -1 gives (0xF0>>4)=15 and 15, so "FF",
			// and 0x3C gives "3C".
			sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F)));
		}
		return sb.toString();
	}
	
	/**
	 * Get device hash.
	 * @param context
	 * @return device hash
	 */
	public static String getDeviceHash(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		String wifiMac = wifiManager.getConnectionInfo().getMacAddress();
		String androidID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		MessageDigest md = null;
		byte[] digest = null;
		byte[] data = null;
		String result = "";
		try {
			md = MessageDigest.getInstance("MD5");
			// Available identifiers are fed in fixed order (device ID, Wi-Fi MAC, Android ID),
			// each as UTF-8, so the hash covers their concatenation; null or empty ones are
			// skipped.
			if(deviceId!=null && (!TextUtils.isEmpty(deviceId))) {
				data = deviceId.getBytes("utf8");
				md.update(data);
			}
			if(wifiMac!=null && (!TextUtils.isEmpty(wifiMac))) {
				data = wifiMac.getBytes("utf8");
				md.update(data);
			}
			if(androidID!=null && (!TextUtils.isEmpty(androidID))) {
				data = androidID.getBytes("utf8");
				md.update(data);
			}
			// data keeps the last bytes fed, so it is null only when all three were skipped; then
			// the stored uuid, or the literal unkId when none is stored, is hashed instead.
			if(data==null) {
				SharedPreferences p = context.getSharedPreferences("brinetec_referrer", Context.MODE_PRIVATE);
				String uuid = p.getString("uuid", "unkId");
				md.update(uuid.getBytes("utf8"));
			}
			if (md == null) {
				result = "";
			} else {
				// MD5 gives 16 bytes, so a successful result is 32 uppercase hex characters;
				// either caught exception leaves the empty string.
				digest = md.digest();
				result = AppUtils.toHex(digest);
			}
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
	
	/**
	 * Get package info, or null if an error happens while trying to extract package info.
	 * @see PackageInfo
	 * @return PackageInfo or null 
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageInfo result = null;
		try {
			// Flags 0 request only the basic fields; a missing package yields null, logged only in
			// debug builds, so callers must null-check.
			result = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			if (CommonConfig.DEBUG) {
				Log.e("VUtils", "Error reading package info.");
			}
		}
		return result;
	}

	/**
	 * Get package info, or null if an error happens while trying to extract package info.
	 * @see PackageInfo
	 * @return PackageInfo or null 
	 */
	public static PackageInfo getOwnPackageInfo(Context context) {
		PackageInfo result = null;
		try {
			// Same lookup for the calling app's own package; SendReferralLib reads versionCode
			// from it.
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			if (CommonConfig.DEBUG) {
				Log.e("VUtils", "Error reading package info.");
			}
		}
		return result;
	}

	/**
	 * Get brinetec package info, or null if an error happens while trying to extract package info.
	 * @see PackageInfo
	 * @return PackageInfo or null 
	 */
	public static PackageInfo getBrinetecPackageInfo(Context context) {
		PackageInfo result = null;
		try {
			// Looks up a fixed package name; unlike the other two lookups, a failure is logged
			// even outside debug builds.
			result = context.getPackageManager().getPackageInfo("com.brinetec.tts", 0);
		} catch (NameNotFoundException e) {
			Log.e("VUtils", "Error reading package info.");
		}
		return result;
	}

	       public static boolean isBeforeFroyo() {
	           return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	       }
	       
	       public static boolean isIceCreamSandwichMr1OrNewer() {
	    	   return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	       }

	       public static boolean isIceCreamSandwich() {
				// True only for API 14 exactly; API 15 is covered by isIceCreamSandwichMr1OrNewer
				// instead.
				return Build.VERSION.SDK_INT == 14;
	       }

	       public static boolean isHoneycomb() {
	    	    // Can use static final constants like HONEYCOMB, declared in later versions
	    	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
	    	    		Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	    }
	    
	    public static boolean canResolveIntent(Context context, Intent i) {
	        // Null intents are rejected before the package manager query; true when at least one
	        // activity matches.
	        return (i != null) && (context.getPackageManager().queryIntentActivities(i, 0).size() > 0);
	    }

	    public static boolean startActivityIfPossible(Context context, Intent i) {
	    	// Checking first keeps startActivity from being called when nothing handles the
	    	// intent; the boolean tells the caller whether it launched.
	    	if (!canResolveIntent(context, i))
	    		return false;
	    	context.startActivity(i);
	    	return true;
	    }
	    
		public static String arrayToString(String[] array) {
			String result = "";
			// Each element becomes index>value plus a comma and space, e.g. {"a", null} gives
			// "0>a, 1>null, " with the trailing separator kept; an empty array gives "".
			for (int i=0; i<array.length; ++i) {
				if (array[i] == null) {
					result += i + ">null, ";
				}
				else {
					result += i + ">" + array[i] + ", ";
				}
			}
			return result;
		}
		
	    public static boolean isHtcOneX() {
	    	String manufacturer = Build.MANUFACTURER;
	    	String model = Build.MODEL;
	    	// Both fields must equal the strings apart from case, so models with extra words do
	    	// not match.
	    	return ((manufacturer.compareToIgnoreCase("HTC") == 0) &&
	    		    (model.compareToIgnoreCase("HTC One X") == 0));
	    }
	    
	    public static String localeSuffix(Locale locale) {
	    	// Uses three-letter ISO codes lower-cased in a fixed locale, e.g. German/Germany gives
	    	// ".deu_deu" and English/US gives ".eng_usa".
	    	return "." + locale.getISO3Language().toLowerCase(Locale.ENGLISH) + "_" + locale.getISO3Country().toLowerCase(Locale.ENGLISH);
	    }
	    
	    public static String readFile(Context context, String fileName) {
	    	String result = null;
	    	try {
				File metaFile = context.getFileStreamPath(fileName);
				// A missing file returns null without opening it; an empty file also returns null
				// because count is then not positive.
				if (metaFile.exists()) {
					byte[] bytes = new byte[1024*4];
					FileInputStream metaInputStream;
			        metaInputStream = context.openFileInput(fileName);
			        int count;
			        try {
				        // Only one read into a 4096-byte buffer is done, so the result holds at
				        // most 4096 bytes, decoded with the platform default charset.
				        count = metaInputStream.read(bytes);
			        } finally {
				        metaInputStream.close();
			        };
			        if (count>0)
			        	result = new String(bytes, 0, count);
				}
			} catch (FileNotFoundException e) {
				Log.w("VUtils", "could not open '" + fileName + "' for reading");
			} catch (IOException e) {
				Log.w("VUtils", "caught IOException: " + e.getMessage());
			}
	    	return result;
	    }

	    public static void writeFile(Context context, String fileName, String data) {
	    	try {
				File metaFile = context.getFileStreamPath(fileName);
				if (metaFile.exists()) {
					// The existing file is removed first; new content is written in MODE_PRIVATE
					// using the default charset, and errors are only logged.
					metaFile.delete();
				}
				FileOutputStream metaOutputStream = context.openFileOutput(fileName,Context.MODE_PRIVATE);
		        try {
		        	metaOutputStream.write(data.getBytes());
		        } finally {
		        	metaOutputStream.close();
		        };
			} catch (FileNotFoundException e) {
				Log.w("VUtils", "could not open '" + fileName + "' for writing");
			} catch (IOException e) {
				Log.w("VUtils", "caught IOException: " + e.getMessage());
			}
	    }
}
