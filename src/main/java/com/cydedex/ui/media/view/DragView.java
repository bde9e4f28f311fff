/*
 * Hosts caller-supplied views as movable boxes. Each view is placed into an inflated frame,
 * wrapped in a MoveLayout positioned by its top-left margins, and given an invisible "delete"
 * TextView pinned to the top-right corner. The MoveLayouts and their delete views are appended to
 * two lists together, so one index names a matching pair, and removeMoveLayout relies on this.
 * onDraw passes every MoveLayout the container's current size and the delete target's size. A
 * wrapped view's close button removes its box by identity.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppResources;

import java.util.ArrayList;
import java.util.List;

public class DragView extends RelativeLayout implements MoveLayout.OnDeleteListener {

	/**
	 * Raw list that holds only MoveLayout objects, cast on each read.
	 */
	private List mMovelayouts;
	/**
	 * Index-aligned with mMovelayouts.
	 */
	private List<View> mDeleteViews = new ArrayList<View>();
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Next identity to hand out. It rises by one per added box, so identities are unique from 0.
	 */
	private int mId = 0;
	private Context context;
	private TextView mTextView, mDeleteView;
	private ImageView mImageView;

	/**
	 * Default minimums used by addWrappedView. Smaller boxes are enlarged to these.
	 */
	private int mMinHeight = 120, mMinWidth = 180;
	private boolean noDeleteView = false;
	/**
	 * Size in pixels of each delete target. onDraw also passes it to the boxes.
	 */
	private int deleteViewW = 180, deleteViewH = 90;

	public DragView(Context context) {
		super(context);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, this);
	}

	private void init(Context context, DragView view) {
		this.context = context;
		mMovelayouts = new ArrayList();
	}

	private void setMinHeight(int minHeight) {
		mMinHeight = minHeight;
	}

	private void setMinWidth(int minWidth) {
		mMinWidth = minWidth;
	}

	/**
	 * The passed view must contain a child with id iv_close, since its listener is set without a
	 * null check. Size comes from the edges, then is clamped: left 10, right 100 and minWidth 180
	 * give 90, raised to 180. Position comes only from the left and top margins.
	 */
	public void addMoveLayout(View view, int left, int top, int right, int bottom, boolean isfixedSize, boolean isChangeBg, int minWidth, int minHeight) {
		final MoveLayout moveLayout = new MoveLayout(context);
		moveLayout.setClickable(true);
		moveLayout.setMinHeight(minHeight);
		moveLayout.setMinWidth(minWidth);
		moveLayout.setType(isChangeBg ? 1 : 0);
		int mWidth = right - left;
		int mHeight = bottom - top;
		mWidth = mWidth >= minWidth ? mWidth : minWidth;
		mHeight = mHeight >= minHeight ? mHeight : minHeight;
		LayoutParams params = new LayoutParams(mWidth, mHeight);
		params.setMargins(left, top, 0, 0);
		moveLayout.setLayoutParams(params);
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Inflated with no parent, so the root of drag_sub_view gets no layout params from a
		// parent.
		View mView = mInflater.inflate(AppResources.layout.drag_sub_view, null);

		LinearLayout linearLayout = mView.findViewById(AppResources.id.add_your_view_here);// 得到需要放置自己视图的容器
		linearLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (isChangeBg) {
			LinearLayout changeBg = mView.findViewById(AppResources.id.change_bg);
			changeBg.setBackgroundResource(AppResources.drawable.corners_bg2);
		}
		View deleteImageView = view.findViewById(AppResources.id.iv_close);
		deleteImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the identity at click time from this box, so it targets the right box even
				// after others are removed.
				removeMoveLayout(moveLayout.getIdentity());
			}

		});

		moveLayout.addView(mView);// 把包含自己视图的容器加入MoveLayout中
		moveLayout.setFixedSize(isfixedSize);
		moveLayout.setOnDeleteMoveLayout(this);
		moveLayout.setIdentity(mId++);
		// Each box gets its own delete TextView, created invisible and stacked at the same
		// top-right spot.
		if (!noDeleteView) {
			mDeleteView = new TextView(context);
			mDeleteView.setText("delete");
			mDeleteView.setBackgroundColor(Color.argb(99, 187, 0, 0));
			LayoutParams deleteParams = new LayoutParams(deleteViewW, deleteViewH);
			deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mDeleteView.setLayoutParams(deleteParams);
			mDeleteView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mDeleteView.setVisibility(View.INVISIBLE);
			addView(mDeleteView);
		}
		moveLayout.setDeleteView(mDeleteView);
		addView(moveLayout);// 把MoveLayout加入主界面容器中
		// Both lists grow together here, which keeps their indices aligned.
		mMovelayouts.add(moveLayout);
		mDeleteViews.add(mDeleteView);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Sizes are refreshed on every draw, so the boxes see the current bounds after a resize.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		if (mMovelayouts != null) {
			int len = mMovelayouts.size();
			for (int i = 0; i < len; i++) {
				((MoveLayout) mMovelayouts.get(i)).setViewWidthHeight(viewWidth, viewHeight);
				((MoveLayout) mMovelayouts.get(i)).setDeleteWidthHeight(deleteViewW, deleteViewH);
			}
		}
	}

	public void addTextView(int layoutId, int left, int top, int right, int bottom, boolean isfixedSize, boolean isChangeBg, String info) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View mView = mInflater.inflate(layoutId, null);
		// The layout must contain tv_text. Each call replaces the view that getmTextView returns.
		mTextView = ((TextView) mView.findViewById(AppResources.id.tv_text));
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(info);
		addWrappedView(mView, left, top, right, bottom, isfixedSize, isChangeBg);
	}

	public void addImageView(int layoutId, int left, int top, int right, int bottom, boolean isfixedSize, boolean isChangeBg, int resId) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View mView = mInflater.inflate(layoutId, null);
		// The layout must contain iv_pic. Each call replaces the view that getImageView returns.
		mImageView = ((ImageView) mView.findViewById(AppResources.id.iv_pic));
		mImageView.setVisibility(View.VISIBLE);
		mImageView.setImageResource(resId);
		addWrappedView(mView, left, top, right, bottom, isfixedSize, isChangeBg);
	}

	public void addWrappedView(View view, int left, int top, int right, int bottom, boolean isfixedSize, boolean isChangeBg) {
		// Uses the container-wide minimum width and height.
		addMoveLayout(view, left, top, right, bottom, isfixedSize, isChangeBg, mMinWidth, mMinHeight);
	}

	public TextView getmTextView() {
		return mTextView;
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public List<MoveLayout> getmMoveLayoutList() {
		// Returns the live list, so later changes show through, and removed boxes stay in it.
		return mMovelayouts;
	}

	/**
	 * Takes the matching view and its delete target out of the hierarchy. Since identities are
	 * unique, at most one view matches. The layout stays in getmMoveLayoutList, whose first entry
	 * the callers read when done.
	 */
	public void removeMoveLayout(int id) {
		int size = mMovelayouts.size();
		for (int i = 0; i < size; i++) {
			if (((MoveLayout) mMovelayouts.get(i)).getIdentity() == id) {
				removeView((View) mMovelayouts.get(i));
				// The same index i is valid in mDeleteViews because both lists are appended
				// together in addMoveLayout.
				removeView(mDeleteViews.get(i));
			}
		}
	}
}
