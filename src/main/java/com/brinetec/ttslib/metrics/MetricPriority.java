package com.brinetec.ttslib.metrics;

/**
 * Priority levels mapped by name onto the metrics library's Priority enum constants.
 */
public enum MetricPriority {
	NORMAL,
	HIGH
}
