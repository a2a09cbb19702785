package com.branetix.android.comm;

import android.content.Context;

public class UiUtils {
	/**
	 * dp to px, rounded to the nearest pixel.
	 */
	public static int dp2px(Context ctx, float dpValue) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
