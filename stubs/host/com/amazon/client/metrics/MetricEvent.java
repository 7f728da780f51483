// Stand-in for the device's metrics API (test and run class path only): counters, timers and strings
// of one event; timers measure real time in milliseconds.
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricEvent {
	private final Map<String, Double> counters = new LinkedHashMap<String, Double>();
	private final Map<String, Double> timers = new LinkedHashMap<String, Double>();
	private final Map<String, String> strings = new LinkedHashMap<String, String>();
	private final Map<String, Long> running = new HashMap<String, Long>();

	public synchronized void addCounter(String name, double count) {
		Double old = counters.get(name);
		counters.put(name, (old == null ? 0.0 : old) + count);
	}

	public synchronized void addTimer(String name, double time, int timeUnit) {
		timers.put(name, time);
	}

	public synchronized void startTimer(String name) {
		running.put(name, System.nanoTime());
	}

	public synchronized void stopTimer(String name) {
		Long start = running.remove(name);
		if (start != null) {
			timers.put(name, (System.nanoTime() - start) / 1e6);
		}
	}

	public synchronized void removeTimer(String name) {
		running.remove(name);
	}

	public synchronized void addString(String name, String value) {
		strings.put(name, value);
	}

	public synchronized List<DataPoint> getAsDataPoints() {
		List<DataPoint> points = new ArrayList<DataPoint>();
		for (Map.Entry<String, Double> e : counters.entrySet()) {
			points.add(new DataPoint(e.getKey(), String.valueOf(e.getValue())));
		}
		for (Map.Entry<String, Double> e : timers.entrySet()) {
			points.add(new DataPoint(e.getKey(), String.valueOf(e.getValue())));
		}
		for (Map.Entry<String, String> e : strings.entrySet()) {
			points.add(new DataPoint(e.getKey(), e.getValue()));
		}
		return points;
	}
}
