package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The titles of a ViewPager's pages in a row: the current page's title in the middle, its neighbours at
 * the sides, and a footer line (underline under the current title, or a triangle, or nothing).
 */
public class TitlePageIndicator extends View {

    public enum IndicatorStyle {
        None, Triangle, Underline
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private IndicatorStyle mStyle = IndicatorStyle.None;
    private int mCurrent;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        mFooterPaint.setColor(Color.WHITE);
        mFooterPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void setFooterIndicatorStyle(IndicatorStyle style) {
        mStyle = style;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrent = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrent = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        float cx = getWidth() / 2f, third = getWidth() / 3f;
        float baseline = getHeight() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (int offset = -1; offset <= 1; offset++) {
            int page = mCurrent + offset;
            if (page < 0 || page >= adapter.getCount()) {
                continue;
            }
            CharSequence title = adapter.getPageTitle(page);
            mTextPaint.setColor(offset == 0 ? Color.WHITE : Color.LTGRAY);
            canvas.drawText(title == null ? "" : title.toString(), cx + offset * third, baseline, mTextPaint);
        }
        float bottom = getHeight() - mFooterPaint.getStrokeWidth();
        if (mStyle == IndicatorStyle.Underline) {
            canvas.drawLine(cx - third / 2f, bottom, cx + third / 2f, bottom, mFooterPaint);
        } else if (mStyle == IndicatorStyle.Triangle) {
            float s = getHeight() / 6f;
            canvas.drawLine(cx - s, bottom, cx, bottom - s, mFooterPaint);
            canvas.drawLine(cx, bottom - s, cx + s, bottom, mFooterPaint);
        }
    }
}
