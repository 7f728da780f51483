/*
 * Wraps one raw DataPoint and reads its name and value through the reflected getters in
 * AmazonMetricsWrapper. describe turns a list of raw data points into a single debug string.
 */
package com.brinetec.ttslib.metrics;

import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class DataPointWrapper {

	private final Object dataPoint; // wrapped com.amazon.client.metrics.DataPoint instance

	public DataPointWrapper(Object dataPoint) {
		this.dataPoint = dataPoint;
	}

	/**
	 * Returns null when the reflective call fails, and the cast assumes the getter returns a
	 * String. The method needs getNameMethod to have been resolved, or the call throws
	 * NullPointerException.
	 */
	public String getName() {
		if (CommonConfig.DEBUG)
			Log.d("DataPointWrapper", "getName");
		try {
			return (String)AmazonMetricsWrapper.getNameMethod.invoke(dataPoint);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
		return null;
	}

	public String getValue() {
		if (CommonConfig.DEBUG)
			Log.d("DataPointWrapper", "getValue");
		try {
			return (String)AmazonMetricsWrapper.getValueMethod.invoke(dataPoint);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each entry is appended as name:value followed by ", ". Two points give "a:1, b:2, ", an
	 * empty list gives an empty string, and null names or values print as "null".
	 */
	public static String describe(List dataPoints) {
		StringBuilder result = new StringBuilder();
		for (Object dataPointObject : dataPoints) {
			DataPointWrapper dataPoint = new DataPointWrapper(dataPointObject);
			result.append(dataPoint.getName()).append(":").append(dataPoint.getValue()).append(", ");
		}
		return result.toString();
	}
}
