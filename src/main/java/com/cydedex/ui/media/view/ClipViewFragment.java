/*
 * Shows a dialog for choosing how many minutes of video to clip from a given start time, and
 * passes the choice to a listener. newInstance packs orientation, start time and the OSD flag into
 * the arguments, and onCreate copies them into fields. Those fields then pick the portrait or
 * landscape layout, the window gravity and whether the OSD row is shown. initView restores the
 * last clip length from user preferences into the seek bar, and each seek bar change saves it back
 * and redraws the end time. Confirming reports the seek bar value and the checkbox state through
 * ClipListener.onConfirm and closes the dialog.
 */
package com.cydedex.ui.media.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.library.base.BaseDialogFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.indicator_seekbar.IndicatorSeekBar;
import com.cydedex.ui.activity.StandardActivity;

import app.playback.ClipTipsFragment;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.DateUtils;

public class ClipViewFragment extends BaseDialogFragment implements View.OnClickListener {
    private ClipListener clipListener;
    private long startTime;
    private boolean isPortrait = true;
    private ImageButton closeButton;
    private TextView minClipTimeText;
    private TextView maxClipTimeText;
    private TextView startClippingButton;
    private IndicatorSeekBar seekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView clipTipsText;
    private LinearLayout osdLayout;
    private CheckBox osdCheckBox;
    private boolean showOsd = false;
    private boolean osdEnabled = false;

    /**
     * Values go into the fragment arguments rather than into fields; the keys must match the ones
     * onCreate reads back.
     */
    public static ClipViewFragment newInstance(boolean portrait, long startTime, boolean showOsd) {
        Logger.logDebug();
        Log.e("aaa", "ClipViewFragment");
        ClipViewFragment fragment = new ClipViewFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_orientation", portrait);
        args.putLong("extra_start_time", startTime);
        args.putBoolean("extra_show_osd", showOsd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The end time is the start time plus the seek bar value taken as minutes: progress 3 adds 3 ×
     * 60000 = 180000 ms, so a start shown as 10:00:00 AM gives 10:03:00 AM. Only the time after
     * the prefix is colored, gray for the import brand and the accent color otherwise.
     */
    private void updateEndTimeText() {
        String prefix = getString(AppResources.string.clip_time_end) + " ";
        String endText = prefix + DateUtils.formatInGmtZone("hh:mm:ss a", startTime + seekBar.getProgress() * 60000);
        SpannableString ss = new SpannableString(endText);
        int color = AppUtils.getColor(BrandConfig.isImportBrand() ? AppResources.color.text_color_gray : AppResources.color.color_accent);
        ss.setSpan(new ForegroundColorSpan(color), prefix.length(), endText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        endTimeText.setText(ss);
    }

    public ClipViewFragment setClipListener(ClipListener listener) {
        this.clipListener = listener;
        return this;
    }

    @Override
    protected void initView() {
        super.initView();
        closeButton = mRootView.findViewById(AppResources.id.iv_clip_close);
        minClipTimeText = mRootView.findViewById(AppResources.id.tv_min_clip_time);
        maxClipTimeText = mRootView.findViewById(AppResources.id.tv_max_clip_time);
        startClippingButton = mRootView.findViewById(AppResources.id.tv_start_clipping);
        seekBar = mRootView.findViewById(AppResources.id.seek_bar);
        startTimeText = mRootView.findViewById(AppResources.id.tv_start_time);
        endTimeText = mRootView.findViewById(AppResources.id.tv_end_time);
        clipTipsText = mRootView.findViewById(AppResources.id.clip_sub_tips);
        osdLayout = mRootView.findViewById(AppResources.id.ll_add_osd);
        // INVISIBLE keeps the row's space in the layout when OSD is not offered; while the row is
        // hidden the checkbox cannot be toggled, so osdEnabled stays false.
        osdLayout.setVisibility(showOsd ? View.VISIBLE : View.INVISIBLE);
        osdCheckBox = mRootView.findViewById(AppResources.id.cb_add_osd);
        osdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                osdEnabled = isChecked;
            }
        });
        // Restores the last saved clip length, or 1 when none is saved; the change listener is
        // attached only afterwards, so this restore does not write the preference back.
        seekBar.setProgress(UserPrefs.getUserInt("key_clip_length", 1));
        seekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                // Every change persists the new length so the next dialog opens with it, then
                // refreshes the end time.
                UserPrefs.putUserInt("key_clip_length", ClipViewFragment.this.seekBar.getProgress());
                updateEndTimeText();
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {}

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {}

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
        });
        clipTipsText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startClippingButton.setOnClickListener(this);
        // The import brand uses black for the confirm text and the seek bar indicator text; other
        // brands keep the layout's colors.
        if (BrandConfig.isImportBrand()) {
            startClippingButton.setTextColor(getActivity().getResources().getColor(AppResources.color.black));
            seekBar.getBuilder().setIndicatorTextColor(getActivity().getResources().getColor(AppResources.color.black)).apply();
        }
        // The start time is written once; updateEndTimeText then fills in the end time for the
        // restored progress.
        startTimeText.setText(getString(AppResources.string.clip_time_start) + " " + DateUtils.formatInGmtZone("hh:mm:ss a", startTime));
        updateEndTimeText();
    }

    @Override
    protected boolean manualSetWidth() {
        return isPortrait;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.iv_clip_close) {
            dismiss();
        } else if (id == AppResources.id.tv_start_clipping) {
            Logger.logDebugMessage("clip length = " + seekBar.getProgress());
            // The seek bar value goes out as the clip length in minutes, the same unit the end
            // time display uses.
            clipListener.onConfirm(seekBar.getProgress(), osdEnabled);
            dismiss();
        } else if (id == AppResources.id.clip_sub_tips) {
            StandardActivity.start(getActivity(), ClipTipsFragment.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults match the field initializers, so missing arguments leave portrait, start time 0
        // and no OSD row.
        isPortrait = booleanFromArguments("extra_orientation", isPortrait);
        startTime = longFromArguments("extra_start_time", 0L);
        showOsd = booleanFromArguments("extra_show_osd", showOsd);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Portrait docks the dialog at the bottom and landscape at the right edge, each with its
        // own window animation.
        if (isPortrait) {
            mWindow.setGravity(Gravity.BOTTOM);
            mWindow.setWindowAnimations(AppResources.style.BottomDialog);
        } else {
            mWindow.setGravity(Gravity.RIGHT);
            mWindow.setWindowAnimations(AppResources.style.RightDialog);
        }
        mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Hiding the navigation bar once is undone when the system shows it again, so each
        // visibility change re-applies the immersive sticky flags to hide the bar and keep the
        // content laid out full screen.
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
    }

    @Override
    protected int setLayoutId() {
        Logger.logDebugMessage("isPortScreen = " + isPortrait);
        return isPortrait ? AppResources.layout.media_dialog_clip_port : AppResources.layout.media_dialog_clip_land;
    }

    /**
     * The caller implements this to receive the chosen clip length in minutes and whether OSD
     * should be added.
     */
    public interface ClipListener {
        void onConfirm(int clipLength, boolean addOsd);
    }
}
