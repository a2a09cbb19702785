/*
 * Paints the bitmap of the first BitmapInfo, scaled to fill the drawable's current bounds, with
 * dithering and bitmap filtering; a null or empty array draws nothing.
 */
package com.branetix.android.comm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FadeDrawable extends Drawable {
	public static class BitmapInfo {
		/** 显示时长 */
		public long showDuration;
		public Bitmap bmp;
	}

	private BitmapInfo bitmapInfos[];

	public FadeDrawable(BitmapInfo bitmapInfos[]) {
		this.bitmapInfos = bitmapInfos;
	}

	Paint mPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect mDstRect = new Rect();

	/**
	 * While false, each draw asks for the next frame through invalidateSelf, so drawing repeats
	 * until it becomes true again.
	 */
	private boolean done = true;
	private int mAlpha = 0;

	@Override
	public void draw(Canvas canvas) {
		L.d("test-draw");

		if (bitmapInfos == null||bitmapInfos.length==0) {
			return;
		}
		// Copying into the reused Rect avoids allocating on every frame. A null source rect means
		// the whole bitmap is stretched into these bounds.
		this.copyBounds(mDstRect);
		canvas.drawBitmap(bitmapInfos[0].bmp, null, mDstRect, mPaint);
		 if(!done){
			 invalidateSelf();	
		 }
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}
}
