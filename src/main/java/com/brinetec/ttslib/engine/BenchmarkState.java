/*
 * Run states of a benchmark: stopped, paused or running.
 */
package com.brinetec.ttslib.engine;

enum BenchmarkState {
	STOPPED,
	PAUSED,
	RUNNING
}
