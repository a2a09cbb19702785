/*
 * Checks three input helpers. T.showTips must put up a toast whose icon and text Tips reads back.
 * Each ValidateUtil check must return true silently for good input and false with one tip for a
 * mistake. MaxLengthWatcher must cut text to a limit, counting wide characters as two, and keep a
 * tip view showing how many are left. TextToastShadow stands in for the toast.
 */
package com.branetix.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TextToastShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class TipsAndInputTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void showTipsShowsTheIconAndTheText() {
		T.showTips(ctx, R.drawable.tips_error, R.string.msg_request_error);
		// The expected text is the English string resource.
		assertEquals("Request failed, please try again", Tips.text());
		assertEquals(R.drawable.tips_error,
				org.robolectric.Shadows.shadowOf(Tips.icon().getDrawable()).getCreatedFromResId());
	}

	/** Each check passes good input silently and stops at a mistake with its own tip. */
	@Test
	public void validateUtilTipsTheFirstRuleThatFails() {
		assertTrue(ValidateUtil.isTelNum("13812345678", ctx));
		assertTrue(ValidateUtil.checkNickName("Tom", ctx));
		assertTrue(ValidateUtil.checkPassword("secret1", ctx));
		assertTrue(ValidateUtil.comparePassword("secret1", "secret1", ctx));
		assertTrue(ValidateUtil.isEmail("tom@example.com"));
		assertTrue(ValidateUtil.isEmail("first.last@example.com"));
		assertTrue(ValidateUtil.checkAddress("Main Street 1", ctx));
		assertTrue(ValidateUtil.checkNewPassword("secret2", ctx));
		// None of the passing checks showed any toast.
		assertNull(ShadowToast.getLatestToast());

		assertMistake(ValidateUtil.isTelNum("", ctx), R.string.msg_phone_num_can_not_empty);
		// The input has eleven digits but is still rejected by the number rule, not by the empty
		// rule.
		assertMistake(ValidateUtil.isTelNum("14012345678", ctx), R.string.msg_phone_num_error);
		assertMistake(ValidateUtil.checkNickName(" Tom", ctx),
				R.string.msg_nickname_can_not_start_width_space);
		// Eight Chinese characters count 16 against the limit of 14.
		assertMistake(ValidateUtil.checkNickName("中文中文中文中文", ctx),
				R.string.msg_nickname_length_error);
		// Five characters fail the length rule; seven ("secret1") passed above.
		assertMistake(ValidateUtil.checkPassword("12345", ctx), R.string.msg_password_length_error);
		assertMistake(ValidateUtil.comparePassword("secret1", "secret2", ctx),
				R.string.msg_twice_password_different);
		// isEmail takes no Context and shows no tip; a domain without a dot fails.
		assertFalse(ValidateUtil.isEmail("tom@example"));
		assertMistake(ValidateUtil.checkAddress("", ctx), R.string.msg_address_can_not_empty);
		assertMistake(ValidateUtil.checkNewPassword("", ctx),
				R.string.msg_new_password_can_not_empty);
	}

	/**
	 * Each failing check shows its own toast, so the latest toast is the one from this call.
	 */
	private void assertMistake(boolean result, int msgId) {
		assertFalse(result);
		assertEquals(ctx.getString(msgId), Tips.text());
	}

	@Test
	public void maxLengthWatcherKeepsTheTextWithinTheLimit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText editText = new EditText(activity);
		TextView tip = new TextView(activity);
		editText.setText("ab");
		// The watcher sets the tip when it is constructed: 5 - 2 = 3 left.
		editText.addTextChangedListener(new MaxLengthWatcher(editText, tip, 5));
		assertEquals("3 characters left", tip.getText().toString());

		editText.setSelection(1);
		// Only 3 places are left, so of the five inserted characters only "xyz" is kept. The
		// cursor ends after them at 4.
		editText.getText().insert(1, "xyz12");
		assertEquals("axyzb", editText.getText().toString());
		assertEquals(4, editText.getSelectionEnd());
		assertEquals("0 characters left", tip.getText().toString());

		// A wide character counts 2, so one of two fits in the last 2 left.
		editText.setText("abc");
		// After "abc", 2 places are left. "中" counts 2 and fits; "文" is dropped.
		editText.getText().append("中文");
		assertEquals("abc中", editText.getText().toString());

		// Text already over the limit: a deletion stays and a typed character goes, the rest kept.
		EditText full = new EditText(activity);
		full.setText("abcdefg");
		// The watcher is added when the text is already 7 characters, over the limit of 5.
		full.addTextChangedListener(new MaxLengthWatcher(full, tip, 5));
		full.getText().delete(0, 1);
		full.getText().insert(3, "x");
		// The deletion leaves 6 characters and the typed "x" is removed, so the tip reads 5 - 6 =
		// -1.
		assertEquals("bcdefg", full.getText().toString());
		assertEquals("-1 characters left", tip.getText().toString());
	}
}
