/*
 * Wraps a floating-hint text field with one or two trailing icons and a bottom line that is
 * swapped for a second line while the field has focus. The three-argument constructor reads styled
 * attributes into the fields. Then initView inflates the layout and finds the child views, and
 * initData applies the fields to those children and installs listeners; it must come last because
 * it uses both. An optional prefix (preStr) is kept at the start of the text: setText and
 * setPreString prepend it, getContent strips it, and the clear icon restores it. A text watcher
 * enforces maxLength and keeps icon visibility and hint color in step with the text.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cydedex.BrandConfig;
import com.cydedex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.AppUtils;

/**
 * Implements OnClickListener so both trailing icons share one handler, onClick, which tells them
 * apart by view id.
 */
public class InputEditTextView extends FrameLayout implements OnClickListener
{
    private TextInputLayout mTilWrapper;
    /**
     * Protected, so subclasses can reach the inner field directly; getEditText hands out the same
     * instance.
     */
    protected EditText      mEditText;
    private ImageView       mIvRight;
    private ImageView       mIvRightEx;
    /**
     * mBottomLine shows while the field is unfocused and mFocusedBottomLine while it is focused;
     * both stay hidden when isShowBottomLine is false.
     */
    private View            mBottomLine;
    private View            mFocusedBottomLine;
    private View            mViewRoot;

    private String          mEditHint;
    /**
     * hintColor is used while the trimmed text is empty and filledHintColor once it has content.
     */
    private int hintColor, filledHintColor;
    private boolean         isShowBottomLine    = true; // 是否显示底部线
    private boolean         isShowedPasswd = false;     // 是否显示密码
    /**
     * Compared against the two password variation constants throughout; only an exact match to
     * either turns on masking and the eye icon.
     */
    private int             inputType           = InputType.TYPE_CLASS_TEXT;
    private boolean         isShowRightImage    = true; // 是否显示删除图标
    private int             imeOptions          = 0;
    /**
     * The constructor replaces this default with the attribute value or, failing that, the
     * default_marginTop dimension, in pixels.
     */
    private int             bottomLineMarginTop = 8;
    private boolean isEditable      = true;            // 默认是可编辑的
    /**
     * isSsid and isDropDown keep the right icon visible whatever the text, and give it a triangle
     * image when the field is not editable.
     */
    private boolean isSsid          = false;
    private boolean isDropDown      = false;
    /**
     * Maximum character count enforced in afterTextChanged; 0 turns the limit off.
     */
    private int             maxLength           = 0;
    /**
     * Prefix kept at the start of the text; null or empty means no prefix.
     */
    private String          preStr;

    public InputEditTextView(Context context)
    {
        this(context, null);
    }

