/*
 * A custom view that collects a fixed-length numeric code from key events and draws one slot per
 * digit. init reads the XML attributes for the slot count, sizes, colors and font. onMeasure
 * settles the size, and calculateLayout derives each slot's box, text center and text bounds from
 * it. onDraw paints the slots and then the typed digits. Digits reach onKeyDown through the input
 * connection and are kept in inputText. When every slot is filled, the listener gets the code,
 * focus is cleared and the soft keyboard is hidden.
 */
package com.cydedex.ui.smartz.vertify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cydedex.R;

public class CodeView extends View {
    /**
     * Slot count. init rejects values below 2 that come from XML, and it sizes inputText and the
     * three per-slot arrays once from this value.
     */
    private int textCount = 4;
    private int textColor = Color.BLACK;
    /**
     * When attributes are present, this default is treated as sp and converted to pixels. A view
     * built without attributes uses the raw 36 as a pixel size.
     */
    private float textSize = 36;
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * Gap between neighbouring slots, in pixels once init has converted the dp default.
     */
    private float dividerWidth = 6;
    private int wrapperColor = Color.BLACK;
    /**
     * Outline color of the slot that takes the next digit, used only while the view has focus.
     */
    private int nextWrapperColor = Color.BLACK;//默认
    /**
     * Applied to wrapperPaint in setupPaints, but BoxRenderer.drawBox sets its own stroke width on
     * each box.
     */
    private float wrapperStrokeWidth = 1;
    /**
     * While true, filling the last slot notifies the listener, drops focus and hides the keyboard.
     */
    private boolean autoSubmit = true;
    private OnAllFilledListener listener;
    /**
     * Typed digits in order. Its length is the index of the next slot and never goes beyond
     * textCount.
     */
    private StringBuilder inputText;
    /**
     * Filled by calculateLayout, so the entries are null until the first onMeasure.
     */
    private PointF[] textCenters;
    private RectF[] boxRects;
    private RectF[] textBounds;
    private Paint textPaint;
    private Paint wrapperPaint;
    private BoxRenderer boxRenderer;
    // Screen dimensions
    private int screenWidth;
    private int screenHeight;
    /**
     * Final size from onMeasure, which calculateLayout splits into slots.
     */
    private int measuredWidth;
    private int measuredHeight;

