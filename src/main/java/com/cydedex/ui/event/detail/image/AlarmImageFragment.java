/*
 * Shows one alarm's images in a looping pager, with the alarm time, a description fetched per
 * device, and a row of indicator dots. A Handler moves to the next page every 1300 ms, but only
 * while the host activity is in white mode, the pager's auto-loop flag is set and no finger is on
 * an image. Tapping an image, or an item-down on the pager, toggles the host activity's
 * background. refreshForMode then rebuilds the pages either full height on black or wrap height on
 * white with the description and dots. Each page loads its bitmap through AlarmRequestManager, and
 * a video alarm adds a play button that opens the player. Every path casts getActivity() to
 * AlarmDetailImageActivity, so the fragment only works inside that activity.
 */
package com.cydedex.ui.event.detail.image;

import alert.home.AlarmNavigator;

import account.AlarmRequestManager;
import account.DeviceManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.http.ErrorCodes;
import app.util2.DateUtils;
import app.util2.DisplayUtil;

import com.cydedex.AppResources;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.GestureImageView;
import com.cydedex.support.widget.LoopViewPager;
import com.cydedex.support.widget.LoopWrapHeightViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener so the play button on each page can route back to onClick.
 */
public class AlarmImageFragment extends BaseFragment implements View.OnClickListener {
    private AlarmItem alarmItem;
    private LoopWrapHeightViewPager imageViewPager;
    private View describeContainer;
    private LinearLayout indicatorContainer;
    private TextView alarmTimeView;
    private TextView descriptionView;
    /**
     * Holds one ImageView per image, in page order, so a page index is also a dot index; it stays
     * empty when there are fewer than two images.
     */
    private List indicatorViews;
    private ImagePagerAdapter imageAdapter;
    private AlarmRequestManager alarmRequestManager;
    private DeviceManager deviceManager;
    private View rootView;
    /**
     * Message 0 drives the auto-loop, and each run reschedules itself, so the loop goes on until
     * onDetach removes the pending message.
     */
    private Handler autoLoopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // 如果当前fragment没有手动切换、没有画面放大、使用者已经离开
                if (imageViewPager.getAutoLoopFlag() &&
                        imageAdapter.autoScrollEnabled &&
                        getActivity() != null && ((AlarmDetailImageActivity) getActivity()).getBackground() == AlarmDetailImageActivity.BackgroundMode.WHITE) {
                    // 切换到下一个
                    int nextIndex = (imageViewPager.getCurrentItem() + 1) % alarmItem.imageCount();
                    selectIndicator(nextIndex);
                    // Jumps without animation; the dot is selected just before, in the same step,
                    // so dot and page stay in step.
                    imageViewPager.setCurrentItem(nextIndex, false);
                    ((AlarmDetailImageActivity) getActivity()).setImageIndex(nextIndex);
                }

