/*
 * Shows one image full screen, loaded through ImageLoader either from a URL or via loadImage,
 * depending on the content-type extra. onCreate takes the type and content from the launching
 * intent, or from saved state when there is no intent, and finishes with result code 3 when either
 * is missing. Each onStart shows the progress bar and starts a fresh load. The shared listener
 * hides the bar and shows the bitmap, or a default background if loading failed. Tapping the image
 * also closes the screen with result 3.
 */
package com.cydedex.ui.livechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.widget.GestureImageView;

public class LiveChatImageBrowserActivity extends BaseSwipeBackActivity {
	/**从本地获取图片*/
	public static final int IMG_TYPE_LOCAL = 1;
	/**根据URL地址获取图片*/
	public static final int IMG_TYPE_URL = 2;
	
	/**图片类型*/
	public static final String EXTRA_CONTENTTYPE = "conten_type";
	/**图片路径*/
	public static final String EXTRA_CONTENT = "content";
	
	private ImageLoader mImageLoader;
	private GestureImageView mImageView;
	private ProgressBar mProgBar;
	private int mContentType;
	private String mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Saved state is consulted only when getIntent() returns null; otherwise the intent extras
		// win even after a re-creation.
		if(intent != null){
			mContentType = intent.getIntExtra(EXTRA_CONTENTTYPE, -1);
			mContent = intent.getStringExtra(EXTRA_CONTENT);
		}else if(savedInstanceState != null){
			// These literal keys equal EXTRA_CONTENTTYPE and EXTRA_CONTENT, which
			// onSaveInstanceState writes.
			mContentType = savedInstanceState.getInt("conten_type");
			mContent = savedInstanceState.getString("content");
		}
		
		// -1 is the getIntExtra default, so a missing type extra or empty content path ends the
		// screen immediately.
		if(mContentType == -1 || TextUtils.isEmpty(mContent)){
			setResult(3);
			finish();
		}
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_image_content);
		
		mImageLoader = new ImageLoader();
		
		mImageView = findViewById(R.id.iv_content);
		mProgBar = findViewById(R.id.pbar_loading);
		
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(3);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mProgBar.setVisibility(View.VISIBLE);
		// Any type other than IMG_TYPE_URL, IMG_TYPE_LOCAL included, goes through loadImage.
		if(mContentType == IMG_TYPE_URL) mImageLoader.loadFromUrl(mContent, listener);
		else mImageLoader.loadImage(mContent, listener);
	}

	/**
	 * The listener is created with the activity, so it already exists when onStart passes it to
	 * the loader.
	 */
	private ImageLoader.OnLoadListener listener = new ImageLoader.OnLoadListener() {
		@Override
		public void onResult(Bitmap bm) {
			mProgBar.setVisibility(View.GONE);
			// A null bitmap means the load failed, and the default background is shown instead.
			if(bm != null){
				mImageView.setStartingScale(-1.0F);
				mImageView.setImageBitmap(bm);
			}else mImageView.setImageResource(R.drawable.default_bg);
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps type and path across re-creation under the same keys that onCreate's saved-state
		// branch reads.
		outState.putInt(EXTRA_CONTENTTYPE, mContentType);
		outState.putString(EXTRA_CONTENT, mContent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	@Override
	protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
		// Opening and closing this screen use a fade instead of the base class's other transition
		// modes.
		return BaseAppCompatActivity.TransitionMode.FADE;
	};
}
