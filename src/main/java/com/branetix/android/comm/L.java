package com.branetix.android.comm;

import android.util.Log;

public class L {
	private static final String TAG = L.class.getSimpleName();

	/**
	 * Messages below this level are dropped. For example, Log.WARN silences d and i.
	 */
	public static int LEVEL = Log.DEBUG;

	private static String getTag() {
		// Index 4 is the caller of d, i, w or e, behind the VM and Thread frames, getTag and the
		// log method. Calling getTag from elsewhere shifts it. The tag reads like
		// "MainActivity.onCreate(L:42)". A JVM has no VM frame, so a thread's run() logging
		// directly is the last frame there; the index stops at it.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement caller = trace[Math.min(4, trace.length - 1)];
		return String.format("%s.%s(L:%d)", caller.getClassName() // 包名+类名
						.substring(caller.getClassName().lastIndexOf(".") + 1),
				caller.getMethodName(), caller.getLineNumber());
	}

	public static void d(String content) {
		if (LEVEL <= Log.DEBUG) {
			Log.d(getTag(), content);
		}
	}

	public static void i(String content) {

		if (LEVEL <= Log.INFO) {
			Log.i(getTag(), content);
		}

	}

	public static void w(String content) {
		if (LEVEL <= Log.WARN) {
			Log.w(getTag(), content);
		}
	}

	public static void e(String content) {
		if (LEVEL <= Log.ERROR) {
			Log.e(getTag(), content);

		}
	}
}