    public CodeView(Context context) {
        super(context);
        init(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public interface OnAllFilledListener {
        void onAllFilled(final String str);
    }

    /**
     * Default slot drawing. isHighlighted returning false makes onDraw draw every box, filled or
     * not.
     */
    public static class BoxRenderer {
        public boolean isHighlighted() {
            return false;
        }

        /**
         * For an 80 px tall box the radius is 80/2 - 2 = 38. The stroke width is set to 38 and the
         * circle radius to 19, so the stroke covers 0 to 38 from the center and paints a solid
         * disc.
         */
        public void drawBox(Canvas canvas, Paint paint, RectF rectF, RectF textBounds) {
            float radius = Math.min(rectF.width(), rectF.height()) / 2 - 2;
            paint.setStrokeWidth(radius);
            canvas.drawCircle(rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2, radius / 2, paint);
        }
    }

    /**
     * Splits measuredWidth into textCount equal boxes with dividerWidth gaps. Example: width 300,
     * 4 slots and divider 6 give (300 - 18) / 4 = 70.5, so slot 1 spans 76.5 to 147 and its text
     * is centered at 111.75.
     */
    private void calculateLayout() {
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // The width of "8" serves as the character width for every slot's text bounds.
        float charWidth = textPaint.measureText("8");
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // This baseline centers the glyph box from font top to bottom: half the height plus half
        // the text height, less the descent. measuredHeight / 2 is integer division.
        float textBaseline = measuredHeight / 2 + textHeight / 2.0f - fontMetrics.bottom;
        float boxWidth = (measuredWidth - (textCount - 1) * dividerWidth) / textCount;

        for (int i = 0; i < textCount; i++) {
            // 初始化文本中心点坐标
            textCenters[i] = new PointF(i * boxWidth + i * dividerWidth + boxWidth / 2, textBaseline);
            // 初始化每个文本框的矩形区域
            boxRects[i] = new RectF(i * boxWidth + i * dividerWidth, 0, (i + 1) * boxWidth + i * dividerWidth,
                    measuredHeight);
            // fontMetrics.top is negative, so the bounds run from above the baseline down to the
            // bottom of the font.
            textBounds[i] = new RectF(textCenters[i].x - charWidth / 2, textCenters[i].y + fontMetrics.top,
                    textCenters[i].x + charWidth / 2, textCenters[i].y + fontMetrics.bottom);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CodeView);
            textCount = ta.getInt(R.styleable.CodeView_TextCount, textCount);
            // Checked before anything is allocated, so a TextCount of 0 or 1 makes inflation fail
            // with IllegalArgumentException.
            if (textCount < 2) {
                throw new IllegalArgumentException("The Text Length should more than 1");
            }
            textColor = ta.getColor(R.styleable.CodeView_TextColor, textColor);
            textSize = ta.getDimension(R.styleable.CodeView_TextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    textSize, context.getResources().getDisplayMetrics()));
            dividerWidth = ta.getDimension(R.styleable.CodeView_DividerWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dividerWidth, context.getResources().getDisplayMetrics()));
            boxRenderer = new BoxRenderer();
            wrapperStrokeWidth = ta.getDimension(R.styleable.CodeView_WrapperStrokeWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    wrapperStrokeWidth, context.getResources().getDisplayMetrics()));
            wrapperColor = ta.getColor(R.styleable.CodeView_WrapperColor, wrapperColor);
            nextWrapperColor = ta.getColor(R.styleable.CodeView_NextWrapperColor, nextWrapperColor);
            String font = ta.getString(R.styleable.CodeView_TextFont);
            if (!TextUtils.isEmpty(font)) {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            }
            // Returns the TypedArray to its pool, so it can't be read after this point.
            ta.recycle();
        }
        // Views created in code skip the attribute block and need the renderer made here.
        if (boxRenderer == null) {
            boxRenderer = new BoxRenderer();
        }
        inputText = new StringBuilder(textCount);
        textCenters = new PointF[textCount];
        boxRects = new RectF[textCount];
        textBounds = new RectF[textCount];
        setupPaints();
        setFocusableInTouchMode(true);
        // The screen size feeds the wrap_content defaults in onMeasure and stays 0 if no
        // WindowManager is returned.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }
    }

    /**
     * Creates each paint once and reapplies the current field values on every call, including each
     * onDraw.
     */
    private void setupPaints() {
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (wrapperPaint == null) {
            wrapperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        wrapperPaint.setStyle(Paint.Style.STROKE);
        wrapperPaint.setColor(wrapperColor);
        wrapperPaint.setStrokeWidth(wrapperStrokeWidth);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With false the connection is not a full editor, so the IME's committed text arrives as
        // key events. Deletion is turned into a DEL down/up pair, so onKeyDown handles backspace
        // too.
        InputConnection connection = new BaseInputConnection(this, false) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        };
        outAttrs.actionLabel = null;
        // The phone keyboard offers digits, but onKeyDown still accepts only KEYCODE_0 to
        // KEYCODE_9.
        outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        return connection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setupPaints();
        int currentTextSize = inputText.length();
        // 绘制文字边框
        for (int i = 0; i < textCount; i++) {
            final int nextPosition = currentTextSize;
            // Only the slot at index inputText.length() gets nextWrapperColor. Once all slots are
            // full that index lies past the last slot, so none is highlighted.
            wrapperPaint.setColor(hasFocus() && i == nextPosition ? nextWrapperColor : wrapperColor);
            if (!boxRenderer.isHighlighted() || i >= currentTextSize) {
                boxRenderer.drawBox(canvas, wrapperPaint, boxRects[i], textBounds[i]);
            }
        }

        // 绘制文字
        for (int i = 0; i < textCount; i++) {
            // Digits are painted white, overriding the textColor that setupPaints just applied.
            textPaint.setColor(Color.WHITE);
            if (i < currentTextSize) {
                // Draws only character i of inputText, at that slot's center and baseline.
                canvas.drawText(inputText.toString(), i, i + 1, textCenters[i].x, textCenters[i].y, textPaint);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            // Backspace on an empty code does nothing.
            if (inputText.length() > 0) {
                inputText.deleteCharAt(inputText.length() - 1);
                invalidate();
            }
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                && inputText.length() < textCount) {
            // getDisplayLabel gives the digit character printed on the pressed key.
            inputText.append(event.getDisplayLabel());
            invalidate();
        }
        // Runs after any key while the code is full. With 4 slots, the fourth digit brings the
        // length to 4, the listener receives the code, and the keyboard is hidden.
        if (inputText.length() >= textCount && autoSubmit) {
            if (listener != null) {
                listener.onAllFilled(inputText.toString());
            }
            clearFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // 如果控件的layout_wight和layout_height属性为wrap_content,则给定默认的长度和宽度
        if (wMode == MeasureSpec.AT_MOST) {
            measuredWidth = screenWidth * 2 / 3;
        }
        if (hMode == MeasureSpec.AT_MOST) {
            // A 1920 px tall screen gives a height of 384.
            measuredHeight = screenHeight / 5;
        }
        // The slot geometry must be computed from the final size, since onDraw reads the arrays
        // filled here.
        calculateLayout();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This works because init made the view focusable in touch mode.
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
                }
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Replaces any earlier listener. Passing null stops notification when the code is complete.
     */
    public void setOnAllFilledListener(OnAllFilledListener listener) {
        this.listener = listener;
    }
}
