package com.branetix.android.comm.view;

import android.app.Activity;
import android.view.View;

/**
 * 查找View: looks views up in an Activity's content or under a root View.
 */
public class ViewFinder {
	private Activity activity;
	private View view;

	public ViewFinder(Activity activity) {
		this.activity = activity;
	}

	public ViewFinder(View view) {
		this.view = view;
	}

	public View findViewById(int id) {
		return activity != null ? activity.findViewById(id) : view.findViewById(id);
	}
}
