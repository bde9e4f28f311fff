/*
 * A horizontal action-bar cell that inflates a layout holding a left divider line and an icon. It
 * reads XML attributes for divider visibility, enabled state and icon, and passes its enabled and
 * selected states on to the icon.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

public class ActionBarItemView extends LinearLayout
{
	private ImageView mIvIcon;
	private View mLeftLine;

	public ActionBarItemView(Context context) 
	{
		this(context, null);
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		// Passes the state on to the icon so its state-list drawable follows the container. The
		// constructor calls this after mIvIcon is assigned, so the field is set by then.
		mIvIcon.setEnabled(enabled);
	}
	
	public void setImageRes(int res)
	{
		mIvIcon.setImageResource(res);
	}

	@Override
	public void setSelected(boolean selected) 
	{
		super.setSelected(selected);
		mIvIcon.setSelected(selected);
	}
	
	public ActionBarItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ActionBarItemView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		View.inflate(context, R.layout.itemview_actionbar, this);
		mLeftLine = findViewById(R.id.item_left_line);
		mIvIcon = findViewById(R.id.image_view);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBarItemView);
		boolean isShowLeftDividerLine = ta.getBoolean(R.styleable.ActionBarItemView_abi_isShowLeftDividerLine, true);
		boolean isEnabled = ta.getBoolean(R.styleable.ActionBarItemView_abi_is_enable, true);
		int icon = ta.getResourceId(R.styleable.ActionBarItemView_abi_icon_src, -1);
		ta.recycle();
		
		// INVISIBLE keeps the divider's space, so the icon stays in the same place whether or not
		// the line shows.
		mLeftLine.setVisibility(isShowLeftDividerLine ? View.VISIBLE : View.INVISIBLE);
		setEnabled(isEnabled);
		mIvIcon.setImageResource(icon);
	}

}
