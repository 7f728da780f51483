// Stand-in for the device's metrics API (test and run class path only): one value of an event.
package com.amazon.client.metrics;

public class DataPoint {
	private final String name;
	private final String value;

	DataPoint(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
