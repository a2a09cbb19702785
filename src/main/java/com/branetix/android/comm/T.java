/*
 * Shows a single reusable centered toast with an icon above a wrapped white message on a rounded
 * translucent dark background. The first call builds the toast and stores a ViewHolder as the tag
 * of its view. Later calls fetch the holder from that tag and only swap the icon and text, so
 * every caller shares one static toast.
 */
package com.branetix.android.comm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class T {
	static class ViewHolder {
		public ImageView iv;
		public TextView tv;
	}

	private static Toast tipsToast = null;

	public static void showTips(Context ctx, int id, String msg) {
		ViewHolder vh = null;
		// On reuse, versions before Ice Cream Sandwich cancel the toast that is showing first, so
		// the new content replaces it.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
			vh = (ViewHolder) tipsToast.getView().getTag();
		} else {
			tipsToast = Toast.makeText(ctx, "", Toast.LENGTH_LONG);
			// Assumes the default toast view is a LinearLayout; its stock children are removed so
			// only the icon and text remain.
			LinearLayout toastView = (LinearLayout) tipsToast.getView();
			toastView.removeAllViews();
			toastView.setMinimumHeight(UiUtils.dp2px(ctx, 40));
			toastView.setMinimumWidth(UiUtils.dp2px(ctx, 100));
			toastView.setGravity(Gravity.CENTER);
			toastView.setPadding(20, 20, 20, 20);
			// The eight radii give each of the four corners a 12px x and y radius, and the AA in
			// the colour is the alpha over black.
			ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(
					new float[] { 12, 12, 12, 12, 12, 12, 12, 12 }, null,
					null));
			sd.getPaint().setColor(Color.parseColor("#AA000000"));
			toastView.setBackgroundDrawable(sd);

			vh = new ViewHolder();
			vh.iv = new ImageView(ctx);
			toastView.addView(vh.iv, 0, new LinearLayout.LayoutParams(
					UiUtils.dp2px(ctx, 40), UiUtils.dp2px(ctx, 40)));

			vh.tv = new TextView(ctx);
			vh.tv.setTextColor(Color.WHITE);
			vh.tv.setGravity(Gravity.CENTER);
			vh.tv.setSingleLine(false);
			vh.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);// 下面文字

			vh.tv.setMaxWidth(UiUtils.dp2px(ctx, 150));
			vh.tv.setEllipsize(null);
			vh.tv.setHorizontalScrollBarEnabled(false);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 10, 0, 5);
			toastView.addView(vh.tv, lp);

			toastView.setTag(vh);
			tipsToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		}
		vh.iv.setImageResource(id);
		vh.tv.setText(msg);

		tipsToast.show();
	}

	public static void showTips(Context ctx, int id, int msgId) {
		showTips(ctx, id, ctx.getString(msgId));
	}

}
