/*
 * Shows a device's alarms in a pull-to-refresh list and, when a row is tapped, opens either a
 * playback screen or a single-alarm browser. getInstance stores the device in the arguments, and
 * onCreate reads it back and registers with the shared alarm manager before onCreateView builds
 * the list and starts the first load. Each load gets its own OnLoadAlarmsObserver, which either
 * replaces or appends rows and advances the paging offset mNextStart. mOnDataChangedObserver drops
 * rows that the manager reports as removed, and onDestroy cancels loads and unregisters that
 * observer.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceInfo;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.manager.AlarmMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.event.adapter.AlarmAdapter;
import com.cydedex.ui.media.CameraPlayActivity;

import java.io.Serializable;
import java.util.List;

@SuppressLint({"HandlerLeak", "ValidFragment"})
public class AlarmFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public final int TYPE_ALL = 0;

    private PullToRefreshListView mListView;
    private ProgressBar mProgressBar;
    private View mEmptyContent;
    private AlarmAdapter mAdapter;

    private DeviceInfo mDeviceInfo = null;
    protected AlarmMgr mAlarmMgr = null;
    // Offset passed to the next pull-up load. It is set to 20 after a successful refresh and
    // raised by 20 after each successful append, so it stays unchanged when a load fails.
    protected int mNextStart = 0;

    public AlarmFragment() {
    }

    // The device is stored under "device_item", the same key that onCreate reads back, so it is
    // kept in the arguments when the system re-creates the fragment.
    public static AlarmFragment getInstance(DeviceInfo item) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Needs onCreateView to have run first, since mAdapter is only created in initViews.
    public List<AlarmItem> getList() {
        return mAdapter.getAlerts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceInfo = (DeviceInfo) serializeFromArguments("device_item");
        // The manager must be set here, before onCreateView, because initViews uses it to start
        // the first load.
        mAlarmMgr = AlarmMgr.getInstance();
        mAlarmMgr.addObserver(mOnDataChangedObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);
        initViews(view);
        return view;
    }

    private String deviceId() {
        // Null when no device was passed, and that null id is handed to the manager as is.
        return mDeviceInfo != null ? mDeviceInfo.Id : null;
    }

    private String accessId() {
        return mDeviceInfo != null && mDeviceInfo.accessItem != null ? mDeviceInfo.accessItem.physical_id : null;
    }

    @Override
    public void onDestroy() {
        // Stops loads started for this fragment and then detaches the change observer, undoing the
        // registration made in onCreate.
        mAlarmMgr.cancelLoadingTasks();
        mAlarmMgr.removeObserver(mOnDataChangedObserver);
        super.onDestroy();
    }

    @Override
    protected void initViewsAndEvents() {

    }

    private void initViews(View container) {
        mEmptyContent = container.findViewById(R.id.empty_content);
        mListView = container.findViewById(R.id.list_fragment);
        mProgressBar = container.findViewById(R.id.pbar_loading);
        // BOTH enables pull-down, which reloads from offset 0, and pull-up, which loads from
        // mNextStart; mRefreshListener handles both.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(mRefreshListener);
        mAdapter = new AlarmAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // The list stays hidden behind the spinner until the first refresh result arrives in
        // OnLoadAlarmsObserver.
        if (null != mProgressBar) {
            mListView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mListView.setOnItemClickListener(this);
        // The first load is a refresh, so its result replaces the adapter contents and reveals the
        // list.
        mAlarmMgr.loadAlarms(deviceId(), accessId(), 0, 0, new OnLoadAlarmsObserver(true));
    }

    private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            mAlarmMgr.loadAlarms(deviceId(), accessId(), 0, 0, new OnLoadAlarmsObserver(true));
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Example: after a refresh mNextStart is 20, so this requests from 20, and a
            // successful result appends the rows and moves it to 40.
            mAlarmMgr.loadAlarms(deviceId(), accessId(), 0, mNextStart, new OnLoadAlarmsObserver(false));
        }
    };

    private void showNoContent(boolean isNoContent) {
        mEmptyContent.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
    }

    // Handles one load result. mIsRefresh chooses between replacing and appending, and decides
    // whether the loading spinner is dismissed.
    class OnLoadAlarmsObserver implements AlarmMgr.OnLoadAlarmsListener {

        boolean mIsRefresh;

        public OnLoadAlarmsObserver(boolean refresh) {
            mIsRefresh = refresh;
        }

        @Override
        public void onResult(int result, List<AlarmItem> lst, int remain) {
            if (mIsRefresh && mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
            // Runs for every result, failed or not, so the pull indicator always stops; the
            // adapter is only changed on success.
            mListView.onRefreshComplete();
            if (NetUtil.IsSuccess(result)) {
                if (mIsRefresh) {
                    mNextStart = 20;
                    mAdapter.setAlerts(lst);
                } else {
                    mNextStart += 20;
                    mAdapter.addAlerts(lst);
                }
                mAdapter.notifyDataSetChanged();
                // The empty view follows the adapter after each change; for example, a refresh
                // that returns no alarms shows it.
                showNoContent(mAdapter.isEmpty());

            }
        }

    }

    AlarmMgr.OnDataChangedObserver mOnDataChangedObserver = new AlarmMgr.OnDataChangedObserver() {

        @Override
        public void onChanged(int code, List<String> lst) {
            // 1: alarms were removed
            if (code == 1) {
                // lst holds the ids of the removed alarms for the adapter to drop; other codes are
                // ignored.
                mAdapter.deleteAlerts(lst);
                mAdapter.notifyDataSetChanged();
                showNoContent(mAdapter.isEmpty());
            }
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The list position is one ahead of the adapter row, so pos 1 maps to row 0. Position 0
        // and positions past the last row are ignored.
        if(pos - 1 >= 0 && pos - 1 < mAdapter.getCount()) {
            mAdapter.onItemClick(parent, view, pos - 1);
            // getRealIndex turns the visible row into an index into getAlerts(), and a negative
            // value opens nothing.
            int index = mAdapter.getRealIndex(pos - 1);
            if (index >= 0) {
                long startTime = 0;
                int view_mode = 0, cloud_playback = 0;
                if (mAdapter.getAlerts() != null
                        && mAdapter.getAlerts().get(index) != null) {
                    startTime = mAdapter.getAlerts().get(index).create_time;
                    view_mode = mAdapter.getAlerts().get(index).view_mode;
                    cloud_playback = mAdapter.getAlerts().get(index).cloud_playback;

                }
                DeviceItem deviceItem = DeviceMgr.getInstanceDevice(mAdapter.getAlerts().get(index).from_id);
                // Playback opens when view_mode is 2, or when view_mode is 0 with cloud_playback
                // 1. Every other combination goes to the browser with the full list and the tapped
                // index.
                if ((view_mode == 0 && cloud_playback == 1) || view_mode == 2) {
                    startPlayActivity(deviceItem, 0, startTime);
                } else {
                    Intent intent = new Intent(getActivity(), AlarmBrowserActivity.class);  // 浏览单次事件activity
                    intent.putExtra("alarm_list", (Serializable) mAdapter.getAlerts());
                    intent.putExtra("select_index", index);
                    intent.putExtra("device_id", deviceId());
                    // When this fragment is nested, the browser is started through the parent
                    // fragment.
                    if (getParentFragment() != null) {
                        getParentFragment().startActivity(intent);
                    } else {
                        startActivity(intent);
                    }
                }
            }
        }
    }

    // Picks the playback screen from the device type. device_channel is only added for types 0, 1,
    // 2, 7, 14 and 65535, and a startTime of 0 leaves start_time out. An unlisted type creates no
    // intent, so nothing starts.
    protected void startPlayActivity(DeviceItem item, int channel, long startTime) {
        Intent intent = null;
        switch (item.type()) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 14:
                intent = new Intent(mContext, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", 2);
                if (startTime != 0)
                    intent.putExtra("start_time", startTime);
                break;
            case 3:
            case 8:
                intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("play_type", 2);
                if (startTime != 0)
                    intent.putExtra("start_time", startTime);
                break;
            case 6:
                intent = new Intent(mContext, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("play_type", 2);
                if (startTime != 0)
                    intent.putExtra("start_time", startTime);
                break;
            case 65535:
                intent = new Intent(mContext, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", 2);
                if (startTime != 0)
                    intent.putExtra("start_time", startTime);
                break;
            default:
                break;
        }

        if (null != intent) {
            startActivity(intent);
        }
    }
}
