/*
 * Holds one shared Volley request queue and image loader for the app. init must run before the
 * getters, which throw IllegalStateException until then. It must also run before any error
 * listener fires, since the listener shows its tip with the context that init stored.
 */
package com.branetix.android.comm;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyUtil {
	private static RequestQueue mRequestQueue;

	private static ImageLoader mImageLoader;

	private static Context ctx;
	private VolleyUtil() {
	}

	public static void init(Context context) {
		ctx=context;
		mRequestQueue = Volley.newRequestQueue(context);

		int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// An eighth of the app's memory class, in bytes: a 64 MB class gives 1024*1024*64/8 =
		// 8388608.
		int cacheSize = 1024 * 1024 * memClass / 8;
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(
				cacheSize));
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}

	public static ImageLoader getImageLoader() {
		if (mImageLoader != null) {
			return mImageLoader;
		} else {
			throw new IllegalStateException("ImageLoader not initialized");
		}
	}

	public static com.android.volley.Response.ErrorListener getErrorListener(
			final Dialog dialog) {
		return new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				L.w("message:" + volleyError.getMessage());
				L.w("cause:" + volleyError.getCause());
				// The dialog may be null; the error tip is shown either way.
				if(dialog!=null)dialog.dismiss();
				T.showTips(ctx, R.drawable.tips_error, R.string.msg_request_error);
			}
		};
	}
}
