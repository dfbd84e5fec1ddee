/*
 * Every caller shares one static start time: start resets it, while measure and end only read it,
 * so any caller's start moves the base for all later marks.
 */
package net.dorlavia.util;

import android.util.Log;

/**
 * Logs the milliseconds passed since the last start.
 */
public class Profiler {
	private static final String TAG = "Profiler";
	/**
	 * Class initialisation sets it, so a measure before any start counts from then.
	 */
	private static long startTime = System.currentTimeMillis();

	public static void start(String message) {
		startTime = System.currentTimeMillis();
		Log.v(TAG, "start: " + message);
	}

	public static void measure(String message) {
		Log.v(TAG, message + ": " + (System.currentTimeMillis() - startTime) + " ms");
	}

	public static void end(String message) {
		Log.v(TAG, "end: " + message + ": " + (System.currentTimeMillis() - startTime) + " ms");
	}
}
