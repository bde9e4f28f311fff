/*
 * Compound view that inflates a layout holding a colour swatch and a text label, sets both from
 * the tips_color and tips XML attributes, and lets callers change them later through the setters.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

import app.util2.ToastUtils;

public class TipsColorTextView extends LinearLayout {
    /**
     * 0xffffff has a zero alpha byte, so without the attribute the swatch is fully transparent.
     */
    private int tipsColor = 0xffffff;
    private String text;

    private View mViewColor;
    private TextView mTvText;

    public TipsColorTextView(Context context) {
        this(context, null);
    }

    public TipsColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating into this view makes the swatch and label its children, which the following
        // findViewById calls depend on.
        LayoutInflater.from(context).inflate(R.layout.item_tips_color_textview, this);

        mViewColor = findViewById(R.id.tips_color);
        mTvText = findViewById(R.id.tips_text);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TipsColorTextView);
        tipsColor = typedArray.getColor(R.styleable.TipsColorTextView_tips_color, tipsColor);
        text = typedArray.getString(R.styleable.TipsColorTextView_tips);
        typedArray.recycle();

        mViewColor.setBackgroundColor(tipsColor);
        if (text != null)
            mTvText.setText(text);
    }

    public void setTips(String tips) {
        mTvText.setText(tips);
    }

    public void setTips(int resId) {
        // Looks up the string for the resource id, then delegates to the String overload.
        setTips(ToastUtils.getStringRes(resId));
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it before painting the swatch.
     */
    public void setTipsColor(int resId) {
        tipsColor = getResources().getColor(resId);
        mViewColor.setBackgroundColor(tipsColor);
    }
}
