/*
 * Persists objects with Java serialization, one file per key in the app's cache directory. Each
 * file is named by the MD5 of its key, so any key string becomes a fixed-length file name. save
 * overwrites the file. get returns null when the file is missing, unreadable or holds an unknown
 * class, printing the stack trace instead of throwing.
 */
package com.branetix.android.comm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCacheUtil {
	/**
	 * Resolved once from the first Context passed in, then shared by all later calls.
	 */
	private static String cacheDir = null;

	private static String getKey(String param) {
		// getBytes uses the platform default charset, so on one device a given key always maps to
		// the same file name.
		return MD5.getMD5(param.getBytes());
	}

	private static void initCacheDir(Context ctx) {
		if (cacheDir == null) {
			File file = StorageUtils.getCacheDirectory(ctx);
			cacheDir = file.getAbsolutePath();
		}
	}

	public static void save(Context ctx, String key, Object obj) {
		initCacheDir(ctx);
		String targetFilePath = cacheDir + File.separator + getKey(key);
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream truncates an existing file, so saving a key again replaces its
			// earlier value. A non-serializable object fails here with an IOException, which is
			// caught below.
			oos = new ObjectOutputStream(new FileOutputStream(targetFilePath));
			oos.writeObject(obj);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	public static Object get(Context ctx, String key) {
		initCacheDir(ctx);
		Object obj = null;
		String targetFilePath = cacheDir + File.separator + getKey(key);
		FileInputStream in = null;
		ObjectInputStream ois = null;
		try {
			in = new FileInputStream(targetFilePath);
			ois = new ObjectInputStream(in);
			obj = ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The file is closed even where the stream header could not be read and ois stays null.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
}
