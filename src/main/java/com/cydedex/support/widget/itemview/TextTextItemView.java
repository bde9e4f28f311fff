/*
 * A settings-style row that inflates a layout with a key label, an optional sub-key, a value area
 * with a right arrow, a check box, a loading switch, an icon, a red spot and divider lines. The
 * constructor reads the XML attributes once to set visibility, colours, text sizes and a
 * background shape picked by a corner number. The setters afterwards change single parts. Showing
 * the check box or the switch hides the value area, and with the switch shown a click anywhere on
 * the row toggles it. updateRelyView lets the host collapse the top line and margin when a
 * referenced view is GONE.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;

public class TextTextItemView extends LinearLayout
{
	public TextTextItemView(Context context)
	{
		this(context, null);
	}

	/**
	 * Raw strings from the key, sub_key and value attributes; null means the attribute was not
	 * given.
	 */
	private String strKey, strSubKey, strValue;

	private LinearLayout	mRoot;
	private View			mTopLine, mTopLine2, mBottomLine, mItemValueContainer, mItemLoadingSwitchContainer, mItemCheckBoxContainer;
	private ImageView		mIvIcon;
	private TextView		mTvItemviewKey, mTvItemviewSubKey, mTvItemviewValue;
	private ImageView		mIvRightArrow, mIvCheckBox;
	private LoadingSwitch	mLoading;
	private ImageView		mIvRedSpot;
	// -2 means no background color was set
	private int				bgColor			= -2;
	/**
	 * Opaque ARGB defaults, used when the matching colour attribute is absent.
	 */
	private int				textColor		= 0xff000000;
	private int				valueColor		= 0xff9c9c9c;
	private int				topLineColor	= 0xFFC8C7CC;
	private int				bottomLineColor	= 0xFFC8C7CC;

	/**
	 * Resource id of a view that updateRelyView looks up in a given parent; 0 means no such view
	 * was set.
	 */
	private int				mMarginTopRelyViewID = 0;
	/**
	 * Kept apart from the check box's selected flag, so getCheckStatus returns the value from the
	 * last setSelect call.
	 */
	private boolean mCheckStatus = false;

	public boolean getCheckStatus()
	{
		return mCheckStatus;
	}




	public ImageView getIvIcon()
	{
		return mIvIcon;
	}

	public TextView getKeyView()
	{
		return mTvItemviewKey;
	}

	public int getLoadingSwitchState()
	{
		return mLoading.getState();
	}

	public LoadingSwitch getLoadingSwitchView()
	{
		return mLoading;
	}

	public TextView getValueView()
	{
		return mTvItemviewValue;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setBgColor(int color)
	{
		mRoot.setBackgroundColor(color);
	}

	/**
	 * Takes a resource id for a drawable or colour, not a colour value as setBgColor does.
	 */
	public void setBgResColor(int color)
	{
		mRoot.setBackgroundResource(color);
	}

	public void setBottomLineVisibility(boolean visibility)
	{
		mBottomLine.setVisibility(visibility ? VISIBLE : GONE);
	}

	/**
	 * When true, any click on the row toggles the switch. When false, the row is only made
	 * unclickable and the listener stays attached.
	 */
	public void setClickForToggle(boolean clickable)
	{
		if (clickable)
		{
			setClickable(true);
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mLoading.toggle();
				}
			});
		}
		else
		{
			setClickable(false);
		}
	}

	/**
	 * Makes the icon visible as well, since the constructor shows it only when an icon attribute
	 * is given.
	 */
	public void setIcon(int iconId)
	{
		mIvIcon.setVisibility(View.VISIBLE);
		mIvIcon.setImageResource(iconId);
	}


	/**
	 * The int overloads treat the argument as a string resource id, not as a number to display.
	 */
	public void setKeyText(int key)
	{
		mTvItemviewKey.setText(key);
	}

	public void setKeyText(String key)
	{
		mTvItemviewKey.setText(key);
	}

	/**
	 * The argument goes straight to setTextColor(int), so it must be an ARGB colour value.
	 */
	public void setKeyTextColor(int resid)
	{
		mTvItemviewKey.setTextColor(resid);
	}

	/**
	 * Wraps the listener so it receives this row, not the inner switch, as the view argument.
	 */
	public void setOnCheckedChangedListener(final LoadingSwitch.OnCheckedChangedListener listener)
	{
		mLoading.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged(View view, int checkState)
			{
				listener.onCheckedChanged(TextTextItemView.this, checkState);
			}
		});
	}

	/**
	 * Installs a click listener that toggles the switch and replaces any earlier click listener on
	 * the row.
	 */
	public void setOnSwitchListener(final LoadingSwitch.OnSwitchListener listener)
	{
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLoading.toggle();
			}
		});
	}

	/**
	 * Hides the whole value container along with the arrow, so the value text disappears too.
	 */
	public void setRightArrowVisibility(boolean visibility)
	{
		mItemValueContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
		mIvRightArrow.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * The check box image follows its selected state, so its drawable decides the checked look.
	 */
	public void setSelect(boolean select)
	{
		mCheckStatus = select;
		mIvCheckBox.setSelected(mCheckStatus);
	}

	public void setSubKeyText(int subKey)
	{
		mTvItemviewSubKey.setText(subKey);
	}

	public void setSubKeyText(String subKey)
	{
		mTvItemviewSubKey.setText(subKey);
	}

	public void setSwitchState(int state)
	{
		mLoading.setSwitchState(state);
	}

	public void setTopLine2Visibility(boolean visibility)
	{
		mTopLine2.setVisibility(visibility ? VISIBLE : GONE);
	}

	public void setTopLineVisibility(boolean visibility)
	{
		mTopLine.setVisibility(visibility ? VISIBLE : GONE);
	}

	public void setValueText(int value)
	{
		mTvItemviewValue.setText(value);
	}

	public void setValueText(String value)
	{
		mTvItemviewValue.setText(value);
	}

	public void showRedSpot(boolean visiable)
	{
		if (visiable)
		{
			mIvRedSpot.setVisibility(VISIBLE);
		}
		else
		{
			mIvRedSpot.setVisibility(GONE);
		}
	}

	/**
	 * Call once the row sits in a LinearLayout, because the layout params are cast to
	 * LinearLayout.LayoutParams. If the view with mMarginTopRelyViewID inside vg is GONE, the top
	 * line is removed and the top margin becomes R.dimen.x16. Otherwise nothing changes, and
	 * nothing here restores the line later.
	 */
	public void updateRelyView(ViewGroup vg)
	{
		// An id of 0 means the attribute was not set, so there is no view to check.
		if(mMarginTopRelyViewID>0)
		{
			View rely = vg.findViewById(mMarginTopRelyViewID);
			// A missing view (null) is treated like a visible one and leaves the row unchanged.
			if(rely != null && rely.getVisibility() == GONE)
			{
				mTopLine.setVisibility(GONE);
				LayoutParams layoutParams = (LayoutParams)getLayoutParams();
				layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x16);
				invalidate();
			}
		}
	}

	public TextTextItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View.inflate(context, R.layout.itemview_text_text, this);
		mRoot = findViewById(R.id.root_container);
		mTopLine = findViewById(R.id.item_top_line);
		mTopLine2 = findViewById(R.id.item_top_line2);
		mBottomLine = findViewById(R.id.item_bottom_line);
		mItemValueContainer = findViewById(R.id.item_value_container);
		mItemLoadingSwitchContainer = findViewById(R.id.item_loading_switch_container);
		mItemCheckBoxContainer = findViewById(R.id.item_check_box_container);
		mIvIcon = findViewById(R.id.item_icon);
		mTvItemviewKey = findViewById(R.id.item_tv_key);
		mTvItemviewSubKey = (TextView) findViewById(R.id.item_tv_sub_key);
		mTvItemviewValue = (TextView) findViewById(R.id.item_tv_value);
		mIvRightArrow = findViewById(R.id.item_right_arrow);
		mIvCheckBox = (ImageView) findViewById(R.id.item_check_box);
		mLoading = findViewById(R.id.item_iv_switch);
		mIvRedSpot = findViewById(R.id.iv_red_spot);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextTextItemView);
		strKey = ta.getString(R.styleable.TextTextItemView_key);
		strSubKey = ta.getString(R.styleable.TextTextItemView_sub_key);
		strValue = ta.getString(R.styleable.TextTextItemView_value);
		boolean isShowTopLine = ta.getBoolean(R.styleable.TextTextItemView_isShowTopLine, false);
		boolean isShowTopLine2 = ta.getBoolean(R.styleable.TextTextItemView_isShowTopLine2, false);
		boolean isShowBottomLine = ta.getBoolean(R.styleable.TextTextItemView_isShowBottomLine, false);
		boolean isShowRightArrow = ta.getBoolean(R.styleable.TextTextItemView_isShowRightArrow, false);
		boolean isShowCheckBox = ta.getBoolean(R.styleable.TextTextItemView_isShowCheckBox, false);
		boolean isShowLoadingSwitch = ta.getBoolean(R.styleable.TextTextItemView_isShowLoadingSwitch, false);
		Drawable rightArrow = ta.getDrawable(R.styleable.TextTextItemView_custom_right_arrow);
		Drawable icon = ta.getDrawable(R.styleable.TextTextItemView_tti_icon);
		// Falls back to 0 when absent, which disables updateRelyView.
		mMarginTopRelyViewID = ta.getResourceId(R.styleable.TextTextItemView_tti_margintop_rely_view, mMarginTopRelyViewID);
		bgColor = ta.getColor(R.styleable.TextTextItemView_tti_background, bgColor);
		textColor = ta.getColor(R.styleable.TextTextItemView_tti_key_text_color, textColor);
		valueColor = ta.getColor(R.styleable.TextTextItemView_tti_value_text_color, valueColor);
		topLineColor = ta.getColor(R.styleable.TextTextItemView_tti_top_line_color, topLineColor);
		bottomLineColor = ta.getColor(R.styleable.TextTextItemView_tti_bottom_line_color, topLineColor);
		// -1 marks an absent size; only positive values are applied below.
		int keyTextSize = ta.getInteger(R.styleable.TextTextItemView_tti_key_text_size, -1);
		int valueTextSize = ta.getInteger(R.styleable.TextTextItemView_tti_value_text_size, -1);
		// Defaults to 0, which picks the first background shape at the end of the constructor.
		int cornNumber = ta.getInteger(R.styleable.TextTextItemView_tti_corn_number, 0);

		ta.recycle();

		if (strKey != null)
		{
			mTvItemviewKey.setText(strKey);
		}
		// The sub-key view is shown only when text is given, so it takes no space otherwise.
		if (strSubKey != null)
		{
			mTvItemviewSubKey.setVisibility(VISIBLE);
			mTvItemviewSubKey.setText(strSubKey);
		}
		else
		{
			mTvItemviewSubKey.setVisibility(GONE);
		}

		if (strValue != null)
		{
			mTvItemviewValue.setText(strValue);
		}

		mTopLine.setVisibility(isShowTopLine ? View.VISIBLE : View.GONE);
		mTopLine2.setVisibility(isShowTopLine2 ? VISIBLE : GONE);
		mBottomLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);
		mIvRightArrow.setVisibility(isShowRightArrow ? View.VISIBLE : View.GONE);
		mItemCheckBoxContainer.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
		// The check box takes the value's place, so the value container is hidden.
		if (isShowCheckBox) mItemValueContainer.setVisibility(GONE);

		mItemLoadingSwitchContainer.setVisibility(isShowLoadingSwitch ? View.VISIBLE : View.GONE);
		// The switch also takes the value area's place, and a click anywhere on the row toggles
		// it; setClickForToggle(false) can later make the row unclickable.
		if (isShowLoadingSwitch)
		{
			mItemValueContainer.setVisibility(GONE);
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mLoading.toggle();
				}
			});
		}

		// -2 is the field's sentinel for an absent tti_background attribute.
		if (-2 != bgColor)
		{
			mRoot.setBackgroundColor(bgColor);
		}

		if (rightArrow != null)
		{
			mIvRightArrow.setImageDrawable(rightArrow);
		}

		if (icon != null)
		{
			mIvIcon.setVisibility(View.VISIBLE);
			mIvIcon.setImageDrawable(icon);
		}

		if (keyTextSize > 0)
		{
			// Sizes are read as sp; for example tti_key_text_size="16" gives 16sp text.
			mTvItemviewKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, keyTextSize);
		}
		if (valueTextSize > 0)
		{
			mTvItemviewValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
		}
		mTvItemviewKey.setTextColor(textColor);
		mTvItemviewValue.setTextColor(valueColor);
		mTopLine.setBackgroundColor(topLineColor);
		mBottomLine.setBackgroundColor(bottomLineColor);

		// Every number maps to a drawable: 0 (the default), 1 and 2 each have their own shape, and
		// any other value falls to the last branch; for example 5 selects
		// bg_home_function_mode_down2.
		if (cornNumber == 0)
		{
			mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
		}
		else if (cornNumber == 1)
		{
			mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_new);
		}
		else if (cornNumber == 2)
		{
			mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
		}
		else
		{
			mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
		}
	}

}
