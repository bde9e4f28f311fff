/*
 * Shows one text line for an event list while items are picked. setDeleNum puts a delete icon,
 * greyed or normal, before a formatted count. setSelectNum shows a different formatted count with
 * no icon. In both, this view is enabled only for a count above zero.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

import app.util2.AppUtils;

/*
*事件列表编辑删除时下面提示数
 */

public class DeleteNumNewView extends FrameLayout {
    private Drawable mDisable;
    private Drawable mEnable;
    private TextView mNumTextView;
    private ImageSpan mImageSpanDisable;
    private ImageSpan mImageSpanEnable;

    public DeleteNumNewView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DeleteNumNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated without a parent, so the root's XML layout params are not applied and addView
        // gives it this FrameLayout's defaults; findViewById finds the text view only after
        // addView has put it in the tree.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).
                inflate(R.layout.layout_events_delitem_new, null);
        addView(layout);
        mNumTextView = findViewById(R.id.tv_delete_item_num);
        mDisable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_disable);
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // intrinsic size first; each span is built once and reused on every update.
        mDisable.setBounds(0, 0, mDisable.getIntrinsicWidth(), mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable, ImageSpan.ALIGN_BASELINE);
        mEnable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable, ImageSpan.ALIGN_BASELINE);
        setDeleNum(0);
    }

    /*设置下面删除按钮显示的数量*/
    public void setDeleNum(int num) {
        if (num <= 0) {
            String temp = "icon";
            // The span covers all four placeholder characters, so the icon is drawn in their
            // place.
            SpannableString sString = new SpannableString(temp);
            sString.setSpan(mImageSpanDisable, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(sString);
            // Zero and negative counts both display 0.
            mNumTextView.append("  " + AppUtils.getFormattedString(R.string.txt_events_delete_text, 0));
            mNumTextView.setTextColor(AppUtils.getColor(R.color.text_color_white));
            // Disables this container, not the TextView.
            this.setEnabled(false);
        } else {
            String temp = "icon";
            SpannableString sString = new SpannableString(temp);
            sString.setSpan(mImageSpanEnable, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(sString);
            mNumTextView.append("  " + AppUtils.getFormattedString(R.string.txt_events_delete_text, num));
            mNumTextView.setTextColor(AppUtils.getColor(R.color.text_color_white));
            this.setEnabled(true);
            mNumTextView.invalidate();
        }
    }

    public void setSelectNum(int num) {
        if (num <= 0) {
            mNumTextView.setText(AppUtils.getFormattedString(R.string.txt_events_next_text, 0));
            mNumTextView.setTextColor(AppUtils.getColor(R.color.text_color_white));
            this.setEnabled(false);
        } else {
            // setText drops any icon span left by setDeleNum, so the line shows only the formatted
            // count.
            mNumTextView.setText(AppUtils.getFormattedString(R.string.txt_events_next_text, num));
            mNumTextView.setTextColor(AppUtils.getColor(R.color.text_color_white));
            this.setEnabled(true);
            mNumTextView.invalidate();
        }
    }

}
