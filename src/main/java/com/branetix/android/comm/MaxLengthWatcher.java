package com.branetix.android.comm;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

/**
 *
 * 按字数限制输入长度并显示剩余字数
 */
public class MaxLengthWatcher implements TextWatcher {

	private int maxLen = 0;
	private EditText editText = null;
    private TextView tipTextView=null;
    // Set while this watcher puts back the text it has cut.
    private boolean cutting = false;
	public MaxLengthWatcher(EditText editText, TextView tipTextView,int maxLen) {
		this.maxLen = maxLen;
		this.editText = editText;
        this.tipTextView=tipTextView;
        if(tipTextView!=null) {
            // Shows the remaining count for any text already in the field.
            tipTextView.setText(String.format(tipTextView.getContext().getString(R.string.last_word_count), (maxLen - StringUtil.getWordCount(editText.getText().toString()))));
        }
	}

	public void afterTextChanged(Editable s) {
	}

	/**
	 *
	 * @param s
	 *            :变化前的字符串
	 * @param start
	 *            :变化的起始点
	 * @param count
	 *            :将被替换的字符数
	 * @param after
	 *            :替换后的新字符数
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {}

	/**
	 *
	 * @param s
	 *            : 变化后的字符串
	 * @param start
	 *            ：变化的起始点
	 * @param before
	 *            :起始点开始被替换的字符数
	 * @param count
	 *            ：新增的字符数
	 *
	 *            删除字符时 before>0 && count=0
	 */

	public void onTextChanged(CharSequence s, int start, int before, int count) {



        Log.i("test1","ing:s,"+s+",start,"+start+",before,"+before+",count,"+count);
		Editable editable = editText.getText();
        L.d("debug:"+s.toString());
		int len = StringUtil.getWordCount(editable.toString());

        int selEndIndex = 0;

        String str = s.toString();
        // str2 is the text after the inserted span. It stays fixed while inserted characters are
        // trimmed from the end of the insertion.
        String str2 = str.substring(start + count, str.length());
        L.d("str2:"+str2);
        selEndIndex = Selection.getSelectionEnd(editable);
        // After an insertion the cursor sits at start+count, so this gives the insertion start.
        selEndIndex = selEndIndex - count;
        if (!cutting && StringUtil.getWordCount(str) > maxLen) {

            // 逐个去掉新输入的字符，直到不超过上限
            while (StringUtil.getWordCount(str) > maxLen) {
                // Only inserted characters are cut: with none left (the text was over the limit
                // already, or the limit is negative) the loop stops instead of cutting the prefix.
                if (count > 0) {
                    // count is decremented first, so each pass keeps one fewer inserted character
                    // between the prefix and str2.
                    str = str.substring(0, start + --count) + str2;
                } else {
                    break;
                }
            }
            // The cursor moves to the end of the kept insertion. For example, inserting 5 chars at
            // 2 with room for 3 leaves it at 5.
            selEndIndex += count;
            // setText calls onTextChanged again. With cutting set, the nested call only refreshes
            // the tip, so text still over the limit is not cut again.
            cutting = true;
            editText.setText(str);
            cutting = false;
            editable = editText.getText();
            len = editable.length();
            // Clamped so setSelection never gets an index outside the new text.
            if (selEndIndex > len || selEndIndex < 0) {
                selEndIndex = len;
            }
            Selection.setSelection(editable, selEndIndex);// 设置光标位置
        }
		if(tipTextView!=null) {
            tipTextView.setText(String.format(tipTextView.getContext().getString(R.string.last_word_count), (maxLen - StringUtil.getWordCount(str))));
        }
	}
}
