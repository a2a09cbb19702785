/*
 * Robolectric tests for four small helpers. ObjectCacheUtil must return what was saved under each
 * key. FadeDrawable must draw its first bitmap into whatever bounds it has at draw time. L must
 * drop lines below its static LEVEL and tag each line with the calling class, method and source
 * line. The tests share only the application Context; the one that changes L.LEVEL puts it back
 * before it checks anything.
 */
package com.branetix.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void objectCacheUtilGetsBackWhatWasSavedUnderTheKey() {
		ObjectCacheUtil.save(ctx, "tyres/front", new ArrayList<String>(Arrays.asList("FL", "FR")));
		ObjectCacheUtil.save(ctx, "tyres/rear", new ArrayList<String>(Arrays.asList("RL")));
		assertEquals(Arrays.asList("FL", "FR"), ObjectCacheUtil.get(ctx, "tyres/front"));
		assertEquals(Arrays.asList("RL"), ObjectCacheUtil.get(ctx, "tyres/rear"));
		// A key that was never saved gives null, not an empty list or an exception.
		assertNull(ObjectCacheUtil.get(ctx, "never saved"));
	}

	@Test
	public void fadeDrawableDrawsItsFirstBitmapIntoItsBounds() {
		FadeDrawable.BitmapInfo first = new FadeDrawable.BitmapInfo();
		first.bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FadeDrawable.BitmapInfo second = new FadeDrawable.BitmapInfo();
		second.bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FadeDrawable drawable = new FadeDrawable(new FadeDrawable.BitmapInfo[] { first, second });
		final List<Object> drawn = new ArrayList<Object>();
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(bitmap);
				drawn.add(new Rect(dst));
			}
		};
		// The drawable is drawn twice with different bounds, which shows the bounds are read on
		// each draw. Each draw adds two entries (bitmap, rect), so the log holds 4 entries.
		drawable.setBounds(5, 5, 25, 15);
		drawable.draw(canvas);
		drawable.setBounds(0, 0, 8, 8);
		drawable.draw(canvas);
		assertEquals(4, drawn.size());
		assertSame(first.bmp, drawn.get(0));
		assertEquals(new Rect(5, 5, 25, 15), drawn.get(1));
		assertSame(first.bmp, drawn.get(2));
		assertEquals(new Rect(0, 0, 8, 8), drawn.get(3));
	}

	@Test
	public void lLogsAtOrAboveLevel() {
		int level = L.LEVEL;
		try {
			L.LEVEL = Log.WARN;
			L.d("debug line");
			L.i("info line");
			L.w("warn line");
			L.e("error line");
		} finally {
			L.LEVEL = level;
		}
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// ShadowLog also holds lines from other code in the run, so only this test's messages
			// are kept.
			if (item.msg.endsWith(" line")) {
				msgs.add(item.type + " " + item.msg);
			}
		}
		// At WARN, d and i are dropped. The item type is the priority number, so the expected
		// entries are "5 warn line" and "6 error line".
		assertEquals(Arrays.asList(Log.WARN + " warn line", Log.ERROR + " error line"), msgs);
	}

	private int logHere() {
		// The log call and the line read share one source line, so the Throwable's line number is
		// the L.w call's line; splitting them would make the tag assertion fail.
		L.w("tag probe"); return new Throwable().getStackTrace()[0].getLineNumber();
	}

	@Test
	public void lTagNamesTheCallingMethodAndLine() {
		int line = logHere();
		ShadowLog.LogItem item = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
		assertEquals("tag probe", item.msg);
		// The tag has the form SimpleClass.method(L:line).
		assertEquals("LibraryTest.logHere(L:" + line + ")", item.tag);
	}
}
