package com.branetix.android.comm;

import android.util.Log;

public class L {
	private static final String TAG = L.class.getSimpleName();

	/**
	 * Messages below this level are dropped. For example, Log.WARN silences d and i.
	 */
	public static int LEVEL = Log.DEBUG;

	private static String getTag() {
		// The caller of d, i, w or e is the frame right after L's own frames (getTag and the log
		// method), whatever frames the runtime puts before them. The tag reads like
		// "MainActivity.onCreate(L:42)".
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int i = 0;
		while (!trace[i].getClassName().equals(L.class.getName())) {
			i++;
		}
		while (trace[i].getClassName().equals(L.class.getName())) {
			i++;
		}
		StackTraceElement caller = trace[i];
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
