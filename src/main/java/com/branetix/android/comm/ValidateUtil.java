/*
 * Validates form input, and each check except isEmail shows a warning tip through T naming the
 * first rule that failed before returning false. Checks run in order with emptiness first, so a
 * call shows at most one tip.
 */
package com.branetix.android.comm;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtil {
	/**
	 * 功能描述：判断输入的格式是否为手机号码
	 * 
	 * @param str
	 * @return boolean
	 */
	public static boolean isTelNum(String str, Context ctx) {
		if (TextUtils.isEmpty(str)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_phone_num_can_not_empty);
			return false;
		}
		// matches() must cover the whole string, so each alternative demands 11 digits: 13 then
		// any digit, 15 then one of 0,1,2,5,6,8,9, or 18 then any digit but 4, followed by eight
		// digits; e.g. 13812345678 passes and 14812345678 fails.
		String regExp = "^13[0-9]{1}[0-9]{8}$|15[0125689]{1}[0-9]{8}$|18[0-35-9]{1}[0-9]{8}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		if (!m.matches()) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_phone_num_error);
			return false;
		}
		return true;
	}

	/**
	 * 判断输入的昵称
	 * 
	 * @param nickName
	 * @param ctx
	 * @return
	 */
	public static boolean checkNickName(String nickName, Context ctx) {
		if (TextUtils.isEmpty(nickName)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_nickname_can_not_empty);
			return false;
		} else if (nickName.startsWith(" ")) {
			T.showTips(ctx,
					R.drawable.tips_warning,
					R.string.msg_nickname_can_not_start_width_space);
			return false;
		} else if ((StringUtil.getWordCount(nickName) < 1 || StringUtil
				.getWordCount(nickName) > 14)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_nickname_length_error);
			return false;
		}
		return true;
	}

	/**
	 * 判断输入密码
	 * 
	 * @param password
	 * @param ctx
	 * @return
	 */
	public static boolean checkPassword(String password, Context ctx) {
		if (TextUtils.isEmpty(password)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_password_can_not_empty);
			return false;
		} else if (password.length() < 6 || password.length() > 15) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_password_length_error);
			return false;
		}
		return true;
	}

	/**
	 * 比较两次输入的密码
	 * 
	 * @param password
	 * @param rePassword
	 * @param ctx
	 * @return
	 */
	public static boolean comparePassword(String password, String rePassword,
			Context ctx) {
		if (TextUtils.isEmpty(password)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_password_can_not_empty);
			return false;
		} else if (!password.equals(rePassword)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_twice_password_different);
			return false;
		}
		return true;
	}

	/**
	 * 判断电子邮件
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		// Returns true or false without showing any tip, unlike the other checks.
		String regExp = "^[a-zA-Z0-9]*([-_.][a-zA-Z0-9]+)*@[-_]?[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * 判断地址
	 * 
	 * @param address
	 * @param ctx
	 * @return
	 */
	public static boolean checkAddress(String address, Context ctx) {
		if (TextUtils.isEmpty(address)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_address_can_not_empty);
			return false;
		} else if (address.length() < 2 || address.length() > 30) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_address_length_error);
			return false;
		}
		return true;
	}

	/**
	 * 输入新密码
	 * 
	 * @param password
	 * @param ctx
	 * @return
	 */
	public static boolean checkNewPassword(String password, Context ctx) {
		if (TextUtils.isEmpty(password)) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_new_password_can_not_empty);
			return false;
		} else if (password.length() < 6 || password.length() > 15) {
			T.showTips(ctx, R.drawable.tips_warning,
					R.string.msg_new_password_length_error);
			return false;
		}
		return true;
	}
}
