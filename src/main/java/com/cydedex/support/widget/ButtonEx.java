/*
 * Draws a button whose text and optional icon are centred together as one row, with an optional
 * small badge dot after the text. Styled attributes read at inflation fill the margin, badge and
 * icon fields. onDraw lays out the icon, margin and text from the computed content width and
 * replaces Button's own text drawing. onMeasure sizes the view from the same content width and
 * height whenever the parent does not fix the size. setMsgNumber decides whether the dot is drawn,
 * and the badge paints are built lazily on first use.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydedex.R;

public class ButtonEx extends Button {
	/**
	 * Icon drawn to the left of the text. It is set only through setDrawableIcon, so its callback
	 * and state stay tied to this view.
	 */
	protected Drawable mDrawableIcon;
	protected Paint mMsgBkgPaint;
	protected Paint mMsgTextPaint;
	
	/**
	 * Null or empty means no badge dot is drawn; otherwise it holds "1" to "99" or "99+".
	 */
	protected String mMsgText = null;
	
	/**
	 * Gap in pixels between icon and text, added only when both are present.
	 */
	protected int mTextMargin = 15;
	protected int mMsgPadding=3;
	protected int mMsgTextSize=35;
	/**
	 * -1 and -65536 are the ARGB ints of Color.WHITE and Color.RED, the same values as the DEF_
	 * constants used when attributes are read.
	 */
	protected int mMsgTextColor=-1;
	protected int mMsgBkgColor=-65536;
	
	public final static int DEF_TEXT_MARGIN = 15;
	public final static int DEF_MSG_TEXT_PADDING = 3;
	public final static int DEF_MSG_TEXT_SIZE = 35;
	public final static int DEF_MSG_TEXT_COLOR = Color.WHITE;
	public final static int DEF_MSG_BKG_COLOR = Color.RED;
	
	public ButtonEx(Context context) {
		super(context);
		init(context,null);
	}

	public ButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	/**
	 * Without attributes (the code-only constructor) the field defaults stay. getDimension returns
	 * pixels as a float, and the cast truncates it, so 3.7px becomes 3. The try/finally recycles
	 * the TypedArray even if a read throws.
	 */
	private void init(Context context, AttributeSet attrs) {
		if(attrs !=null){
			TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attrs,
					R.styleable.cydedex);
			try {
				mTextMargin = (int) obtainStyledAttributes.getDimension(R.styleable.cydedex_textMargin, DEF_TEXT_MARGIN);
				mMsgPadding = (int) obtainStyledAttributes.getDimension(R.styleable.cydedex_msgPadding, DEF_MSG_TEXT_PADDING);
				mMsgTextSize = (int) obtainStyledAttributes.getDimension(R.styleable.cydedex_msgTextSize, DEF_MSG_TEXT_SIZE);
				mMsgTextColor = obtainStyledAttributes.getColor(R.styleable.cydedex_msgTextColor, DEF_MSG_TEXT_COLOR);
				mMsgBkgColor = obtainStyledAttributes.getColor(R.styleable.cydedex_msgBkgColor, DEF_MSG_BKG_COLOR);
				setDrawableIcon(obtainStyledAttributes.getDrawable(R.styleable.cydedex_drawableIcon));
			} finally {
				obtainStyledAttributes.recycle();
			}
		}
	}

	/**
	 * A null drawable is ignored, so this cannot remove an existing icon. Setting the callback
	 * lets the drawable ask this view to redraw. Copying drawable state and visibility keeps it in
	 * step with the button at once, rather than at the next state change.
	 */
	public void setDrawableIcon(Drawable dr) {
		if (dr != null) {
			dr.setCallback(this);
			if (dr.isStateful()) {
				dr.setState(getDrawableState());
			}
			dr.setVisible(getVisibility() == VISIBLE, false);
			mDrawableIcon = dr;
		}
	}
	
	/**
	 * Counts above 99 collapse to "99+", and zero or negative counts clear the badge. Only the
	 * field changes; no redraw is requested here.
	 */
	public void setMsgNumber(int aCount){
		if(aCount>99)
			mMsgText="99+";
		else if(aCount>0)
			mMsgText=String.valueOf(aCount);
		else 
			mMsgText = null;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Keeps a stateful icon's pressed or focused look in sync with the button each time the
		// view's state changes.
		Drawable dr = mDrawableIcon;
		if (dr != null && dr.isStateful()) {
			dr.setState(getDrawableState());
		}
	};

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so the text seen is only what this method draws. The outer
		// save/restore undoes any canvas change made below.
		canvas.save();
		// 获取文本内容
		TextPaint textPaint = getPaint();
		String strText = getText().toString();

		float textWidth = 0;
		float contentWidth = 0;
		int iconWidth = 0;
		if (null != textPaint) {
			textWidth = getPaint().measureText(strText);
			contentWidth += textWidth;
		}
		if (null != mDrawableIcon) {
			iconWidth = mDrawableIcon.getMinimumWidth();
			contentWidth += iconWidth;
		}
		// The margin counts only when both an icon and non-empty text are shown, matching
		// getContentWidth.
		if ((null != mDrawableIcon) && (!TextUtils.isEmpty(strText))) {
			contentWidth += mTextMargin;
		}
		// 起始左边位置=（显示宽度-内容宽度）/ 2
		float startLeft = ((float) this.getWidth() - contentWidth) / 2;
		// Example: width 300, text 100, icon 40 and margin 15 give content 155 and startLeft 72.5.
		// The icon sits at 72.5 and the text starts at 127.5.
		if (null != mDrawableIcon) {
			canvas.save();
			// 确保图片居中
			canvas.translate(startLeft, (this.getHeight() - mDrawableIcon.getMinimumHeight()) / 2);
			// Bounds are set to the icon's minimum size on every draw. The vertical offset above
			// uses integer division of the leftover height.
			mDrawableIcon.setBounds(0, 0, iconWidth, mDrawableIcon.getMinimumHeight());
            mDrawableIcon.draw(canvas);
            canvas.restore();
            startLeft += mTextMargin;
            startLeft += iconWidth;
		}
		
		// top stays 0 if there is no text paint, which places the badge at the view's top edge.
		float top=0;
		if (null != textPaint) {
			textPaint.setColor(getCurrentTextColor());
			textPaint.drawableState = getDrawableState();
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			float textHeight = fontMetrics.bottom - fontMetrics.top;
			// Centres the line box (bottom minus a negative top) vertically; subtracting
			// fontMetrics.top then moves down by the ascent to reach the baseline. Example: height
			// 100, top -30 and bottom 8 give textHeight 38, top 31 and baseline 61.
			top = ((float) this.getHeight() - textHeight) / 2;
			float baseLine = top - fontMetrics.top;
			canvas.drawText(getText().toString(), startLeft, baseLine, textPaint);
			// From here startLeft marks the text's right end, where the badge is centred.
			startLeft+=textWidth;
		}
		// Only a filled dot is drawn, centred on the text's right end at the top of the text line,
		// so the badge shows presence, not the count. Example: density 3 gives a diameter of (int)
		// 18.5 = 18 and a radius of 9 pixels.
		if(!TextUtils.isEmpty(mMsgText)){
			TextPaint textPaintMsg = getMsgTextPaint();
			textPaintMsg.drawableState = getDrawableState();
			Paint.FontMetrics fontMetrics = textPaintMsg.getFontMetrics();
			float textHeight = fontMetrics.bottom - fontMetrics.top;
			int diameter = dip2Px(6.0F);
			RectF area = new RectF(startLeft-diameter/2, top-diameter/2,startLeft+diameter/2, top+diameter/2);
			canvas.drawOval(area, getMsgBkgPaint());
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = calcLayoutWidth(widthMeasureSpec);
		int heightSize = calcLayoutHeight(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
	}

	//------------------------------------------------------------------------------
	/** 首选宽度计算*/
	//------------------------------------------------------------------------------
	private int calcLayoutWidth(int widthMeasureSpec) {
		// For AT_MOST and UNSPECIFIED alike, the size becomes padding plus content width; only
		// EXACTLY keeps the given size.
		int specModel = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);
		if (specModel != MeasureSpec.EXACTLY) {
			specSize = getPaddingLeft() + getPaddingRight() + getContentWidth();
		}
		return specSize;
	}
	
	private int calcLayoutHeight(int heightMeasureSpec) {
		int iSpecModel = MeasureSpec.getMode(heightMeasureSpec);
		int iSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		if (iSpecModel != MeasureSpec.EXACTLY) {
			iSpecSize = getPaddingTop() + getPaddingBottom() + getContentHeight();
		}
		return iSpecSize;
	}

	//------------------------------------------------------------------------------
	/** 内容宽度计算*/
	//------------------------------------------------------------------------------
	private int getContentWidth() {
		// Counts the parts present, and adds the margin only when both text and icon exist: text
		// 100 plus icon 40 with margin 15 gives 155. Each += truncates the float width into the
		// int.
		int contentWidth = 0;
		int iCount = 0;

		// 获取文本内容
		TextPaint textPaint = getPaint();
		String strText = getText().toString();
		if (null != textPaint && !TextUtils.isEmpty(strText)) {
			contentWidth += textPaint.measureText(strText);
			iCount++;
		}
		if (null != mDrawableIcon) {
			contentWidth += mDrawableIcon.getMinimumWidth();
			iCount++;
		}
		if (2 <= iCount) {
			contentWidth += mTextMargin;
		}
		return contentWidth;
	}

	//------------------------------------------------------------------------------
	/** 内容高度计算*/
	//------------------------------------------------------------------------------
	private int getContentHeight() {
		int contentHeight = 0;

		// The icon's height wins whenever an icon is set, even if the text line is taller. Text
		// height is used only when there is no icon.
		if (null != mDrawableIcon) {
			contentHeight = mDrawableIcon.getMinimumHeight();
		} else {
			// 获取文本内容
			TextPaint textPaint = getPaint();
			String strText = getText().toString();
			if (null != textPaint && !TextUtils.isEmpty(strText)) {
				Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
				contentHeight = (int) (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom));
			}
		}
		return contentHeight;
	}

	private Paint getMsgBkgPaint(){
		// Built once, on first draw, with the colour the field holds at that moment; later changes
		// to mMsgBkgColor would not reach it.
		if(null == mMsgBkgPaint){
			mMsgBkgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mMsgBkgPaint.setAntiAlias(true);
			mMsgBkgPaint.setColor(mMsgBkgColor);
			mMsgBkgPaint.setStyle(Paint.Style.FILL);
			mMsgBkgPaint.setStrokeWidth(1);
		}
		return mMsgBkgPaint;
	}
	
	private TextPaint getMsgTextPaint(){
		// Also created once. onDraw uses it only for drawable state and font metrics, since the
		// dot carries no text.
		if(null == mMsgTextPaint){
			mMsgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mMsgTextPaint.setColor(mMsgTextColor);
			mMsgTextPaint.setTextSize(mMsgTextSize);
			mMsgTextPaint.setTextAlign(Paint.Align.CENTER);
			mMsgTextPaint.setStrokeWidth(1);
		}
		return (TextPaint) mMsgTextPaint;
	}
	
	/**
	 * Rounds to the nearest pixel: 6dp at density 2.75 is 16.5 + 0.5, giving 17.
	 */
	public int dip2Px(float dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (density * dip + 0.5f);
	}
}
