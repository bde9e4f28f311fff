/*
 * Shows a device's SD card storage and a cloud storage panel on a settings screen, and lets the
 * user format the card. initFragment picks the starting layout from the device's extend flags and
 * online state. When the device is reachable, it asks a DeviceSettingEngine for the SD status.
 * Replies arrive in setEngineObserver, which either draws the card through setSDcardStatus or,
 * once a format has begun, drives the state machine in setFormatStatus. Formatting runs on one
 * IntervalTimer with two listeners: one advances a progress bar and enforces a timeout, the other
 * polls the card status. Capacities, format state and the last drawn card state are fields shared
 * by these callbacks, and onDestroyView releases the engine, timers and dialogs.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.engine.DeviceSettingEngine;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.CircleProgressBar;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;
import com.cydedex.ui.fragment.StandardFragment;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Built through getInstance, which stores the DeviceItem in the arguments Bundle that onCreate
 * reads back.
 */
@SuppressLint("ValidFragment")
public class StorageFragment extends StandardFragment implements View.OnClickListener
{
    /**
     * Cloud panel states handled by setCloudStatus; every call in this class passes NOT_AVAILABLE.
     */
    static final int CLOUD_STATUS_NOT_AVAILABLE = 0;
    static final int CLOUD_STATUS_AVAILABLE = 1;

    /**
     * Values of mFormatStatus. While it is NULL, SD status replies redraw the card; once a format
     * is requested, the same replies decide the format outcome instead.
     */
    static final int FORMAT_STATUS_NULL = 0;
    static final int FORMAT_STATUS_REQUEST = 1;
    static final int FORMAT_STATUS_FORMATTING = 2;
    static final int FORMAT_STATUS_FAILED = 3;
    static final int FORMAT_STATUS_TIMEOUT = 4;
    static final int FORMAT_STATUS_SUCCESS = 5;

    /**
     * Keys read from the JSON reply to the SD status query.
     */
    private static final String KEY_SD_CARD = "sd_card";
    private static final String KEY_USED = "used";
    private static final String KEY_DESC = "desc";
    private static final String KEY_FREE = "free";
    /**
     * Card states: 0 to 4 come straight from the reply's sd_card field, the negative ones are set
     * locally, and -1 is also what a reply without an sd_card key produces.
     */
    private static final int SD_STATUS_AVAILABLE = 0;
    private static final int SD_STATUS_NO_SDCARD = 1;
    private static final int SD_STATUS_LOAD_FAILED = 2;
    private static final int SD_STATUS_FORMATTING = 3;
    private static final int SD_STATUS_OFFLINE = 4;
    private static final int SD_STATUS_NO_SUPPORT = -1;
    private static final int SD_STATUS_QUERY_FAILED = -2;

    protected DeviceItem mDeviceItem;

    private TipsColorTextView mCloudStatusUsed;
    private TipsColorTextView mCloudStatusAvailable;

    private TipsColorTextView mSDcardStatusUsed;
    private TipsColorTextView mSDcardStatusAvailable;
    private TextView mTvDeviceOffline;
    private android.view.View mLocalContainer;
    private android.view.View mCloudContainer;
    private android.view.View mEmptyContainer;
    private android.view.View mIvSDcardEmpty;
    private android.view.View mTvSDcardEmpty;
    private android.view.View mIvCloudEmpty;
    private android.view.View mTvCloudEmpty;
    private TextView mBtnFormat;
    private StoragePieChart mLocalStorage;
    private StoragePieChart mCloudStorage;
    private CovedProgressBar mFormatProgressBar;
    private Dialog mLoadingDlg = null;
    private IntervalTimer mTimer = null;
    private DeviceSettingEngine mDeviceSettingEngine = null;

    /**
     * -255 matches no card state, so the first setSDcardStatus call always redraws; the SUCCESS
     * handling resets it to this value for the same reason.
     */
    private int mSDcardStatus = -255;
    /**
     * Capacities from the last status reply; the labels divide them by 1000 and append G, and the
     * progress timer uses the same scale.
     */
    private float mUsedCapacity = 0;
    private float mFreeCapacity = 0;
    /**
     * Progress-timer ticks since the format request; a count above 60 ends the format as a
     * timeout.
     */
    private int mFormatProgress = 0;
    private int mFormatStatus = FORMAT_STATUS_NULL;
    private ProgressDlg mFormatDlg = null;

