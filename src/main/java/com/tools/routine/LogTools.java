/*
 * Gives callers static logging entry points by level, each taking a tag plus a message or
 * exception; callers still evaluate their arguments.
 */
package com.tools.routine;

/** Logging is switched off; every method does nothing. */
public class LogTools {
	public static void logDebug(String tag, String msg) {
	}

	public static void logError(String tag, String msg) {
	}

	public static void logException(String tag, Exception e) {
	}

	public static void logInfo(String tag, String msg) {
	}

	public static void logTrace(String tag, String msg) {
	}

	public static void logWarning(String tag, String msg) {
	}
}
