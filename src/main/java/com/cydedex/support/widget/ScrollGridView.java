/*
 * Shows one horizontally scrolling row of channel thumbnails for a device, sizing each column so
 * that mShowCount columns fill the visible width. setDevice sizes an inflated GridView to one
 * column per channel and fills its adapter with the indices 0 to count-1. The adapter binds an
 * image per index and shades every item except the selected one. Selection changes from taps or
 * setSelIndex refresh the adapter and report to the OnSelectListener, with a flag that tells taps
 * apart.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.ImageMgr;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ScrollGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {

	protected ImageLoader mImageLoader = null;
	protected ListAdapter mGridAdapter = null;
	protected GridView mGridList = null;

	protected int mShowCount = 4;
	protected int mColumnWidth = -1;
	/**
	 * Set when mShowCount changes, so the next measureColumnWidth call recomputes the cached
	 * width.
	 */
	private boolean mNeedLayout = true;

	/**
	 * -1 means nothing is selected, so every item is shaded.
	 */
	protected int mSelIndex = -1;
	protected OnSelectListener mListener;
	protected DeviceItem mDeviceItem = null;

	public ScrollGridView(Context context) {
		super(context);
		init(context, null);
	}

	public ScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mImageLoader = new ImageLoader();

		setHorizontalScrollBarEnabled(false);

		View view = LayoutInflater.from(context).inflate(R.layout.scroll_grid_view, null);

		mGridList = view.findViewById(R.id.gv_list);
		mGridList.setOnItemClickListener(this);

		if (attrs != null) {
			TypedArray obtain = getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);
			try {
				int showCount = obtain.getInteger(R.styleable.cydedex_showCount, mShowCount);
				setShowCount(showCount);
			} finally {
				obtain.recycle();
			}
		}
		// Inside this scroll view LayoutParams resolves to FrameLayout's. A WRAP_CONTENT width
		// lets the grid grow wider than the view, so it can scroll.
		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addView(view, params);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	public void setShowCount(int aCount) {
		// Values outside 1..255 and unchanged counts are ignored. A new count takes effect the
		// next time the column width is measured, not on the current grid.
		if (1 <= aCount && aCount <= 255 && mShowCount != aCount) {
			mShowCount = aCount;
			mNeedLayout = true;
		}
	}
	
	public void setSelIndex(int index){
		try {
			innerSelIndex(index, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Negative indices and the current index are ignored, so tapping the selected item again does
	 * not notify the listener.
	 */
	private void innerSelIndex(int index ,boolean isClicked) {
		if(index<0)
			return;
		if (mSelIndex != index) {
			mSelIndex = index;
			if (mGridAdapter != null && mGridAdapter instanceof ChannelAdapter)
				((ChannelAdapter) mGridAdapter).notifyDataSetChanged();
			if (mListener != null)
				mListener.onSelected(mSelIndex ,isClicked);
		}
	}

	public void setDevice(DeviceItem deviceItem) {
		if (deviceItem != null) {
			// An equal device returns early, so the grid is rebuilt only when the device changes.
			if (!deviceItem.equals(mDeviceItem)) {
				int iCount = deviceItem.channelCount();
				int colWidth = measureColumnWidth();
				// Example: a width of 1080, no padding and mShowCount 4 give 270 per column, so 6
				// channels make the grid 1620 wide. A screen width of 1080 makes the height
				// 1080*9/64 = 151 plus vertical padding.
				int gridViewWidth =  (colWidth * iCount);
				int height = ScreenUtil.getScreenWidth(getContext()) * 9/64 + getPaddingTop() + getPaddingBottom();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth, height);

				mGridList.setLayoutParams(params);
				mGridList.setColumnWidth(colWidth);
				mGridList.setNumColumns(iCount);
				mDeviceItem = deviceItem;
				ArrayList<Integer> adapterItems = new ArrayList<Integer>();
				for (int index = 0; index < iCount; index++) {
					adapterItems.add(Integer.valueOf(index));
				}
				// 设定adapter
				if (mGridAdapter == null) {
					mGridAdapter = new ChannelAdapter(getContext(), adapterItems);
					mGridList.setAdapter(mGridAdapter);
				} else if (mGridAdapter instanceof ChannelAdapter) {
					((ChannelAdapter) mGridAdapter).setList(adapterItems);
					((ChannelAdapter) mGridAdapter).notifyDataSetChanged();
				}
			}
		}
	}

	protected int measureColumnWidth() {
		// Cached after the first call, and recomputed only when the count has changed or the cache
		// is not positive.
		if (mNeedLayout || mColumnWidth <= 0) {
			mColumnWidth = (measureViewWidth() - getPaddingLeft() - getPaddingRight()) / mShowCount;
			mNeedLayout = false;
		}
		return mColumnWidth;
	}

	public interface OnSelectListener {
		public void onSelected(int iIndex ,boolean isClicked);
	}
	
	private int measureViewWidth(){
		// Before layout getWidth is 0, so the display width is used instead.
		int measuredWidth = getWidth();
		if (measuredWidth <= 0)
			measuredWidth = getResources().getDisplayMetrics().widthPixels;
		return measuredWidth;
	}

	class ChannelAdapter extends CommonAdapter<Integer> {

		public ChannelAdapter(Context context, List<Integer> lst) {
			super(context, lst, R.layout.item_device_channel);
		}

		@Override
		public void bindView(ViewHolder viewHolder, Integer aDevItem, Integer preItem) {
			// Items are channel indices, so the label shows the 1-based position, and only the
			// selected position has its shading hidden.
			int pos = viewHolder.getPosition();
			ImageMgr.setDeviceImage((ImageView) viewHolder.getView(R.id.iv_image), mDeviceItem, aDevItem);
			
			ImageView iv = ((ImageView) viewHolder.getView(R.id.iv_image));
			ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
			layoutParams.width = measureColumnWidth();
			layoutParams.height = ScreenUtil.getScreenWidth(getContext()) * 9/64;
			iv.setLayoutParams(layoutParams);
			
			viewHolder.setText(R.id.tv_text, String.valueOf(pos + 1));
			viewHolder.setVisibility(R.id.iv_shading,pos != mSelIndex?View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps pass isClicked as true, while setSelIndex passes false.
		innerSelIndex(position ,true);
	}
}