    /**
     * Passing the item through arguments rather than a constructor lets the system recreate the
     * fragment with the same device.
     */
    public static StorageFragment getInstance(DeviceItem item)
    {
        StorageFragment fragment = new StorageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Key must match the one used in getInstance.
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_set_storage, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        // Empty-state, chart, offline and format views are looked up inside their own container,
        // so the SD and cloud panels do not share views.
        mLocalContainer = findViewById(R.id.local_container);
        mCloudContainer = findViewById(R.id.cloud_container);
        mEmptyContainer = findViewById(R.id.empty_container);
        mIvSDcardEmpty = mLocalContainer.findViewById(R.id.iv_sdcard_empty);
        mTvSDcardEmpty = mLocalContainer.findViewById(R.id.tv_sdcard_empty);

        mIvCloudEmpty = mCloudContainer.findViewById(R.id.iv_cloud_empty);
        mTvCloudEmpty = mCloudContainer.findViewById(R.id.tips_cloud_empty);

        mCloudStatusUsed = findViewById(R.id.tips_status_cloud_used);
        mCloudStatusAvailable = findViewById(R.id.tips_status_cloud_available);

        mSDcardStatusUsed = findViewById(R.id.tips_status_sdcard_used);
        mSDcardStatusAvailable = findViewById(R.id.tips_status_sdcard_available);
        mLocalStorage = mLocalContainer.findViewById(R.id.cpb_sdcard_storage);
        mCloudStorage = mCloudContainer.findViewById(R.id.cpb_cloud_storage);
        mTvDeviceOffline = mLocalContainer.findViewById(R.id.tv_device_off_line);
        mBtnFormat = mLocalContainer.findViewById(R.id.btn_format);
        mFormatProgressBar = mLocalContainer.findViewById(R.id.format_progress_bar);
        mBtnFormat.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        setTitle(R.string.title_sdcard_manage);
        // Three starting layouts: unsupported (extend 17 missing or no item), offline, or a live
        // query whose reply draws the card.
        if (isSupportSDcardMgr())
        {
            if (mDeviceItem.isOnline())
            {
                // The timer and engine are created only on this branch, so the query, format and
                // teardown paths that use them rely on the device having been supported and online
                // at start.
                mTimer = new IntervalTimer();
                mLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                mDeviceSettingEngine = new DeviceSettingEngine(mDeviceItem.physical_id);
                // The observer is registered before the query is sent, so the reply has a
                // listener.
                mDeviceSettingEngine.Init(setEngineObserver);
                mDeviceSettingEngine.QuerySDStatus();
            }
            else
            {
                setSDcardStatus(SD_STATUS_OFFLINE);
            }
        }
        else
        {
            setSDcardStatus(SD_STATUS_NO_SUPPORT);
        }

        // The cloud panel always starts empty; on the NO_SUPPORT path setSDcardStatus has already
        // done the same.
        setCloudStatus(CLOUD_STATUS_NOT_AVAILABLE);
    }

