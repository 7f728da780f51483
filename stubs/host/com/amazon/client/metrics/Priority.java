// Stand-in for the device's metrics API (test and run class path only): record priorities.
package com.amazon.client.metrics;

public enum Priority {
	NORMAL,
	HIGH
}
