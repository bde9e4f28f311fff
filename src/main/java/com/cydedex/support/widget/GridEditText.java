/*
 * An EditText shown as five boxed cells. The real text color is transparent, so the built-in text
 * is hidden, and onDraw paints white boxes with gray borders and draws each entered character
 * centered in its own cell. onTextChanged records the length, redraws, and tells the listener
 * whether exactly five characters are present.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.AppResources;

public class GridEditText extends EditText {

    /**
     * Gap between cells in pixels when the attribute is missing. When attrs is null, mSpace stays
     * 0 instead.
     */
    private final int TEXT_SPACING = 5;

    /**
     * Raw pixels, not scaled for screen density.
     */
    private final int TEXT_SIZE = 56;

    private final int TEXT_LENGTH = 5;

    private Context mContext;

    private Paint mRectPaint;

    private Paint mTextPaint;

    private Rect mRect;

    private int mSpace;

    private int mInputLength;

    private int mWidth;

    private int mHeight;

    private OnInputFinishListener mOnInputFinishListener;

    public GridEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray mTypedArray = context.obtainStyledAttributes(attrs, AppResources.styleable.GridEditText);
            mSpace = mTypedArray.getDimensionPixelOffset(AppResources.styleable.GridEditText_space, TEXT_SPACING);
            mTypedArray.recycle();
        }
        setTextColor(Color.TRANSPARENT);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setAntiAlias(true);
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.LTGRAY);
        mRectPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = getWidth();
        mHeight = getHeight();
        Paint rectBgPaint = new Paint();
        rectBgPaint.setColor(Color.WHITE);
        // Equal cell width after the gaps, minus 1 for the border. With a width of 500 and a gap
        // of 5, cells are (500 − 20)/5 − 1 = 95 wide and each starts 100·i + 1 px from the left.
        int rectWidth = ((mWidth - mSpace * (TEXT_LENGTH - 1)) / TEXT_LENGTH) - 1;
        for (int i = 0; i < TEXT_LENGTH; i++) {
            mRect = new Rect(1 + (rectWidth + mSpace) * i, 1, 1 + (rectWidth + mSpace) * i + rectWidth, mHeight - 1);
            //绘制输入框内背景
            canvas.drawRect(mRect, rectBgPaint);
            //绘制输入框边框
            canvas.drawRect(mRect, mRectPaint);
        }
        //mInputLength 指输入字符串的长度
        String text = getText().toString();
        // Uses the length stored by onTextChanged, so each character goes into the cell with the
        // same index.
        for (int i = 0; i < mInputLength; i++) {
            String textNum = text.substring(i, i + 1);
            float textOrigin = mTextPaint.measureText(textNum);
            // x is the cell's start plus half its width, minus half the glyph width. y adds a
            // fixed 28 px below the middle, roughly half of TEXT_SIZE, to drop the baseline.
            canvas.drawText(textNum, (int) ((((rectWidth + mSpace) * i) + rectWidth / 2) - textOrigin / 2), mHeight / 2 + 28, mTextPaint);
        }
        // Keeps the cursor at the end on every draw, so input always appends to the last cell.
        setSelection(text.length());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mInputLength = text.toString().length();
        invalidate();
        if (mOnInputFinishListener != null)
            if (mInputLength == 5) {
                mOnInputFinishListener.onInputFinish(true, text.toString());
            } else {
                mOnInputFinishListener.onInputFinish(false, text.toString());
            }
    }

    public void setOnInputFinishListener(OnInputFinishListener listener) {
        mOnInputFinishListener = listener;
    }

    public interface OnInputFinishListener {
        void onInputFinish(boolean isFinish, String content);
    }
}
