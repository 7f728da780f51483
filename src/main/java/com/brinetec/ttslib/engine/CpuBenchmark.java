/*
 * Background thread that samples CPU tick counters from /proc once a second and logs this
 * process's share, both for the last interval and summed since sampling began. run moves the
 * thread from STOPPED to PAUSED and waits. resumeBenchmark takes a baseline sample and wakes it,
 * after which each loop runs sample, accumulate and snapshot in that order. pause suspends
 * sampling without resetting the sums, and the loop ends when interrupted or when state becomes
 * STOPPED.
 */
package com.brinetec.ttslib.engine;

import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

import java.io.BufferedReader;
import java.io.FileReader;

public class CpuBenchmark extends Thread {
	
	BenchmarkState state = BenchmarkState.STOPPED;
	
	private int currentProcessTicks;
	private int currentTotalTicks;
	
	private int lastProcessTicks;
	private int lastTotalTicks;
	
	private long lastTimeMs;
	private long currentTimeMs;
	
	private int sumProcessTicks;
	private int sumTotalTicks;
	private long sumElapsedMs;
	
	
	/**
	 * For /proc/stat it adds user, nice and system from the aggregate "cpu " line. For
	 * /proc/self/stat it adds utime and stime, zero-based fields 13 and 14. Any read or parse
	 * exception is printed and 0 is returned.
	 */
	private int readCpuTicks(final boolean total) {
		int used = 0;
		String path = (total ? "/proc/stat" : "/proc/self/stat");
		FileReader fis = null;
		
		try {
			fis = new FileReader(path);
			final BufferedReader buffer = new BufferedReader(fis);
			if (total) {
				String line;
				while((line = buffer.readLine()) != null) {
					if (line.startsWith("cpu ")) {
						String[] toks = line.split("\\s+");
						used = Integer.parseInt(toks[1]) + Integer.parseInt(toks[2]);
						used += Integer.parseInt(toks[3]);
					}
				}
				
			} else {
				String line = buffer.readLine();
				String[] toks = line.split("\\s+");
				used = Integer.parseInt(toks[13]) + Integer.parseInt(toks[14]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		
		return used;
	}
	
	private void sample() {
		currentTotalTicks = readCpuTicks(true);
		currentProcessTicks = readCpuTicks(false);
		currentTimeMs = System.currentTimeMillis();
	}
	
	private void snapshot() {
		lastTotalTicks = currentTotalTicks;
		lastProcessTicks = currentProcessTicks;
		lastTimeMs = currentTimeMs;
	}
	
	/**
	 * With totalTicks or sumTotalTicks at zero the float division yields NaN or infinity instead
	 * of throwing.
	 */
	public void logUsage(final long elapsedMs, final int totalTicks, final int processTicks) {
		if (CommonConfig.DEBUG) {
			Log.d("BrinetecCPUBenchmark",
				String.format("last %d ms: process: %d / total: %d = %.2f%% | ∑time: %d ms, ∑process: %d / ∑total: %d = %.2f%%",
						elapsedMs,
						processTicks, 
						totalTicks,
						processTicks * 100f / totalTicks,
						sumElapsedMs,
						sumProcessTicks,
						sumTotalTicks,
						sumProcessTicks * 100f / sumTotalTicks));
		}
	}
	
	/**
	 * Must run between sample and snapshot so the deltas compare the new reading with the previous
	 * one. For example, total going 1000 to 1100 and process going 50 to 60 logs 10 / 100 =
	 * 10.00%.
	 */
	private void accumulate() {
		final int deltaTotal = currentTotalTicks - lastTotalTicks;
		final int deltaProcess = currentProcessTicks - lastProcessTicks;
		final long elapsedMs = currentTimeMs - lastTimeMs;
		
		sumTotalTicks += deltaTotal;
		sumProcessTicks += deltaProcess;
		sumElapsedMs += elapsedMs;
		
		logUsage(elapsedMs, deltaTotal, deltaProcess);
	}
	
	@Override
	public synchronized void run() {
		
		if (state == BenchmarkState.STOPPED) {
			state = BenchmarkState.PAUSED;
		}
		
		while(state != BenchmarkState.STOPPED) {
			try {
				// wait releases the monitor so pause and resumeBenchmark can change state, and the
				// timeout sets the one-second sampling period when no notify arrives.
				wait(1000);
			} catch (InterruptedException e) {
				state = BenchmarkState.STOPPED;
				return;
			}
			if(state != BenchmarkState.PAUSED) {
				sample();
				accumulate();
				snapshot();
			}
		}
	}

	public synchronized void pause() {
		state = BenchmarkState.PAUSED;
	}

	/**
	 * The baseline sample makes the first accumulated interval cover only time after resuming, not
	 * ticks since process start or since the pause.
	 */
	public synchronized void resumeBenchmark() {
		sample();
		snapshot();
		state = BenchmarkState.RUNNING;
		notify();
	}
}
