/*
 * Formats a phone number in an input field, inserting a separator between digit groups as the user
 * types and removing a trailing separator on deletion. setPattern turns group sizes into separator
 * positions (intervals) and a maximum length. A MyTextWatcher on the inner EditText compares each
 * new length with those positions and edits the text while detached, so its own edits do not
 * re-enter it. An optional fixed prefix sets minLength, is restored when the text gets shorter
 * than it, and is stripped by getContent and getNonSeparatorText.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.support.util.Logger;

import app.util2.CommonUtils;

/**
 * <li />增加hasNoSeparator属性，false时表示有分隔，true时表示输入的值中没有分隔符
 * <li />增加{@link #setHasNoSeparator}和{@link #hasNoSeparator}设置和获取hasNoSeparator属性值
 * <li />增加{@link #getNonSeparatorText}用于返回不含分隔符的文本信息
 */
public class PhoneNumEditText extends InputEditTextView {
	
	private static final int[] DEFAULT_PATTERN = {3, 3, 4, 4, 4, 4, 4};
	private static final String SPACE = " ";

	private EditText mEditText;
	private String preStr;
	
	private String separator;		// 分割字符串，手机号中间以此字符分割
	private int[] pattern;			// 分割规则
	/**
	 * Index of each separator in the formatted text; inserts holds the positions setText uses on
	 * unformatted input.
	 */
	private int[] intervals;
	private int[] inserts;
	private int maxLength;				// 允许输入的最大字符数
	
	private int preLength;
	private int currLength;
	/**
	 * Lowest allowed text length; setPreString sets it to the prefix length.
	 */
	private int minLength = 3;
	
	private OnTextChangeListener mTextChangeListener;
	private TextWatcher mTextWatcher;
	private boolean hasNoSeparator;  // 输入的文本没有separator

	public interface OnTextChangeListener {
		public void beforeTextChanged(CharSequence s, int start, int count, int after);
		public void onTextChanged(CharSequence s, int start, int before, int count);
		public void afterTextChanged(Editable s);
	}

	public PhoneNumEditText(Context context) {
		this(context, null);
	}

