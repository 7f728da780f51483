// Stand-in for the device's metrics API (test and run class path only).
package com.amazon.client.metrics;

public interface MetricsFactory {
	MetricEvent createMetricEvent(String program, String source);

	void record(MetricEvent event, Priority priority);
}
