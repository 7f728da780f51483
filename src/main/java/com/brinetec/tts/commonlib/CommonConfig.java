/*
 * Build-wide constant flags for debug and benchmark behaviour, both off.
 */
package com.brinetec.tts.commonlib;

public final class CommonConfig {
	public static final boolean DEBUG = false;
	public static final boolean BENCHMARK = false;
}
