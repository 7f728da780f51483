/*
 * Runs CpuBenchmark as a daemon thread whose logUsage collects total ticks, and checks that
 * samples come only between resumeBenchmark and pause: at least one in 2.3 s, none negative, at
 * most one late sample after pausing and none in the next 1.1 s.
 */
package com.brinetec.ttslib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CpuBenchmarkTest {

	@Test
	public void samplesTicksWhileRunningOnly() throws Exception {
		final List<Integer> totals = new ArrayList<Integer>();
		CpuBenchmark benchmark = new CpuBenchmark() {
			@Override
			public void logUsage(long elapsedMs, int totalTicks, int processTicks) {
				synchronized (totals) {
					totals.add(totalTicks);
				}
			}
		};
		benchmark.setDaemon(true);
		benchmark.start();
		Thread.sleep(200);
		benchmark.resumeBenchmark();
		Thread.sleep(2300);
		benchmark.pause();
		int running;
		synchronized (totals) {
			running = totals.size();
			assertTrue(running >= 1);
			for (int total : totals) {
				assertTrue(total >= 0);
			}
		}
		Thread.sleep(1300);
		synchronized (totals) {
			assertTrue(totals.size() <= running + 1);
		}
		int paused = totals.size();
		Thread.sleep(1100);
		assertEquals(paused, totals.size());
	}
}
