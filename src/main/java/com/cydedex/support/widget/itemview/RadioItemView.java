/*
 * A tab-style item that inflates a layout with a label, an icon and a red-spot badge. It fills
 * them from optional XML attributes and passes the selected state to the label and icon so their
 * state lists can change.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

public class RadioItemView extends LinearLayout
{
	private TextView mTv;
	private ImageView mIv;
	private View ll;
	private String mText;
	private Drawable mDrawable;
	private boolean mVisiableRedSpot;
	private ImageView mIvRedSpot;

	public RadioItemView(Context context)
	{
		this(context, null);
	}

	public void setNewicon(int resid)
	{
		mIv.setImageResource(resid);
		invalidate();
	}

	public void setRedSpotVisibility(boolean visible)
	{
		// GONE takes the badge out of layout entirely, so hiding it frees its space.
		mIvRedSpot.setVisibility(visible ? View.VISIBLE : View.GONE);
		invalidate();
	}

	@Override
	public void setSelected(boolean selected)
	{
		// Only the two child views receive the selected state; the container's own selected flag
		// is not touched here.
		mTv.setSelected(selected);
		mIv.setSelected(selected);
	}

	public RadioItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View.inflate(context, R.layout.radion_item_view, this);
		mTv = findViewById(R.id.tv);
		mIv = findViewById(R.id.iv);
		ll = findViewById(R.id.ll);
		mIvRedSpot = findViewById(R.id.red_spot);

		// Any exception while reading the attributes is printed and swallowed, so the inflated
		// layout keeps its own defaults.
		try
		{
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RadioItemView);
			mText = ta.getString(R.styleable.RadioItemView_RadioItemView_text);
			mDrawable = ta.getDrawable(R.styleable.RadioItemView_RadioItemView_drawable);
			mVisiableRedSpot = ta.getBoolean(R.styleable.RadioItemView_RadioItemView_red_spot_visiable, false);

			// A null text or drawable means the attribute was absent, and the layout's content is
			// left as inflated.
			if (mDrawable != null)
			{
				mIv.setImageDrawable(mDrawable);
			}
			if (mText != null)
			{
				mTv.setText(mText);
			}

			// The badge is hidden when the attribute is absent, because its default is false.
			mIvRedSpot.setVisibility(mVisiableRedSpot ? VISIBLE : GONE);
			ta.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
