/*
 * Resolves the metrics library once, by reflection, in a static initializer, and publishes its
 * classes, methods and priority constants as static fields that MetricsFactoryWrapper,
 * MetricEventWrapper and DataPointWrapper invoke. The classes are first looked up on the app's own
 * class path. Failing that, they are loaded from the apk of the installed
 * com.amazon.client.metrics.api package through a DexClassLoader. createClient returns null unless
 * every lookup succeeded, and sendErrorMetric records one counter event per error while swallowing
 * any failure.
 */
package com.brinetec.ttslib.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.AppBrinetecAndroidLib;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection-based access to com.amazon.client.metrics, loaded either directly
 * or from the separately installed Metrics API apk file.
 *
 * @see com.brinetec.ttslib.metrics.MetricsFactoryWrapper
 * @see com.brinetec.ttslib.metrics.MetricEventWrapper
 */
@SuppressWarnings({"unchecked"})
public class AmazonMetricsWrapper {

	static Class factoryImplClass; // like com.amazon.client.metrics.AndroidMetricsFactoryImpl
	static Class factoryClass; // like com.amazon.client.metrics.MetricsFactory
	static Class metricEventClass;
	static Class dataPointClass;

	// All Method fields stay null when metricsAvailable is false, and the wrapper classes invoke
	// them without checking. Use them only after createClient has returned a non-null client.
	static Method getInstanceMethod;
	static Method createMetricEventMethod;
	static Method recordMethod;
	static Method getAsDataPointsMethod;
	static Method addCounterMethod;
	static Method addTimerMethod;
	static Method startTimerMethod;
	static Method stopTimerMethod;
	static Method removeTimerMethod;
	static Method addStringMethod;
	static Method getNameMethod;
	static Method getValueMethod;

	// Constants of the library's Priority enum, matched by name to MetricPriority and handed out
	// by priorityValue.
	private static Object normalPriority;
	private static Object highPriority;

	// Set true only as the last step of the initializer, after every class, method and priority
	// constant has been resolved.
	static boolean metricsAvailable;
	static boolean usesContextGetInstance; // getInstance(Context context), used by the ACOS API and dynamic Metrics API loading

	static {
		try {
			Class<?> priorityClass;
			try {
				// this version tries to load Metrics API classes directly
				factoryImplClass = Class.forName("com.amazon.client.metrics.AndroidMetricsFactoryImpl");
				factoryClass = Class.forName("com.amazon.client.metrics.MetricsFactory");
				metricEventClass = Class.forName("com.amazon.client.metrics.MetricEvent");
				dataPointClass = Class.forName("com.amazon.client.metrics.DataPoint");
				priorityClass = Class.forName("com.amazon.client.metrics.Priority");
				// On the direct path the no-argument getInstance is used, and
				// usesContextGetInstance stays false.
				getInstanceMethod = factoryImplClass.getMethod("getInstance");
				if (CommonConfig.DEBUG)
					Log.d("AmazonMetricsWrapper", "Using getInstance() without parameters.");
			} catch (ClassNotFoundException e) {
				// if Metrics API classes were not found try to load classes from Metrics API apk file
				try {
					if (CommonConfig.DEBUG)
						Log.d("AmazonMetricsWrapper", "Trying to load metrics classes from metrics API apk file");
					// look throught installed apps
					String metricsApiApkFilePath = null;
					Context context = AppBrinetecAndroidLib.getAppContext();
					// The apk path needs the app context, so AppBrinetecAndroidLib.getAppContext
					// must be set before this class is first used. Otherwise this RuntimeException
					// is not caught below and escapes the static initializer.
					if (context == null) {
						throw new RuntimeException("Application Context is not set");
					}
					PackageManager packageManager = context.getPackageManager();
					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
					// The loop has no break, so the last matching entry's sourceDir would win;
					// that path becomes the dex path.
					for (ApplicationInfo packageInfo : packages) {
						if (packageInfo.packageName.equals("com.amazon.client.metrics.api"))
							metricsApiApkFilePath = packageInfo.sourceDir;
					}
					if (metricsApiApkFilePath == null) {
						// Rethrowing the original exception sends control to the outer catch,
						// which leaves metricsAvailable false.
						throw e;
					}
					if (CommonConfig.DEBUG)
						Log.d("AmazonMetricsWrapper", "Metrics API apk file: " + metricsApiApkFilePath);
					// create DexClassLoader
					ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
					// The parent loader is the system loader's parent, so lookups skip the system
					// loader itself. Optimized dex output goes to the app's files directory, and
					// no native library path is given.
					String apkFilePath = metricsApiApkFilePath;
					String libPath = null;
					String odexDir = context.getFilesDir().getAbsolutePath();
					DexClassLoader dexClassLoader = new DexClassLoader(apkFilePath, odexDir, libPath, parent);
					// load classes
					factoryImplClass = dexClassLoader.loadClass("com.amazon.client.metrics.AndroidMetricsFactoryImpl");
					factoryClass = dexClassLoader.loadClass("com.amazon.client.metrics.MetricsFactory");
					metricEventClass = dexClassLoader.loadClass("com.amazon.client.metrics.MetricEvent");
					dataPointClass = dexClassLoader.loadClass("com.amazon.client.metrics.DataPoint");
					priorityClass = dexClassLoader.loadClass("com.amazon.client.metrics.Priority");
					// Classes loaded from the apk need getInstance(Context); the flag tells
					// createClient it must have a context.
					getInstanceMethod = factoryImplClass.getMethod("getInstance", Context.class);
					usesContextGetInstance = true;
					if (CommonConfig.DEBUG)
						Log.d("AmazonMetricsWrapper", "Using getInstance() with Context parameter (ACOS API).");
				} catch (ClassNotFoundException ex) {
					// Only rethrows, so the outer catch handles the failure the same way as on the
					// direct path.
					throw ex;
				}
			}
			// These lookups run on whichever path loaded the classes. Any missing method throws
			// NoSuchMethodException and leaves metrics unavailable.
			createMetricEventMethod = factoryClass.getMethod("createMetricEvent", String.class, String.class);
			recordMethod = factoryClass.getMethod("record", metricEventClass, priorityClass);
			getAsDataPointsMethod = metricEventClass.getMethod("getAsDataPoints");

			addCounterMethod = metricEventClass.getMethod("addCounter", String.class, Double.TYPE); // String name, double count
			addTimerMethod = metricEventClass.getMethod("addTimer", String.class, Double.TYPE, Integer.TYPE); // String name, double time, int timeUnit
			startTimerMethod = metricEventClass.getMethod("startTimer", String.class);
			stopTimerMethod = metricEventClass.getMethod("stopTimer", String.class);
			removeTimerMethod = metricEventClass.getMethod("removeTimer", String.class);
			addStringMethod = metricEventClass.getMethod("addString", String.class, String.class); // String name, String stringValue

			getNameMethod = dataPointClass.getMethod("getName");
			getValueMethod = dataPointClass.getMethod("getValue");

			// Enum.valueOf needs the library's Priority to have NORMAL and HIGH constants. A
			// missing name throws IllegalArgumentException, which neither catch below handles.
			normalPriority = Enum.valueOf((Class<Enum>) priorityClass, MetricPriority.NORMAL.name());
			highPriority = Enum.valueOf((Class<Enum>) priorityClass, MetricPriority.HIGH.name());

			if(CommonConfig.DEBUG)
				Log.d("AmazonMetricsWrapper", "metrics API available");
			metricsAvailable = true;
		} catch (ClassNotFoundException e) {
			metricsAvailable = false;
			if(CommonConfig.DEBUG)
				e.printStackTrace();
		} catch (NoSuchMethodException e) {
			metricsAvailable = false;
			if(CommonConfig.DEBUG)
				e.printStackTrace();
		}
	}