    @Override
    public void onClick(android.view.View v)
    {
        final int id = v.getId();
        switch (id)
        {
            case R.id.btn_format:
                // Asks for confirmation first, because formatting erases the card.
                DlgHelper.show(mContext, R.string.tip_storage_local_format_title,
                        R.string.tip_storage_local_format_content, R.string.cancel, R.string.txt_sdcard_btn_format, true,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the confirm button starts formatting; cancelling or
                                // dismissing does nothing.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    startFormatting();
                                }
                            }
                        });
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Engine and timers are stopped before super.onDestroyView so no callback reaches views
        // that are going away.
        if (mDeviceSettingEngine != null)
        {
            mDeviceSettingEngine.Uninit();
            mDeviceSettingEngine = null;
        }
        if (mTimer != null)
        {
            mTimer.clearTimer();
        }
        if (mLoadingDlg != null)
        {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
        if (mFormatDlg != null)
        {
            mFormatDlg.dismiss();
            mFormatDlg = null;
        }

        super.onDestroyView();
    }

    /**
     * False when there is no DeviceItem, which sends initFragment down the NO_SUPPORT layout.
     */
    private boolean isSupportSDcardMgr()
    {
        // extend function 17: SD card management
        return (mDeviceItem != null) ? mDeviceItem.isExtendValid(17) : false;
    }

    /**
     * Every device type other than 7 can format; type 7 needs extend 29. Expects mDeviceItem to be
     * non-null.
     */
    private boolean supportFormatSDcard()
    {
        // device type 7 needs extend function 29 to format
        return ((7 != mDeviceItem.type()) || (mDeviceItem.isExtendValid(29)));
    }

    private void setSDcardStatus(int status)
    {
        // Repeating the current state is a no-op, so replies that keep reporting the same code do
        // not redraw.
        if (mSDcardStatus != status)
        {
            mSDcardStatus = status;
            // Unsupported card: the SD panel shows only its empty image and text, and the cloud
            // panel is shown empty beside it.
            if (status == SD_STATUS_NO_SUPPORT)
            {
                // SD card storage not supported: show empty SD card and cloud views
                mLocalContainer.setVisibility(android.view.View.VISIBLE);
                mIvSDcardEmpty.setVisibility(android.view.View.VISIBLE);
                mTvSDcardEmpty.setVisibility(android.view.View.VISIBLE);

                mBtnFormat.setVisibility(android.view.View.GONE);
                mLocalStorage.setVisibility(android.view.View.GONE);
                mSDcardStatusUsed.setVisibility(android.view.View.GONE);
                mSDcardStatusAvailable.setVisibility(android.view.View.GONE);

                mCloudContainer.setVisibility(android.view.View.VISIBLE);
                setCloudStatus(CLOUD_STATUS_NOT_AVAILABLE);
            }
            else
            {
                mLocalContainer.setVisibility(android.view.View.VISIBLE);
                mCloudContainer.setVisibility(android.view.View.GONE);
                mEmptyContainer.setVisibility(android.view.View.VISIBLE);

                // The format button is clickable only for a usable card; every other state,
                // including unknown codes, disables it.
                if (status == SD_STATUS_AVAILABLE)
                {
                    mBtnFormat.setEnabled(true);
                }
                else
                {
                    mBtnFormat.setEnabled(false);
                }
                switch (status)
                {
                    case SD_STATUS_NO_SDCARD:
                    case SD_STATUS_QUERY_FAILED:
                        mIvSDcardEmpty.setVisibility(android.view.View.VISIBLE);
                        mTvSDcardEmpty.setVisibility(android.view.View.VISIBLE);
                        mBtnFormat.setVisibility(android.view.View.GONE);
                        mLocalStorage.setVisibility(android.view.View.GONE);
                        mSDcardStatusUsed.setVisibility(android.view.View.GONE);
                        mSDcardStatusAvailable.setVisibility(android.view.View.GONE);
                        break;

                    case SD_STATUS_AVAILABLE:
                        mIvSDcardEmpty.setVisibility(android.view.View.GONE);
                        mTvSDcardEmpty.setVisibility(android.view.View.GONE);
                        mLocalStorage.setVisibility(android.view.View.VISIBLE);

                        // INVISIBLE rather than GONE keeps the button's space in the layout, so
                        // the panel does not shift between device types.
                        if (supportFormatSDcard())
                        {
                            mBtnFormat.setVisibility(android.view.View.VISIBLE);
                        }
                        else
                        {
                            mBtnFormat.setVisibility(android.view.View.INVISIBLE);
                        }
                        // Example: used 3000, free 13000 gives total 16000, a chart at
                        // 3000*100/16000 = 18.75, and labels 3G and 13G.
                        float total = mUsedCapacity + mFreeCapacity;
                        if (0.0f < total)
                        {
                            mLocalStorage.setmUsedStorage(mUsedCapacity * 100 / total);
                            // "0.##" drops trailing zeros and keeps at most two decimals, so 1234
                            // shows as 1.23G and 2000 as 2G.
                            DecimalFormat format = new DecimalFormat("0.##");
                            mSDcardStatusUsed.setTips(getString(R.string.tip_storage_local_used_storage, format.format(mUsedCapacity / 1000.0f) + "G"));
                            mSDcardStatusAvailable.setTips(getString(R.string.tip_storage_local_free_storage, format.format(mFreeCapacity / 1000.0f) + "G"));
                        }
                        else
                        {
                            // A zero total would divide by zero, so the chart and both labels fall
                            // back to 0.
                            mLocalStorage.setmUsedStorage(0);
                            DecimalFormat format = new DecimalFormat("0.##");
                            mSDcardStatusUsed.setTips(getString(R.string.tip_storage_local_used_storage, format.format((long) 0) + "G"));
                            mSDcardStatusAvailable.setTips(getString(R.string.tip_storage_local_free_storage, format.format((long) 0) + "G"));
                        }
                        break;

                    // Load failure, formatting and offline all hide the chart and the button and
                    // show the same message view.
                    case SD_STATUS_LOAD_FAILED:
                    case SD_STATUS_FORMATTING:
                    case SD_STATUS_OFFLINE:
                        mLocalStorage.setVisibility(android.view.View.GONE);
                        mBtnFormat.setVisibility(android.view.View.GONE);
                        mSDcardStatusUsed.setVisibility(android.view.View.GONE);
                        mSDcardStatusAvailable.setVisibility(android.view.View.GONE);
                        mTvDeviceOffline.setVisibility(android.view.View.VISIBLE);
                        break;

                    // An unknown code only updates container visibility and disables the button,
                    // leaving the inner views as they were.
                    default:
                        break;
                }
            }
        }

    }

    private void setCloudStatus(int status)
    {
        switch (status)
        {
            case CLOUD_STATUS_NOT_AVAILABLE:
                mCloudStorage.setVisibility(android.view.View.GONE);
                mCloudStatusUsed.setVisibility(android.view.View.GONE);
                mCloudStatusAvailable.setVisibility(android.view.View.GONE);
                mIvCloudEmpty.setVisibility(android.view.View.VISIBLE);
                mTvCloudEmpty.setVisibility(android.view.View.VISIBLE);
                break;

            case CLOUD_STATUS_AVAILABLE:
                mCloudStorage.setVisibility(android.view.View.VISIBLE);
                mCloudStatusUsed.setVisibility(android.view.View.VISIBLE);
                mCloudStatusAvailable.setVisibility(android.view.View.VISIBLE);

                // The available state draws a full chart with fixed 0G labels; it does not use any
                // measured cloud capacity.
                mCloudStorage.setmUsedStorage(100f);
                mCloudStatusUsed.setTips(getString(R.string.tip_storage_local_used_storage, "0G"));
                mCloudStatusAvailable.setTips(getString(R.string.tip_storage_local_free_storage, "0G"));
                break;

            default:
                break;
        }
    }

    protected void setFormatStatus(int action)
    {
        // Format states move REQUEST -> FORMATTING -> FAILED, TIMEOUT or SUCCESS. Each later step
        // takes effect only from the state before it, except that FAILED and TIMEOUT are also
        // taken from REQUEST, so stray or repeated events are dropped.
        switch (action)
        {
            // REQUEST is accepted from any state and resets the tick count, so each new format
            // starts a fresh timeout window.
            case FORMAT_STATUS_REQUEST:
                mFormatProgress = 0;
                mBtnFormat.setEnabled(false);
                mFormatStatus = action;
                break;

            case FORMAT_STATUS_FORMATTING:
                if (this.mFormatStatus == FORMAT_STATUS_REQUEST)
                {
                    this.mFormatStatus = action;
                    // Once the device accepts the request, the card status is polled with interval
                    // 5000 on the same timer; replies arrive in setEngineObserver and end the
                    // format there.
                    mTimer.addTimer(new IntervalTimer.OnTimerListener()
                    {
                        @Override
                        public void onTimer(int times)
                        {
                            if(isFragmentValid())
                            {
                                mDeviceSettingEngine.QuerySDStatus();
                            }
                        }

                    }, 5000);
                }
                break;

            case FORMAT_STATUS_FAILED:
            case FORMAT_STATUS_TIMEOUT:
                // Failure is also taken from REQUEST, because the device can reject the operation
                // request before formatting starts.
                if (this.mFormatStatus == FORMAT_STATUS_FORMATTING || this.mFormatStatus == FORMAT_STATUS_REQUEST)
                {
                    this.mFormatStatus = action;
                    mFormatProgress = 0;
                    // clearTimer stops both the progress and the polling listeners.
                    mTimer.clearTimer();
                    mBtnFormat.setEnabled(true);
                    mFormatProgressBar.setVisibility(android.view.View.INVISIBLE);
                    mBtnFormat.setVisibility(android.view.View.VISIBLE);
                    UIHelper.showToast(mContext, R.string.tip_failed);
                }
                break;

            case FORMAT_STATUS_SUCCESS:
                if (this.mFormatStatus == FORMAT_STATUS_FORMATTING)
                {
                    this.mFormatStatus = action;
                    mFormatProgress = 0;
                    mTimer.clearTimer();
                    mBtnFormat.setEnabled(true);
                    // After a format the whole card is free: used 3000 and free 13000 become used
                    // 0 and free 16000, and the total stays the same.
                    mFreeCapacity += mUsedCapacity;
                    mUsedCapacity = 0;
                    // The card is usually already AVAILABLE, so the sentinel forces
                    // setSDcardStatus past its no-change check to redraw the chart at 0%.
                    mSDcardStatus = -255;
                    setSDcardStatus(SD_STATUS_AVAILABLE);
                    mBtnFormat.setVisibility(android.view.View.INVISIBLE);
                    // The button stays hidden until the progress bar finishes its completion
                    // animation; the success toast appears only then.
                    mFormatProgressBar.setDone(new CovedProgressBar.OnFinishListener()
                    {
                        @Override
                        public void onFinish()
                        {
                            mFormatProgressBar.setVisibility(android.view.View.INVISIBLE);
                            mBtnFormat.setVisibility(android.view.View.VISIBLE);
                            UIHelper.showToast(mContext, R.string.tip_success);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Handles engine replies: type 31 is a status query, type 32 is the answer to an operation
     * request.
     */
    final DeviceSettingEngine.OnSetEngineListener setEngineObserver = new DeviceSettingEngine.OnSetEngineListener()
    {
        @Override
        public void onResult(int type, boolean success, String data)
        {
            Logger.d("setEngineObserver", "code:" + type);
            Logger.d("setEngineObserver", "content:" + data);
            // Replies that arrive when isFragmentValid() is false are ignored, so views are never
            // touched after teardown.
            if(isFragmentValid())
            {
                switch (type)
                {
                    case 31: // SD card status query
                        // The loading dialog is only for the first query; later polls find it
                        // null.
                        if (mLoadingDlg != null)
                        {
                            mLoadingDlg.dismiss();
                            mLoadingDlg = null;
                        }
                        if (success)
                        {
                            Map<String, String> mapconfig = JsonUtils.parseJson(data, new String[]{
                                    KEY_DESC, KEY_FREE, KEY_SD_CARD, KEY_USED,});

                            // An empty parse result leaves the current display unchanged.
                            if (data == null || mapconfig.size() == 0)
                            {
                                break;
                            }
                            // A missing sd_card key leaves -1, which setSDcardStatus draws as the
                            // unsupported layout.
                            int card = -1;
                            if (mapconfig.containsKey(KEY_SD_CARD))
                            {
                                // Integer.valueOf and Float.valueOf throw NumberFormatException on
                                // non-numeric text, and nothing here catches it.
                                card = Integer.valueOf(mapconfig.get(KEY_SD_CARD));
                            }
                            float free = 0;
                            if (mapconfig.containsKey(KEY_FREE))
                            {
                                free = Float.valueOf(mapconfig.get(KEY_FREE));
                            }
                            float used = 0;
                            if (mapconfig.containsKey(KEY_USED))
                            {
                                used = Float.valueOf(mapconfig.get(KEY_USED));
                            }
                            // Capacities are taken only while no format has been requested; during
                            // a format, setFormatStatus(SUCCESS) derives them itself.
                            if (mFormatStatus == FORMAT_STATUS_NULL)
                            {
                                mFreeCapacity = free;
                                mUsedCapacity = used;
                                setSDcardStatus(card);
                            }
                            else if (card == SD_STATUS_AVAILABLE)
                            {
                                // During a format, card 0 means success and card 2 means failure;
                                // any other code, such as 3 while still formatting, leaves polling
                                // and the timeout running.
                                setFormatStatus(FORMAT_STATUS_SUCCESS);
                            }
                            else if (card == SD_STATUS_LOAD_FAILED)
                            {
                                setFormatStatus(FORMAT_STATUS_FAILED);
                            }
                        }
                        else
                        {
                            // A failed poll during a format is ignored; the progress timer's
                            // timeout ends the format if no answer comes.
                            if (mFormatStatus == FORMAT_STATUS_NULL)
                            {
                                setSDcardStatus(SD_STATUS_QUERY_FAILED);
                            }
                        }
                        break;

                    // A successful request moves REQUEST to FORMATTING, which starts polling; a
                    // rejected one fails the format.
                    case 32: // SD card operation request
                        if (success)
                        {
                            setFormatStatus(FORMAT_STATUS_FORMATTING);
                        }
                        else
                        {
                            setFormatStatus(FORMAT_STATUS_FAILED);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Ticks once per interval while formatting. It counts ticks, draws the count on the progress
     * bar and times out once the count passes the limit.
     */
    final IntervalTimer.OnTimerListener mProgressTimer = new IntervalTimer.OnTimerListener()
    {
        @Override
        public void onTimer(int times)
        {
            if(isFragmentValid())
            {
                // Every branch uses a limit of 60, so the capacity test does not change the limit:
                // ticks 1 to 60 draw progress 1 to 60, and tick 61 ends the format as TIMEOUT.
                int maxProgress = 60;
                if (0 != mFreeCapacity)
                {
                    // Same scale as the G labels, so 16000 gives 16.
                    Float total = (mFreeCapacity + mUsedCapacity) / 1000;
                    if (total <= 16)
                    {
                        mFormatProgress++;
                        maxProgress = 60;
                    }
                    else if (total <= 32)
                    {
                        mFormatProgress++;
                        maxProgress = 60;
                    }
                    else
                    {
                        mFormatProgress++;
                        maxProgress = 60;
                    }
                }
                else
                {
                    mFormatProgress++;
                }

                // TIMEOUT clears the timer, so no tick follows it; progress is drawn only while a
                // format is pending or running.
                if (mFormatProgress > maxProgress)
                {
                    setFormatStatus(FORMAT_STATUS_TIMEOUT);
                }
                else if (mFormatStatus == FORMAT_STATUS_REQUEST || mFormatStatus == FORMAT_STATUS_FORMATTING)
                {
                    mFormatProgressBar.setmProgress(mFormatProgress);
                }
            }

        }
    };

    /**
     * Runs only after the user confirms, and needs the engine and timer that initFragment creates
     * for an online device.
     */
    private void startFormatting()
    {
        mDeviceSettingEngine.OperateSD(1);  // 1: format

        // start a timer immediately for progress update
        mTimer.addTimer(mProgressTimer, 100);
        setFormatStatus(FORMAT_STATUS_REQUEST);

        mFormatProgressBar.setVisibility(android.view.View.VISIBLE);
        mBtnFormat.setVisibility(android.view.View.INVISIBLE);
    }

    /**
     * Modal dialog with a circular progress bar and a fixed formatting message; its bar exists
     * only after the dialog's onCreate has run.
     */
    static class ProgressDlg extends Dialog
    {
        private CircleProgressBar mProgressBar = null;

        public ProgressDlg(Context context)
        {
            super(context, R.style.loadingDialogStyle);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.layout_dialog_progress);
            TextView tvMsg = findViewById(R.id.tv_message);
            mProgressBar = findViewById(R.id.cpb_progress);
            tvMsg.setText(R.string.tip_storage_local_format_running);
        }

        /**
         * Returns 0 until onCreate has created the bar.
         */
        public synchronized int getProgress()
        {
            return mProgressBar == null ? 0 : mProgressBar.getProgress();
        }

        /**
         * Calls made before onCreate are dropped rather than stored.
         */
        public void setProgress(int progress)
        {
            if (mProgressBar != null)
                mProgressBar.setProgress(progress);
        }
    }
}
