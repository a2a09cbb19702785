package com.branetix.android.comm;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

/** Reads the icon and the text of the last tip that T.showTips put up. */
class Tips {
	static String text() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) view(toast).getChildAt(1)).getText().toString();
	}

	static ImageView icon() {
		return (ImageView) view(ShadowToast.getLatestToast()).getChildAt(0);
	}

	private static LinearLayout view(Toast toast) {
		return (LinearLayout) toast.getView();
	}
}
