/*
 * Holds a metrics factory obtained through AmazonMetricsWrapper.getInstanceMethod and forwards
 * event recording to it through AmazonMetricsWrapper.recordMethod. The constructor picks the
 * getInstance call with or without a Context. Any reflection failure clears the static
 * AmazonMetricsWrapper.metricsAvailable flag, after which createMetricsEventWrapper returns null
 * from every wrapper. Callers create an event with createMetricsEventWrapper, fill it, then pass
 * it to record or recordWithPriority.
 */
package com.brinetec.ttslib.metrics;

import android.content.Context;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

import java.lang.reflect.InvocationTargetException;

/**
 * Wraps a metrics factory that is obtained and used through reflection.
 * @see AmazonMetricsWrapper
 */
public class MetricsFactoryWrapper {
    
    /**
     * Null when the reflective call failed or returned null. It is passed unchanged into every
     * MetricEventWrapper created here.
     */
    private final Object metricsFactory;
    
    /**
     * Obtains the metrics factory without a context.
     */
    public MetricsFactoryWrapper() {
        metricsFactory = createMetricsFactory(false, null);
    }
    
    /**
     * Obtains the metrics factory for the given context.
     */
    public MetricsFactoryWrapper(final Context context) {
        metricsFactory = createMetricsFactory(true, context);
    }

    private Object createMetricsFactory(final boolean useContext, final Context context) {
        Object factory = null;
        try {
            if (useContext) {
                // Invoking with a null target only works for a static method; the context is its
                // single argument.
                factory = AmazonMetricsWrapper.getInstanceMethod.invoke(null, context);
            } else {
                factory = AmazonMetricsWrapper.getInstanceMethod.invoke(null);
            }
        } catch (IllegalArgumentException e) {
            // The flag is static, so clearing it disables event creation for all wrappers, and
            // nothing here sets it back to true.
            AmazonMetricsWrapper.metricsAvailable = false;
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            AmazonMetricsWrapper.metricsAvailable = false;
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            AmazonMetricsWrapper.metricsAvailable = false;
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        
        if (CommonConfig.DEBUG) {
            Log.d("MetricsFactoryWrapper", "got metricsFactory: " + factory);
        }
        
        return factory;
    }
    
    /**
     * Creates a wrapped metric event.
     *
     * @return a new {@link MetricEventWrapper} object, or null when metrics are unavailable.
     */
    public MetricEventWrapper createMetricsEventWrapper(final String namespace, final String operation) {
        // Checked on each call because another wrapper's failed construction may clear the flag
        // after this one was built.
        if (!AmazonMetricsWrapper.metricsAvailable) {
            return null;
        }
        
        if (CommonConfig.DEBUG) {
            Log.d("MetricsFactoryWrapper", "createMetricsEventWrapper "
                    + namespace + " " + operation);
        }
        
        return new MetricEventWrapper(metricsFactory, namespace, operation);
    }
    
    /**
     * Records the event with normal priority.
     *
     * @param metricsEventWrapper an object returned by {@link #createMetricsEventWrapper(String, String)}.
     */
    public void record(final MetricEventWrapper metricsEventWrapper) {
        recordWithPriority(metricsEventWrapper, MetricPriority.NORMAL);
    }
    
    /**
     * Records the event with the given priority.
     *
     * @param metricsEventWrapper an object returned by {@link #createMetricsEventWrapper(String, String)}.
     */
    public void recordWithPriority(final MetricEventWrapper metricsEventWrapper, final MetricPriority metricPriority) {
        // metricsEventWrapper must not be null: its data points are read for logging and its event
        // is passed to record. The null that createMetricsEventWrapper returns when metrics are
        // unavailable has to be checked by the caller.
        if (CommonConfig.DEBUG) {
            Log.d("MetricsFactoryWrapper", "record " + metricPriority.name()
                    + ": "
                    + DataPointWrapper.describe(metricsEventWrapper.getDataPoints()));
        }
        
        try {
            // priorityValue maps the enum to the argument the reflected record method expects.
            // These three reflection exceptions, including ones thrown inside the recorded method,
            // are printed in debug builds and otherwise ignored.
            AmazonMetricsWrapper.recordMethod.invoke(metricsFactory, metricsEventWrapper.getMetricEvent(),
                    AmazonMetricsWrapper.priorityValue(metricPriority));
        } catch (IllegalArgumentException e) {
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            if (CommonConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
