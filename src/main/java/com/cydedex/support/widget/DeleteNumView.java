/*
 * Shows a count line in a text view inflated from a layout and switches the whole control between
 * an enabled and a disabled look. The enabled and disabled icon spans are built once in initViews.
 * setDeleNum reuses them to put an icon in front of a formatted delete count. setSelectNum instead
 * writes a formatted "next" count with no icon. Whichever of the two is called last decides the
 * text, the colour and the enabled state, and the view starts in the zero-count delete state.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;

import app.util2.AppUtils;

/**
 * 事件删除数字显示控件
 */
public class DeleteNumView extends FrameLayout {

    private TextView mNumTextView;
    private ImageSpan mImageSpanEnable;
    private ImageSpan mImageSpanDisable;
    private Drawable mDisable;
    private Drawable mEnable;

    public DeleteNumView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DeleteNumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The layout is inflated with no parent, so its root gets default parameters from addView;
        // that root must be a LinearLayout or the cast throws.
        View view = LayoutInflater.from(context).inflate(AppResources.layout.layout_events_delitem, null);
        addView((LinearLayout) view);
        mNumTextView = findViewById(AppResources.id.tv_delete_item_num);
        // init images;
        mDisable = AppUtils.getResources().getDrawable(AppResources.drawable.event_deletbuttonicon_disable);
        // Bounds have to be set before the drawable is wrapped, because ImageSpan sizes and draws
        // the image from the drawable's bounds, and a drawable without bounds draws nothing.
        mDisable.setBounds(0,0,mDisable.getIntrinsicWidth(),mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable,ImageSpan.ALIGN_BASELINE);
        mEnable = AppUtils.getResources().getDrawable(AppResources.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable,ImageSpan.ALIGN_BASELINE);
        // Puts the view in its disabled, zero-count state from the start.
        setDeleNum(0);
    }

    /**
     * Rebuilds the text on every call: a four-character placeholder drawn as an icon, then two
     * spaces, then the formatted count. For example, 3 gives the enabled icon, accent colour and
     * an enabled view, while -2 is shown exactly like 0.
     */
    public void setDeleNum(int num){
        if (num<= 0){
            SpannableString spanString = new SpannableString("icon");
            // The span covers characters 0 to 4, the whole placeholder, so none of its letters are
            // shown; only the icon is.
            spanString.setSpan(mImageSpanDisable,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spanString);
            mNumTextView.append("  "+AppUtils.getFormattedString(AppResources.string.txt_events_delete_text,0));
            mNumTextView.setTextColor(AppUtils.getColor(AppResources.color.text_color_gray));
            // This changes the enabled state of this frame layout itself, not of the text view.
            setEnabled(false);
        } else {
            SpannableString spanString = new SpannableString("icon");
            spanString.setSpan(mImageSpanEnable,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spanString);
            mNumTextView.append("  "+AppUtils.getFormattedString(AppResources.string.txt_events_delete_text,num));
            mNumTextView.setTextColor(AppUtils.getColor(AppResources.color.color_accent));
            setEnabled(true);
            mNumTextView.invalidate();
        }
    }

    /**
     * Replaces the whole text, so any icon set by setDeleNum is dropped. A count of zero or less
     * shows 0 in grey and disables the view.
     */
    public void setSelectNum(int selectNum){
        if (selectNum <= 0){
            mNumTextView.setText(AppUtils.getFormattedString(AppResources.string.txt_events_next_text,0));
            mNumTextView.setTextColor(AppUtils.getColor(AppResources.color.text_color_gray));
            setEnabled(false);
        } else {
            mNumTextView.setText(AppUtils.getFormattedString(AppResources.string.txt_events_next_text,selectNum));
            mNumTextView.setTextColor(AppUtils.getColor(AppResources.color.color_accent));
            setEnabled(true);
            mNumTextView.invalidate();
        }

    }
}
