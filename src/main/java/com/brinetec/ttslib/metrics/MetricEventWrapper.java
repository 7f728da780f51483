/*
 * Holds one metrics event created from a factory object and forwards counter, timer and string
 * calls to it through the Method fields of AmazonMetricsWrapper. Each call catches its own
 * reflective failures and prints them only in debug builds, so callers get no sign that a call had
 * no effect. getDataPoints exposes the event's raw DataPoint list for DataPointWrapper.describe.
 */
package com.brinetec.ttslib.metrics;

import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class MetricEventWrapper {

	/**
	 * The raw event object, or null when creation failed; it never changes after construction.
	 */
	private final Object metricEvent;

	@SuppressWarnings({"unchecked"})
	public MetricEventWrapper(Object factory, String namespace, String operation) {
		Object metricEvent = null;
		try {
			metricEvent = AmazonMetricsWrapper.createMetricEventMethod.invoke(factory, namespace, operation);
			if(CommonConfig.DEBUG)
				Log.d("MetricEventWrapper", "MetricEventWrapper created properly.");
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
		// A local variable is used because a final field cannot be assigned inside the try and
		// then again after a catch.
		this.metricEvent = metricEvent;
	}

	public Object getMetricEvent() {
		return metricEvent;
	}

	/**
	 * Returns the event's data points as a raw List, or null when the reflective call fails.
	 */
	List getDataPoints() {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "getAsDataPoints");
		try {
			return (List)AmazonMetricsWrapper.getAsDataPointsMethod.invoke(metricEvent);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
		return null;
	}

	public void addCounter(String name, double count) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "addCounter " + name + " " + count);
		try {
			// With a null metricEvent, invoke throws NullPointerException for this instance
			// method; it is not among the caught exceptions and reaches the caller. count is boxed
			// to Double and unboxed by invoke for the double parameter.
			AmazonMetricsWrapper.addCounterMethod.invoke(metricEvent, name, count);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}	}

	public void addTimer(String name, double time, int timeUnit) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "addTimer " + name + "," + time + "," + timeUnit);
		try {
			// time and timeUnit are boxed and passed through unchanged; only the library
			// interprets the unit value.
			AmazonMetricsWrapper.addTimerMethod.invoke(metricEvent, name, time, timeUnit);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
	}

	public void startTimer(String name) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "startTimer " + name);
		try {
			// Timers are identified only by name, so start, stop and remove calls must use the
			// same string.
			AmazonMetricsWrapper.startTimerMethod.invoke(metricEvent, name);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
	}

	public void stopTimer(String name) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "stopTimer " + name);
		try {
			AmazonMetricsWrapper.stopTimerMethod.invoke(metricEvent, name);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
	}

	public void removeTimer(String name) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "removeTimer " + name);
		try {
			AmazonMetricsWrapper.removeTimerMethod.invoke(metricEvent, name);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
	}

	public void addString(String name, String text) {
		if (CommonConfig.DEBUG)
			Log.d("MetricEventWrapper", "addString " + name + " " + text);
		try {
			// Both name and text are passed through as given; null values go straight to the
			// library.
			AmazonMetricsWrapper.addStringMethod.invoke(metricEvent, name, text);
		} catch (IllegalArgumentException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (IllegalAccessException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (CommonConfig.DEBUG) e.printStackTrace();
		}
	}

}
