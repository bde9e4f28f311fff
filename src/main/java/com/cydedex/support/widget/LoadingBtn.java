/*
 * Composite button that shows either a text label or, in its place, an indeterminate progress bar.
 * The constructor inflates loading_btn and applies styled attributes. Clicks, background, enabled
 * and selected state are forwarded to the inner text view, and clicks come back to the client
 * listener with this LoadingBtn as the source view. startLoading and stopLoading swap which child
 * is visible, and isLoading reads that back from the progress bar.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;

public class LoadingBtn extends LinearLayout
{
    private ProgressBar mLoadingBar;

    private TextView mButtonTxt;

    private Drawable  mBgDrawable;
    /**
     * Holds the client listener; the inner text view is given onClickListener instead, which
     * forwards to this one.
     */
    protected OnClickListener mOnClickListener = null;
    final OnClickListener onClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if (null != mOnClickListener)
            {
                mOnClickListener.onClick(LoadingBtn.this);
            }

        }
    };

    @Override
    public boolean hasOnClickListeners()
    {
        // Reports the stored client listener, because no click listener is ever set on this layout
        // itself.
        return mOnClickListener != null;
    }

    public boolean isLoading()
    {
        return mLoadingBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setBackground(Drawable background)
    {
        // The View constructor applies an android:background attribute through setBackground
        // before mButtonTxt is assigned, hence the null check; a background goes on the text view
        // rather than on this layout.
        if (background != null && mButtonTxt != null)
        {
            mButtonTxt.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setClickable(boolean clickable)
    {
        mButtonTxt.setClickable(clickable);
    }

    @Override
    public void setEnabled(boolean eable)
    {
        if (mButtonTxt != null)
        {
            mButtonTxt.setEnabled(eable);
        }
        super.setEnabled(eable);
    }

    public LoadingBtn(Context context)
    {
        this(context, null);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        this.mOnClickListener = onClickListener;
        if (mButtonTxt != null)
        {
            mButtonTxt.setOnClickListener(this.onClickListener);
        }
    }

    /**
     * 设置loading图
     *
     * @param image
     */
    public void setPbarDrawable(Drawable image)
    {
        mLoadingBar.setIndeterminateDrawable(image);
    }

    public void setPbarResource(int resId)
    {
        Drawable image = getResources().getDrawable(resId);
        setPbarDrawable(image);
    }

    @Override
    public void setSelected(boolean selecte)
    {
        if (mButtonTxt != null)
        {
            mButtonTxt.setSelected(selecte);
        }
        super.setSelected(selecte);
    }

    public void setText(int res)
    {
        mButtonTxt.setText(res);
    }

    public void setTextColor(ColorStateList color)
    {
        mButtonTxt.setTextColor(color);
    }

    public void startLoading()
    {
        mButtonTxt.setVisibility(View.GONE);
        // The text view is GONE while loading, so it receives no touches and the client listener
        // is not called until stopLoading.
        mLoadingBar.setVisibility(View.VISIBLE);

    }

    /**
     * 停止loading
     */
    public void stopLoading()
    {
        mButtonTxt.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
    }

    public LoadingBtn(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setText(CharSequence text)
    {
        mButtonTxt.setText(text);
    }

    public void setTextColor(int color)
    {
        mButtonTxt.setTextColor(color);
    }

    public LoadingBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Inflated without a parent, so the layout root's own params are replaced by the
        // match-width, wrap-height params given to addView.
        View view = LayoutInflater.from(context).inflate(R.layout.loading_btn, null);

        mButtonTxt = view.findViewById(R.id.loading_btn_txt);
        mLoadingBar = view.findViewById(R.id.loading_btn_pbar);

        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
        Drawable image = typedArray.getDrawable(R.styleable.cydedex_loading_image);
        if (null != image)
        {
            setPbarDrawable(image);
        }
        ColorStateList textColor = typedArray.getColorStateList(R.styleable.cydedex_text_color);
        if (textColor != null)
        {
            setTextColor(textColor);
        }
        CharSequence text = typedArray.getText(R.styleable.cydedex_button_text);
        // Called even when the attribute is missing; TextView shows null text as empty.
        setText(text);
        mBgDrawable = typedArray.getDrawable(R.styleable.cydedex_button_bkg);
        // A missing button_bkg gives null, which setBackground ignores.
        setBackground(mBgDrawable);
        typedArray.recycle();
    }

}