                // Rescheduled even when a condition failed, so the loop resumes on its own once
                // the finger lifts or the mode goes back to white.
                sendEmptyMessageDelayed(0, 1300);
            }
        }
    };

    /**
     * Stores the item in the arguments under "extra_alarm_item", the same key onCreate reads back.
     */
    public static AlarmImageFragment newInstance(AlarmItem alarmItem) {
        AlarmImageFragment alarmImageFragment = new AlarmImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item", alarmItem);
        alarmImageFragment.setArguments(args);
        return alarmImageFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm item comes from the arguments set in newInstance, and every later method reads
        // it, so it must be in place before the views are built.
        alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");
        alarmRequestManager = AlarmRequestManager.getInstance();
        if (alarmRequestManager != null) {
            // Registered here and removed in onDestroy, so the manager keeps no reference to this
            // fragment after it is destroyed.
            alarmRequestManager.addListener(pageListener);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Kept in a field because initViews looks up every child through rootView, which only this
        // method sets.
        rootView = inflater.inflate(AppResources.layout.fragment_alarm_detail_image, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (alarmRequestManager != null) {
            alarmRequestManager.removeListener(pageListener);
        }

        super.onDestroy();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending messages are dropped before the handler is cleared, so no queued tick runs
        // against a detached fragment.
        autoLoopHandler.removeMessages(0);
        autoLoopHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        imageViewPager = rootView.findViewById(AppResources.id.image_view_pager);
        describeContainer = rootView.findViewById(AppResources.id.layout_describe_container);
        indicatorContainer = rootView.findViewById(AppResources.id.loop_indicator_container);
        alarmTimeView = rootView.findViewById(AppResources.id.tv_alarm_time);
        descriptionView = rootView.findViewById(AppResources.id.tv_alarm_desc);
        View noContent = rootView.findViewById(AppResources.id.no_content);
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            // Fills the description once the device is known, as the alarm's description, " - ",
            // then the device name.
            deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem device) {
                    descriptionView.setText(alarmItem.getDescribe(device) + " - " + alarmItem.getDeviceName(device));
                }
            });
        }

        alarmTimeView.setText(formatAlarmTime());
        // The empty-state view shows only when the alarm has no images.
        if (alarmItem.imageCount() > 0) {
            noContent.setVisibility(View.GONE);
        } else {
            noContent.setVisibility(View.VISIBLE);
        }

        imageViewPager.addOnPageChangeListener(new PageChangeListener());
        // An item-down on the pager has the same effect as a tap on an image: toggle the
        // background, then relayout.
        imageViewPager.setOnItemSelListener(new LoopViewPager.OnItemDownListener() {
            @Override
            public void onItemDownChanged() {
                ((AlarmDetailImageActivity) getActivity()).toggleBackground();
                refreshForMode();
            }
        });
        indicatorViews = new ArrayList();
        // Dots are built before the adapter is set, so at this point the current item is still the
        // first page.
        buildIndicators();
        imageAdapter = new ImagePagerAdapter();
        imageViewPager.setAdapter(imageAdapter);

        // Must follow setAdapter, because refreshForMode calls notifyDataSetChanged on
        // imageAdapter.
        refreshForMode();
        restartAutoLoop();
        ((AlarmDetailImageActivity) getActivity()).setImageIndex(0);
    }

    /**
     * Black mode hides the description and dots and lets the pager fill its parent on black. White
     * mode restores the description, wraps the pager's height on white, and shows dots unless the
     * alarm is a video. notifyDataSetChanged, together with POSITION_NONE from getItemPosition,
     * makes every page be rebuilt, so instantiateItem lays it out again for the new mode.
     */
    public void refreshForMode() {
        if (((AlarmDetailImageActivity) getActivity()).getBackground() == AlarmDetailImageActivity.BackgroundMode.BLACK) {
            describeContainer.setVisibility(View.GONE);
            indicatorContainer.setVisibility(View.GONE);
            imageViewPager.setBackgroundColor(getResources().getColor(AppResources.color.black));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewPager.getLayoutParams();
            layoutParams.height = LayoutParams.MATCH_PARENT;
            imageViewPager.setLayoutParams(layoutParams);
            imageAdapter.notifyDataSetChanged();
        } else {
            describeContainer.setVisibility(View.VISIBLE);
            imageViewPager.setBackgroundColor(getResources().getColor(AppResources.color.white));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewPager.getLayoutParams();
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            imageViewPager.setLayoutParams(layoutParams);
            imageAdapter.notifyDataSetChanged();
            indicatorContainer.setVisibility(alarmItem.isVideo() ? View.GONE : View.VISIBLE);
        }
    }

    private String formatAlarmTime() {
        // Date and time are both formatted in GMT from create_time and joined with two spaces.
        String date = DateUtils.formatInGmtZone("MMM dd, yyyy", alarmItem.create_time);
        String time = DateUtils.formatInGmtZone("hh:mm:ss a", alarmItem.create_time);
        return date + "  " + time;
    }

    private void buildIndicators() {
        // Builds nothing for zero or one image, so no dots show and selectIndicator returns at
        // once.
        if (alarmItem.imageCount() <= 1) {
            return;
        }

        indicatorViews.clear();
        indicatorContainer.removeAllViews();

        for (int i = 0; i < alarmItem.imageCount(); i++) {
            ImageView indicator = new ImageView(getContext());
            indicator.setImageResource(AppResources.drawable.indicator);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin1, margin2;
            // Edge dots get the x1 margin on their outer side: for 3 dots the margins are (x1,
            // x2), (x2, x2), (x2, x1).
            if (i == 0) {
                margin1 = getResources().getDimensionPixelSize(AppResources.dimen.x1); margin2 = getResources().getDimensionPixelSize(AppResources.dimen.x2);
            } else if (i == alarmItem.imageCount() - 1) {
                margin1 = getResources().getDimensionPixelSize(AppResources.dimen.x2); margin2 = getResources().getDimensionPixelSize(AppResources.dimen.x1);
            } else {
                margin1 = margin2 = getResources().getDimensionPixelSize(AppResources.dimen.x2);
            }
            lp.setMargins(margin1, 0, margin2, 0);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            indicator.setLayoutParams(lp);
            indicatorContainer.addView(indicator, i);
            indicatorViews.add(indicator);
        }

        // Highlights the dot for the page the pager is on now.
        selectIndicator(imageViewPager.getCurrentItem());
    }

    private void playVideo() {
        // Opens the player only when the alarm has a video URL.
        if (alarmItem.video_url != null) {
            AlarmNavigator.startAlarmPlayer(getContext(), alarmItem);
        }
    }

    private void restartAutoLoop() {
        // Never starts a loop for zero or one image; this is what keeps the handler's modulo safe.
        if (alarmItem.imageCount() <= 1) return;

        imageViewPager.setCurrentItem(0);
        // Clears any pending tick first, so repeated calls leave just one loop running.
        autoLoopHandler.removeMessages(0);
        autoLoopHandler.sendEmptyMessageDelayed(0, 1300);
    }

    private void selectIndicator(int index) {
        // Nothing to update when no dots were built. Otherwise index must be below the dot count,
        // which matches the image count.
        if (indicatorViews.isEmpty()) {
            return;
        }
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (i != index) {
                ((View) indicatorViews.get(i)).setEnabled(false);
            }
        }
        ((View) indicatorViews.get(index)).setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The play button only acts when the alarm is a video; other clicks are ignored.
        if (v.getId() == AppResources.id.iv_video_play && alarmItem.isVideo()) {
            playVideo();
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Syncs the dot on every scroll-state change, reading the pager's current item instead
            // of a callback argument.
            selectIndicator(imageViewPager.getCurrentItem());
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Cleared while a finger is down or moving on an image and set again on up or cancel. The
         * auto-loop handler reads it before each page change.
         */
        public boolean autoScrollEnabled = true;

        @Override
        public int getCount() {
            return alarmItem.imageCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (alarmItem.imageCount() < position) {
                return null;
            }
            String url = alarmItem.getUrl(1, position);
            View bitmapView = LayoutInflater.from(getContext()).inflate(AppResources.layout.alarm_multi_pagers, null);
            ImageView videoPlay = bitmapView.findViewById(AppResources.id.iv_video_play);
            // The play button is shown on every page of a video alarm and sends clicks to the
            // fragment's onClick.
            videoPlay.setVisibility(alarmItem.isVideo() ? View.VISIBLE : View.GONE);
            videoPlay.setOnClickListener(AlarmImageFragment.this);

            final GestureImageView imageView = bitmapView.findViewById(AppResources.id.gesture_image_veiw);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (((AlarmDetailImageActivity) getActivity()).getBackground() == AlarmDetailImageActivity.BackgroundMode.BLACK) {
                //黑夜模式，充满整个屏幕
                RelativeLayout.LayoutParams originParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // In black mode the image view's own layout params fill the screen height and
                // horizontal stretching is turned off.
                originParams.height = LayoutParams.MATCH_PARENT;
                imageView.setStretchBmpInHorizontal(false);
                imageView.setLayoutParams(originParams);
            } else {
                //白天模式，设置窄屏显示
                if (deviceManager == null) {
                    deviceManager = DeviceManager.getInstance();
                }
                deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem device) {
                        if (device != null && device.isNarrowScreenDevice()) {
                            // Narrow-screen devices get a 16:9 box across the screen width: a 1080
                            // px wide screen gives 1080 * 9 / 16 = 607 px after integer division.
                            params.height = DisplayUtil.getScreenWidth(context) * 9 / 16;
                            imageView.setStretchBmpInHorizontal(true);
                        } else {
                            params.height = LayoutParams.WRAP_CONTENT;
                            imageView.setStretchBmpInHorizontal(false);
                        }
                        // The fresh params are applied only when the device callback runs, so the
                        // page keeps its inflated size until then.
                        imageView.setLayoutParams(params);
                    }
                });
            }
            // Tapping an image toggles the background and relayouts, the same as an item-down on
            // the pager.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AlarmDetailImageActivity) getActivity()).toggleBackground();
                    refreshForMode();
                }
            });

            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // user's touching, stop autoscroll
                            autoScrollEnabled = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            autoScrollEnabled = false;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // start autoscroll after finger up
                            autoScrollEnabled = true;
                            break;
                    }
                    // Returning false leaves the event to the image's own gesture and click
                    // handling; the listener only tracks the auto-scroll flag.
                    return false;
                }
            });
            alarmRequestManager.loadPhotoBitmap(1, url, new AlarmRequestManager.BitmapListener() {
                @Override
                public void onBitmapLoaded(int code, Bitmap bitmap) {
                    // The starting scale is reset on every callback, even a failed one; the bitmap
                    // is set only on a success code with a bitmap that is not null or recycled.
                    imageView.setStartingScale(-1);
                    if (ErrorCodes.isSuccess(code) && bitmap != null && !bitmap.isRecycled()) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

            // The inflated page is also the key object, which isViewFromObject compares by
            // identity.
            container.addView(bitmapView, 0);
            return bitmapView;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged throws all pages away and
            // builds them again.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the page view that instantiateItem returned as the key for this position.
            container.removeView(view);
        }
    }


    /**
     * The callback does nothing; the listener is only added in onCreate and removed in onDestroy.
     */
    private AlarmRequestManager.AlarmEventListener pageListener = new AlarmRequestManager.AlarmEventListener() {
        @Override
        public void onAlarmChanged(int event, List items, AlarmItem current) {

        }
    };
}