	public PhoneNumEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhoneNumEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mEditText = getEditText();
		// Keeps a separator already assigned during super construction; otherwise a single space
		// is used.
		if (separator == null) {
			separator = SPACE;
		}
		init();
	}
	
	private void init() {
		// Only an input type equal to TYPE_CLASS_NUMBER switches to the phone class; other types
		// stay as they are.
		if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER)
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		setPattern(DEFAULT_PATTERN);		// 设置默认pattern
		mTextWatcher = new MyTextWatcher();
		mEditText.addTextChangedListener(mTextWatcher);
	}
	
	/** 格式化区域码，并设置的EditText当中 */
	public void formatAndSetNum(String mAreaCode, String mPhoneNum){
		// The first group becomes "+" plus the area code, so "86" gives 3. Then "+8613812345678"
		// gets spaces at 3, 7 and 12 and becomes "+86 138 1234 5678"; position 17 is skipped
		// because the length is only 14.
		int[] patternNum = {3, 3, 4, 4, 4, 4, 4};
		StringBuilder areaCode = new StringBuilder("+");
		areaCode.append(mAreaCode);
		patternNum[0] = areaCode.toString().length();
		setPattern(patternNum);		// 设置格式
		areaCode.append(mPhoneNum);
		StringBuilder formatNum = new StringBuilder(areaCode);
		for (int i = 0; i < intervals.length; i++) {			// 将手机号码格式化
			if (areaCode.length() > intervals[i]) {
				formatNum.insert(intervals[i], SPACE);
			}
		}
		mEditText.setText(formatNum.toString());
	}
	
	/**
	 * 获取除preStr以外的EditText中的内容<br />
	 * 需要在{@link #preStr}调用 setPreString 后才能生效
	 */
	@Override
	public String getContent() {
		String content = mEditText.getText().toString();
		// Removes the prefix and surrounding whitespace; no prefix, or text no longer than the
		// prefix, gives "".
		if (!TextUtils.isEmpty(preStr) && content.length() > preStr.length()) {
			content = content.substring(preStr.length(), content.length());
			return content.trim();
		} else if (!TextUtils.isEmpty(preStr) && content.length() < preStr.length()) {
			content = "";
		} else {
			content = "";
		}
		return content;
	}
	
	/**
	 * 返回不含分隔符的文本信息
	 * @return
     */
	public String getNonSeparatorText(){
		// Removes every separator (replaceAll reads it as a regular expression), then drops
		// minLength - 1 characters: with prefix "+86 ", "+86 138 1234" gives "1381234".
		return mEditText.getText().toString()
				.replaceAll(separator, "")
				.substring(minLength - 1);
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			// Length before the edit, which onTextChanged uses to tell typing from deleting.
			preLength = s.length();
			if (mTextChangeListener != null)
				mTextChangeListener.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			currLength = s.length();

			if (hasNoSeparator){
				maxLength = currLength;
			}

			// Trimming the last character re-enters the watcher with the shorter text.
			if (currLength > maxLength) {		// 超过最大长度则不允许输入
				mEditText.getText().delete(currLength - 1, currLength);
				return;
			}
			
			// An edit that cuts into the prefix restores just the prefix, with the cursor at the
			// end.
			if (currLength < minLength && preStr != null) {
				mEditText.setText(preStr);
				mEditText.setSelection(mEditText.getText().length());
				return;
			}
			
			for (int i = 0; i < pattern.length; i++) {
				if (currLength == intervals[i]) {					// 判断是否需要插入或者删除分割符
					// Reaching a boundary by typing appends a separator, so "123" becomes "123 ".
					// The watcher is detached first so the insert does not re-trigger it, and a
					// fresh one is attached below.
					if (currLength > preLength) {						// 插入分割符
						if (currLength < maxLength) {
							if (mTextWatcher != null)
								mEditText.removeTextChangedListener(mTextWatcher);
							mTextWatcher = null;
							getText().insert(currLength, separator);
						}
					} else if (preLength <= maxLength) {
						if (mTextWatcher != null)
							mEditText.removeTextChangedListener(mTextWatcher);
						mTextWatcher = null;
					}
					if (mTextWatcher == null) {
						mTextWatcher = new MyTextWatcher();
						mEditText.addTextChangedListener(mTextWatcher);
					}
					break;
				}
				
				// Backspace on "123 456 7" leaves "123 456 " (length 8, intervals[1] = 7), so
				// index 7 is removed, giving "123 456". The separator after the first group is
				// excluded from this check and kept.
				if (currLength - 1 == intervals[i] && currLength - 1 != intervals[0]){
					if (currLength < preLength) {
						if (mTextWatcher != null)
							mEditText.removeTextChangedListener(mTextWatcher);
						mTextWatcher = null;
						mEditText.getText().delete(currLength - 1, currLength);
					}
					if (mTextWatcher == null) {
						mTextWatcher = new MyTextWatcher();
						mEditText.addTextChangedListener(mTextWatcher);
					}
					break;
				}
			}
			if (mTextChangeListener != null)
				mTextChangeListener.onTextChanged(s, start, before, count);
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mTextChangeListener != null) {
				mTextChangeListener.afterTextChanged(s);
			}
		}
	}
	
	/**
	 * pattern：解析规则。即分割数字，例如，{3, 4}则表示数字会被分割为前3位（从{@link #preStr}后面开始计算），和后4位
	 * @param pattern
	 */
	public void setPattern(int[] pattern) {
		// With {3,3,4,4,4,4,4}, running sums 3, 6, 10 and so on, plus one character per earlier
		// separator, give intervals 3, 7, 12, 17, 22, 27, 32. inserts are each interval plus 1,
		// with the first lowered back to 3; maxLength is 32.
		if (pattern == null) {
			throw new IllegalArgumentException("pattern can't be null !");
		}
		int length = 0;
		this.pattern = pattern;
		intervals = new int[pattern.length];
		inserts = new int[pattern.length];
		for (int i = 0; i < pattern.length; i++) {
			length += pattern[i];
			intervals[i] = length + i;
			inserts[i] = intervals[i] + 1;
		}
		inserts[0]--;
		
		maxLength = intervals[intervals.length - 1];
	}

	public void setOnTextChangeListener(OnTextChangeListener mTextChangeListener) {
		this.mTextChangeListener = mTextChangeListener;
	}
	
	/** 设置固定的前缀，留空 */
	@Override
	public void setPreString(String preStr) {
		minLength = preStr.length();
		// Works on a copy of the current pattern array. preStr must not be null.
		pattern = pattern.clone();
		// The first group becomes the prefix length minus one, so "+86 " (length 4) gives 3 and
		// places the first separator on the prefix's space.
		pattern[0] = minLength - 1;
		setPattern(pattern);

		// Runs before preStr is replaced, so the old prefix is stripped and the rest is kept after
		// the new one.
		String content = getContent();

		this.preStr = preStr;
		content = this.preStr + content;
		mEditText.setText(content);
		mEditText.setSelection(mEditText.getText().length());
	}

	/**
	 * 设置文本。格式化文本，加入分隔符
	 * @param s
     */
	@Override
	public void setText(String s) {
		// Null or empty input is ignored. Each insert lands at a fixed index in the growing
		// builder, tested against the original length: "12345678901" becomes "123 4567 8901".
		if (!CommonUtils.isNullOrEmpty(s)) {
			StringBuilder formatNum = new StringBuilder(s);
			for (int i = 0; i < inserts.length; i++) {			// 将手机号码格式化
				if (s.length() > inserts[i]) {
					formatNum.insert(inserts[i], separator);
				}
			}
			Logger.logDebugTagged("settext", formatNum.toString());
			mEditText.setText(formatNum.toString());
			mEditText.setSelection(mEditText.getText().length());
		}
	}

	public void setHasNoSeparator(boolean hasNoSeparator) {
		this.hasNoSeparator = hasNoSeparator;
		// Passing false later leaves the separator as "" until setSeparator is called.
		if (hasNoSeparator){
			separator = "";
		}
	}

	/**
	 * 判断是否被设置成没有Separator模式
	 * @return 如果没有分隔符返回true，否则返回false
     */
	public boolean hasNoSeparator() {
		return hasNoSeparator;
	}

	/** 设置分割符 */
	public void setSeparator(String separator) {
		if (separator == null) {
			throw new IllegalArgumentException("separator can't be null !");
		}
		// The intervals in setPattern count one character per separator.
		this.separator = separator;
	}
}