    /**
     * Counts matches of one character in the CJK ideograph range U+4E00 to U+9FA5. The pattern has
     * no groups, so groupCount is 0 and the inner loop adds exactly one per match; for "ab中文" the
     * result is 2.
     */
    private int getChineseCount(String str) {
        int count = 0;
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); i++) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs once, from the constructor, so later changes to isEditable, isSsid or inputType do not
     * redo the icon choice or the listener wiring done here.
     */
    private void initData()
    {
        // Password fields get the clear icon plus an eye icon; every other field hides the eye
        // icon.
        if (InputType.TYPE_TEXT_VARIATION_PASSWORD == this.inputType || this.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        {
            mIvRight.setImageResource(R.drawable.edit_clean_icon);
            mIvRightEx.setImageResource(R.drawable.eye_open);
        } else {
            // A non-editable field uses the right icon as an indicator: a triangle for SSID or
            // drop-down use, a direction arrow otherwise.
            if (!isEditable) {
                mIvRightEx.setVisibility(View.GONE);
                if (isSsid) {
                    mIvRight.setImageResource(R.drawable.ssid_triangle_show);
                } else if(isDropDown){
                    mIvRight.setImageResource(R.drawable.ssid_triangle_show);
                }else{
                    mIvRight.setImageResource(R.drawable.input_edit_right_direct);
                }
            } else {
                mIvRight.setImageResource(R.drawable.edit_clean_icon);
                mIvRightEx.setVisibility(View.GONE);
            }
        }
        mBottomLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);
        mFocusedBottomLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);
        this.mEditText.setHintTextColor(hintColor);
        mEditText.setInputType(this.inputType);
        mEditText.setImeOptions(imeOptions);
        mTilWrapper.setHint(mEditHint);
        // The casts require the bottom lines' parent in item_input_edit_view to be a LinearLayout;
        // any other parent type throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)mBottomLine.getLayoutParams();
        layoutParams.setMargins(0, bottomLineMarginTop,0,0);
        mBottomLine.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams focusedLineParams=(LinearLayout.LayoutParams)mFocusedBottomLine.getLayoutParams();
        focusedLineParams.setMargins(0, bottomLineMarginTop,0,0);
        mFocusedBottomLine.setLayoutParams(focusedLineParams);
        // Overrides the visibility set just above, so only the plain line shows until the field
        // gains focus.
        mFocusedBottomLine.setVisibility(View.GONE);
        // On focus the focused line replaces the plain one, and on focus loss they swap back, each
        // still subject to isShowBottomLine.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        mFocusedBottomLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);
                        mBottomLine.setVisibility(View.GONE);
                    }else{
                        mFocusedBottomLine.setVisibility(View.GONE);
                        mBottomLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);
                    }
                }
            }
        );

        // Applies the starting mask state from isShowedPasswd; when it is false this also replaces
        // the eye_open image chosen above with eye_close.
        if (InputType.TYPE_TEXT_VARIATION_PASSWORD == this.inputType || this.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        {
            showOrHidePasswd(isShowedPasswd);
        }

        if (BrandConfig.isImportBrand())
        {
            mTilWrapper.setHintTextAppearance(R.style.hintAppearance);
        }

        if(isEditable){     // 如果是可编辑的，才设置监听
            mIvRight.setOnClickListener(this);
            mIvRightEx.setOnClickListener(this);
        }
        // Installs the internal watcher with no client watcher; without this call, typing would
        // not enforce maxLength or update the icons and hint color.
        addTextChangedListener(null);

        if(isSsid || isDropDown){
            mIvRight.setVisibility(View.VISIBLE);
        }else{
            // 设置右边图标的显示与否
            setRightImageVisibility(mEditText.getText());
        }
    }

    /**
     * Inflates with no parent, so the layout root's own params are dropped and replaced by the
     * match-width, wrap-height params given to addView.
     */
    private void initView()
    {
        mViewRoot = LayoutInflater.from(getContext()).inflate(R.layout.item_input_edit_view, null);
        addView(mViewRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTilWrapper = mViewRoot.findViewById(R.id.text_input_layout);
        mEditText = mViewRoot.findViewById(R.id.edit_text);
        mIvRight = mViewRoot.findViewById(R.id.iv_right);
        mIvRightEx = mViewRoot.findViewById(R.id.iv_right_ex);
        mBottomLine = mViewRoot.findViewById(R.id.bottom_line);
        mFocusedBottomLine = mViewRoot.findViewById(R.id.bottom_line2);
    }

    /**
     * Switches between plain display and dot masking, sets the matching eye image and records the
     * state, so the next eye tap toggles from it.
     */
    private void showOrHidePasswd(boolean isShow)
    {
        if (isShow)
        {
            mIvRightEx.setImageResource(R.drawable.eye_open);
            mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            mIvRightEx.setImageResource(R.drawable.eye_close);
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        this.isShowedPasswd = isShow;
    }

    /**
     * Wraps the given watcher, which may be null, in an internal one that also enforces maxLength
     * and updates icons and hint color, calling the client's callbacks from inside. Each call adds
     * another internal watcher, so one added here repeats the limit and icon logic after the one
     * installed by initData.
     */
    public void addTextChangedListener(final TextWatcher watcher) {
        mEditText.addTextChangedListener(new TextWatcher() {
            // textLength is refreshed in each onTextChanged and read in the following
            // afterTextChanged; selectionEnd is only a scratch value.
            private int textLength = 0;
            int selectionEnd = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (watcher != null) {
                    watcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textLength = before + count;
                // Moves the cursor to the end of the inserted text; after the next line, textLength holds
                // the full text length.
                mEditText.setSelection(start + count);
                textLength = mEditText.length();
                if (watcher != null) {
                    watcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A maxLength of 0 means no limit. For example, with maxLength 10, text of 12
                // characters and the cursor at 12, characters 10 to 12 are deleted. With the
                // cursor before 10, the excess characters just before the cursor are removed and
                // the cursor is moved back to where they began.
                if (maxLength>0 && textLength > maxLength) {
                    selectionEnd = mEditText.getSelectionEnd();
                    if (maxLength <= selectionEnd) {
                        // With the cursor at or past the limit, everything from maxLength to the
                        // cursor is removed; setText then replaces the whole text and fires this
                        // watcher again, so the limit is checked once more.
                        s.delete(maxLength, selectionEnd);
                        mEditText.setText(s.toString());
                    } else {
                        // extra is how far the text runs over the limit; removing that many
                        // characters just before the cursor brings the length back to maxLength.
                        int extra = textLength - maxLength;
                        s.delete(selectionEnd - extra, selectionEnd);
                        mEditText.setText(s.toString());
                        mEditText.setSelection(selectionEnd - extra);
                    }
                }
                if (isSsid || isDropDown) {
                    mIvRight.setVisibility(VISIBLE);
                } else {
                    // 设置右边图标的显示与否
                    setRightImageVisibility(s);
                }

                if (watcher != null) {
                    watcher.afterTextChanged(s);
                }
                // The test trims the text, so a field holding only spaces keeps the empty-state
                // hint color.
                if (mEditText.getText().toString().trim().isEmpty()) {
                    mEditText.setHintTextColor(hintColor);
                } else {
                    mEditText.setHintTextColor(filledHintColor);
                    if (BrandConfig.isImportBrand()) {
                        InputEditTextView.this.mTilWrapper.setHintTextAppearance(R.style.hintAppearance);
                    }
                }
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return super.dispatchTouchEvent(event);
    }

    /**
     * 获取输入的内容
     * 
     * @return
     */
    public String getContent()
    {
        // Strips the prefix by length alone, without checking that the text still starts with it.
        // With preStr "+86 " and text "+86 138 ", the result is "138"; text exactly as long as the
        // prefix gives ""; shorter text, or any text when there is no prefix, is returned whole
        // and untrimmed.
        String allStr = mEditText.getText().toString();
        if (!TextUtils.isEmpty(preStr) && allStr.length() > preStr.length())
        {
            return allStr.substring(preStr.length(), allStr.length()).trim();
        }
        else if (!TextUtils.isEmpty(preStr) && allStr.length() == preStr.length())
        {
            return "";
        }
        else
        {
            return allStr;
        }
    }

    public EditText getEditText()
    {
        return mEditText;
    }

    public String getPreString()
    {
        return preStr;
    }

    public Editable getText()
    {
        return mEditText.getText();
    }

    /**
     * get text color
     * @return
     */
    public int getTextColor()
    {
        return mEditText.getCurrentTextColor();
    }

    public TextInputLayout getTextInputLayout()
    {
        return mTilWrapper;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_right)
        {
            // The clear icon resets the field to the prefix rather than to empty text, and puts
            // the cursor after it so typing continues past it.
            if (!TextUtils.isEmpty(preStr))
            {
                mEditText.setText(preStr);
                mEditText.setSelection(mEditText.getText().length());
            }
            else
            {
                mEditText.setText("");
            }
        }
        else if (id == R.id.iv_right_ex)
        {
            // The eye icon toggles masking only for password input and only while there is text;
            // afterwards the cursor is placed at the end.
            if ((InputType.TYPE_TEXT_VARIATION_PASSWORD == this.inputType || this.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                && this.mEditText.getText().length() > 0)
            {
                showOrHidePasswd(!isShowedPasswd);
                if (null != mEditText.getText())
                {
                    mEditText.setSelection(mEditText.getText().length());
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A non-editable field claims every touch, so the inner EditText and icons receive none
        // and the touches go to this view's own onTouchEvent instead.
        if (!isEditable) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    /**
     * Read on each touch by onInterceptTouchEvent, so it takes effect there at once; icon images
     * and click listeners set up in initData stay as they were.
     */
    public void setEditable(boolean able)
    {
        this.isEditable = able;
    }

    /**
     * set Error
     *
     * @param errorResId
     */
    public void setError(int errorResId)
    {
        // Resolves the string resource through AppUtils, then shows it through the String overload
        // as the TextInputLayout error.
        setError(AppUtils.getStringRes(errorResId));
    }

    /**
     * set hint
     *
     * @param resString
     */
    public void setHint(int resString)
    {
        setHint(AppUtils.getStringRes(resString));
    }

    public void setOnEditorActionListener(final TextView.OnEditorActionListener listener)
    {
        // The wrapper calls listener on every editor action without a null check, so a non-null
        // listener is required.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return listener.onEditorAction(v, actionId, event);
            }
        });
    }

    public void setPreString(String str)
    {
        // getContent runs before preStr is replaced, so it strips the old prefix and the same
        // content is then written after the new one. With old prefix "A-", text "A-42" and new
        // prefix "B-", the text becomes "B-42" with the cursor at the end.
        String account = getContent();
        this.preStr = str;
        String allStr = preStr + account;
        mEditText.setText(allStr);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * 设置右边图标的显示与否
     */
    public void setRightImageVisibility(Editable s)
    {
        // Shows the clear icon only when right images are enabled and text is present; the eye
        // icon joins it only for password input. For non-empty, non-password text the eye icon's
        // visibility is left as it was.
        if (this.isShowRightImage)
        {
            if (s.length() > 0)
            {
                mIvRight.setVisibility(VISIBLE);
                if (InputType.TYPE_TEXT_VARIATION_PASSWORD == this.inputType || this.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                {
                    mIvRightEx.setVisibility(VISIBLE);
                    return;
                }
            }
            else
            {
                mIvRight.setVisibility(GONE);
                mIvRightEx.setVisibility(GONE);
            }
        }
        else
        {
            mIvRight.setVisibility(GONE);
            mIvRightEx.setVisibility(GONE);
        }
    }

    public void setText(String str)
    {
        // A non-empty prefix is prepended, so callers pass only the part after it; the cursor then
        // goes to the end.
        if (!TextUtils.isEmpty(preStr))
        {
            str = preStr + str;
            mEditText.setText(str);
        }
        else
        {
            mEditText.setText(str);
        }
        if (null != mEditText.getText()) {
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void setTypeface(Typeface tf) {
        mEditText.setTypeface(tf);
    }

    public InputEditTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setError(String errorHint)
    {
        mTilWrapper.setError(errorHint);
    }

    public void setHint(String str)
    {
        // Keeps mEditHint in step with the hint shown by the TextInputLayout before requesting a
        // redraw.
        this.mEditHint = str;
        mTilWrapper.setHint(str);
        invalidate();
    }

    public InputEditTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Every attribute falls back to the field's current value or a resource default, and the
        // array is recycled before initView and initData, which rely on these values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputEditTextView);
        isShowBottomLine = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_show_bottom_line, isShowBottomLine);
        mEditHint = typedArray.getString(R.styleable.InputEditTextView_iet_text_hint);
        hintColor = typedArray.getColor(R.styleable.InputEditTextView_iet_hint_color, getResources().getColor(R.color.gray_c));
        filledHintColor = typedArray.getColor(R.styleable.InputEditTextView_iet_hint_color, getResources().getColor(R.color.gray_c));
        isShowedPasswd = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_show_passwd, isShowedPasswd);
        inputType = typedArray.getInteger(R.styleable.InputEditTextView_iet_input_type, inputType);
        isShowRightImage = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_show_right_image, isShowRightImage);
        imeOptions = typedArray.getInteger(R.styleable.InputEditTextView_iet_ime_option, imeOptions);
        bottomLineMarginTop = typedArray.getDimensionPixelOffset(R.styleable.InputEditTextView_iet_bottom_line_margin_top, getResources().getDimensionPixelOffset(R.dimen.default_marginTop));
        isEditable = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_editable, isEditable);
        isSsid = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_ssid, isSsid);
        isDropDown = typedArray.getBoolean(R.styleable.InputEditTextView_iet_is_drop_down, isDropDown);
        maxLength = typedArray.getInteger(R.styleable.InputEditTextView_iet_max_length, maxLength);
        typedArray.recycle();
        initView();
        initData();
    }
}