	// Returns null when metrics are unavailable, or when the apk path is in use and context is
	// null; otherwise it builds a new wrapper on every call.
	public static MetricsFactoryWrapper createClient(Context context) {
		MetricsFactoryWrapper client = null;
		if (metricsAvailable) {
			// build MetricsFactoryWrapper including MetricsFactory obtained with getInstance(context)
			if (usesContextGetInstance) {
				if (context != null) {
					client = new MetricsFactoryWrapper(context);
				}
			}
			// build MetricsFactoryWrapper including MetricsFactory obtained with getInstance()
			else {
				client = new MetricsFactoryWrapper();
			}
		}
		return client;
	}

	// Maps a MetricPriority to the resolved library constant. It returns null for a null argument,
	// and both constants are null when metrics are unavailable.
	static Object priorityValue(MetricPriority priority) {
		if (priority == MetricPriority.HIGH)	return highPriority;
		if (priority == MetricPriority.NORMAL)	return normalPriority;
		return null;
	}

	// Builds a fresh client from appContext and records the counter on it; any exception is
	// printed only in debug builds and never reaches the caller.
	public static void sendErrorMetric(Context appContext, MetricCounter counter) {
		MetricsFactoryWrapper factory = null;
		try {
			factory = AmazonMetricsWrapper.createClient(appContext);
			sendErrorMetric(factory, counter);
		} catch (Exception e) {
			if (CommonConfig.DEBUG)
				e.printStackTrace();
		}
	}

	// Records one event under a fixed namespace and operation, with the counter's enum name as a
	// count of 1. It does nothing for a null factory or a null event, and exceptions are
	// swallowed.
	public static void sendErrorMetric(MetricsFactoryWrapper factory, MetricCounter counter) {
		MetricEventWrapper metric = null;
		if (factory != null) {
			try {
				metric = factory.createMetricsEventWrapper("BrinetecTtsAndroidOem", "ttsEngine");
				if (metric != null) {
					try {
						metric.addCounter(counter.name(), 1.0);
					} finally {
						// record runs in finally, so the event is still recorded when addCounter
						// throws.
						factory.record(metric);
					}
				}
			} catch (Exception e) {
				if (CommonConfig.DEBUG)
					e.printStackTrace();
			}
		}
	}
}
