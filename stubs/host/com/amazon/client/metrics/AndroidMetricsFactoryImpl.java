// Stand-in for the device's metrics API (test and run class path only): keeps recorded events in memory.
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
	private static final AndroidMetricsFactoryImpl instance = new AndroidMetricsFactoryImpl();

	private final List<MetricEvent> recorded = new ArrayList<MetricEvent>();

	public static MetricsFactory getInstance() {
		return instance;
	}

	public MetricEvent createMetricEvent(String program, String source) {
		return new MetricEvent();
	}

	public synchronized void record(MetricEvent event, Priority priority) {
		recorded.add(event);
	}

	/** The names of every data point recorded so far. */
	public static List<String> recordedNames() {
		List<String> names = new ArrayList<String>();
		synchronized (instance) {
			for (MetricEvent event : instance.recorded) {
				for (DataPoint point : event.getAsDataPoints()) {
					names.add(point.getName());
				}
			}
		}
		return names;
	}
}
