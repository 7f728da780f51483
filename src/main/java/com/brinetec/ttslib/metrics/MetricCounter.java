/*
 * Error kinds counted by sendErrorMetric; each constant's name becomes the counter name.
 */
package com.brinetec.ttslib.metrics;

public enum MetricCounter {
	ConfigErrorCount,
	VoiceDataErrorCount,
	FrameworkErrorCount,
	InterruptedErrorCount,
	LoadLanguageErrorCount,
	PackagesListReadErrorCount,
	PackagesListWriteErrorCount,
	ActivationServiceErrorCount
}
