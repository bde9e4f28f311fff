/*
 * Shows a full-screen walkthrough of seven image-and-text pages in a ViewPager, followed by a
 * blank eighth page; swiping onto that blank page closes the activity. An anonymous PagerAdapter
 * inflates each page when the pager asks for it and scales its image to the screen width. A
 * page-change listener keeps a row of seven dot indicators in step through changeIndex. The back
 * key is ignored, and setup writes false under the stored key key_first_time_goto_device_fragment.
 */
package com.cydedex.ui.homedevice.introduce;

import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.fragment.BaseFragmentActivity;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.ScreenUtil;

public class FunctionIntroduceActivity extends BaseFragmentActivity{
	private ViewPager mViewPager;
	/**
	 * One dot per content page (0 to 6). The blank page 7 has no dot, so changeIndex must never
	 * receive 7.
	 */
	private ImageView[]	indicators = new ImageView[7];

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// The window flag is set before setContentView, so the layout is first shown without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 全屏
		setContentView(R.layout.activity_function_introduce);
		mViewPager = findViewById(R.id.view_pager);
		mViewPager.setPageMargin(0);
		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				// Seven content pages (0 to 6) plus the trailing blank page 7, whose selection
				// finishes the activity instead of moving a dot.
				return 8;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A new view is inflated for every position with no reuse, and destroyItem removes
				// it from the container again.
				View view = initView(position);
				container.addView(view);
				return view;
			}

			public View initView(int position) {
				View view = View.inflate(FunctionIntroduceActivity.this, R.layout.item_introduce, null);
				ImageView iv = view.findViewById(R.id.iv_introduce);
				TextView tv = view.findViewById(R.id.tv_introduce);
				setContent(position, iv, tv);
				return view;
			}

			private void setContent(int position, ImageView imageView, TextView textView) {
				switch (position) {
				case 0:
					imageView.setImageResource(R.drawable.app_introduce_0);
					textView.setText(R.string.tip_introduction_of_device_fragment_0);
					break;
				case 1:
					imageView.setImageResource(R.drawable.app_introduce_1);
					textView.setText(R.string.tip_introduction_of_device_fragment_1);
					break;
				case 2:
					imageView.setImageResource(R.drawable.app_introduce_2);
					textView.setText(R.string.tip_introduction_of_device_fragment_2);
					break;
				case 3:
					imageView.setImageResource(R.drawable.app_introduce_3);
					textView.setText(R.string.tip_introduction_of_device_fragment_3);
					break;
				case 4:
					imageView.setImageResource(R.drawable.app_introduce_4);
					textView.setText(R.string.tip_introduction_of_device_fragment_4);
					break;
				case 5:
					imageView.setImageResource(R.drawable.app_introduce_5);
					textView.setText(R.string.tip_introduction_of_device_fragment_5);
					break;
				case 6:
					imageView.setImageResource(R.drawable.app_introduce_6);
					textView.setText(R.string.tip_introduction_of_device_fragment_6);
					break;
				case 7: // 设置透明
					// Page 7 sets no image resource, only a transparent background, and hides its
					// text, so the last swipe shows an empty page.
					imageView.setBackgroundResource(R.color.transparent);					
					textView.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				// This cast holds only while the ImageView in item_introduce sits inside a
				// RelativeLayout; any other parent throws ClassCastException.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.width = ScreenUtil.getScreenWidth(FunctionIntroduceActivity.this);
				// Keeps a 640:1175 width-to-height ratio, rounded to the nearest pixel, e.g. width
				// 1080 gives 1080 / 640 * 1175 = 1982.81, plus 0.5 truncates to 1983.
				layoutParams.height = (int) (layoutParams.width / 640. * 1175 + 0.5);
				imageView.setLayoutParams(layoutParams);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own root view, as returned by instantiateItem.
				return view == object;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object obj) {
				container.removeView((View)obj);
			}
			
		});

		indicators[0] = (ImageView) findViewById(R.id.indicator_0);
		indicators[1] = (ImageView) findViewById(R.id.indicator_1);
		indicators[2] = (ImageView) findViewById(R.id.indicator_2);
		indicators[3] = (ImageView) findViewById(R.id.indicator_3);
		indicators[4] = (ImageView) findViewById(R.id.indicator_4);
		indicators[5] = (ImageView) findViewById(R.id.indicator_5);
		indicators[6] = (ImageView) findViewById(R.id.indicator_6);
		// The listener below is not called for the page shown at start, so dot 0 is selected here
		// by hand.
		changeIndex(0);
		
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Position 7 must not reach changeIndex, because the indicator array only has
				// slots 0 to 6.
				if (position == 7) {
					// 关闭界面
					FunctionIntroduceActivity.this.finish();
				} else {
					changeIndex(position);
				}
			}
		});

		// Written on every call of this setup method, including when the activity is created
		// again.
		Profile.writeBool("key_first_time_goto_device_fragment", false);
	}
	
	@Override
	protected TransitionMode getOverridePendingTransitionMode() {
		return TransitionMode.FADE;
	}

	/** 改变viewpager的下标 **/
	private void changeIndex(int index) {
		// All dots are cleared first, so only the dot for index stays selected.
		for(int i = 0; i < indicators.length; i++){
			indicators[i].setSelected(false);
		}
		indicators[index].setSelected(true);
	}
	
	/** 屏蔽返回键 **/
	@Override
	public void onBackPressed() {
	}

}
