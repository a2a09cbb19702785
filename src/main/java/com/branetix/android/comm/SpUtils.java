/*
 * Reads and writes string, boolean and int preferences, each call opening the same private file
 * named "config" through the given Context. Any Context of the app therefore sees the same values.
 * Writes go through apply(), which updates memory at once and saves to disk in the background.
 */
package com.branetix.android.comm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, all kept in one SharedPreferences file.
 */
public class SpUtils {
	private static final String FILE_NAME = "config";

	private static SharedPreferences getSp(Context ctx) {
		return ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when the key was never saved.
	 */
	public static String getString(Context ctx, String key) {
		return getString(ctx, key, "");
	}

	public static String getString(Context ctx, String key, String defValue) {
		return getSp(ctx).getString(key, defValue);
	}

	public static void putString(Context ctx, String key, String value) {
		getSp(ctx).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context ctx, String key, boolean defValue) {
		return getSp(ctx).getBoolean(key, defValue);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		getSp(ctx).edit().putBoolean(key, value).apply();
	}

	/**
	 * Returns 0 when the key was never saved.
	 */
	public static int getInt(Context ctx, String key) {
		return getInt(ctx, key, 0);
	}

	public static int getInt(Context ctx, String key, int defValue) {
		// A key saved with putString or putBoolean makes this throw ClassCastException rather than
		// return defValue.
		return getSp(ctx).getInt(key, defValue);
	}

	public static void putInt(Context ctx, String key, int value) {
		getSp(ctx).edit().putInt(key, value).apply();
	}
}
