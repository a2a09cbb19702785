package com.branetix.android.comm;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
	/**
	 * The app's cache folder on external storage when it is mounted, else the internal one.
	 */
	public static File getCacheDirectory(Context ctx) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = ctx.getExternalCacheDir();
		}
		if (dir == null) {
			dir = ctx.getCacheDir();
		}
		return dir;
	}
}
