/*
 * Shows one alert list for a room, filtered by the type passed in its arguments and loaded from
 * AlarmMgr in pages through pull-down refresh and pull-up load-more. The host activity switches
 * edit mode on it and reads its list and selection; the fragment reports load results, deletions
 * and selection changes back through OnDataChangedListener when one is set. In normal mode a tap
 * opens playback or an alert browser for the tapped alert, and a long press asks the host to enter
 * edit mode. It observes AlarmMgr for alarms deleted elsewhere, registering when views are built
 * and unregistering when they are destroyed.
 */
package com.cydedex.ui.event.mode.room;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.manager.AlarmMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.event.AlarmBrowserActivity;
import com.cydedex.ui.event.adapter.AlarmAdapter;
import com.cydedex.ui.media.CameraPlayActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Events Fragment
 * 
 */
@SuppressLint({"HandlerLeak", "ValidFragment"})
public class RoomDevAlertFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @Override
    protected void initViewsAndEvents() {
    }

    // onSelChanged carries the current number of selected alerts; onDataChanged carries whether
    // the list is now empty.
    public interface OnDataChangedListener {
        void onSelChanged(int selectCount);
        void onDataChanged(boolean empty);
    }

    // alarm manager
    protected AlarmMgr mAlarmMgr = null;

    protected AlarmAdapter mAdapter;
    protected RelativeLayout mContentContainer;
    protected ProgressBar mProgressBar;
    protected PullToRefreshListView mListView;
    protected int mType;
    protected int noContentDesc;	//没有数据时相应提示文字
    // Start offset for the next pull-up load; each successful load adds a page of 20, and
    // onDestroyView resets it.
    protected int mNextStart = 0;
    private View mEmptyContent;
    protected TextView mTvImgNoContent;
    private boolean mEditMode;
    protected final static String EXTRA_NULL_CONTENT_DESC = "no_content_desc";

    private PullToRefreshBase.OnRefreshListener2 mRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            startLoadAlarms(true);

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            startLoadAlarms(false);
        }
    };
    
    // Null when this is not the visible page; every callback site checks before calling.
    private OnDataChangedListener mListener = null;

    // Stays -1 when no room id was passed, and startLoadAlarms then sends no request.
    private int mRoomId = -1;


    public static RoomDevAlertFragment getInstance(int roomId, int type, int noContentDesc) {
        RoomDevAlertFragment fragment = new RoomDevAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt(EXTRA_NULL_CONTENT_DESC, noContentDesc);
        bundle.putInt(RoomDevAlertActivity.EXTRA_ROOM_ID, roomId);
        fragment.setArguments(bundle);

        return fragment;
    }
    public List<AlarmItem> getList() {
        return mAdapter.getAlerts();
    }
    public Set<AlarmItem> getSelected() {
        return mAdapter.getSelected();
    }
    public void switchSelected() {
        mAdapter.switchSelected();
    }
    // May be called before the view exists; the value is kept and passed to the adapter when
    // initViews creates it.
    public void setEditMode(boolean edit) {
        mEditMode = edit;
        if (mAdapter != null) {
            mAdapter.setEditMode(edit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mType = intFromArguments("type", 0);

        // Defaults to the generic no-content text when the argument is absent.
        noContentDesc = intFromArguments(EXTRA_NULL_CONTENT_DESC, R.string.txt_no_content);

        mRoomId = intFromArguments(RoomDevAlertActivity.EXTRA_ROOM_ID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);

        initViews(view);
        
        // Each new view starts with a full refresh from offset 0, since onDestroyView reset the
        // paging offset.
        startLoadAlarms(true);
        return view;
    }

    
    @Override
    public void onDestroyView() {
        // Pairs with initViews: the observer is removed here and added again when the view is
        // rebuilt, so one view never holds two registrations. Pending loads are cancelled so their
        // results do not reach views that are being torn down.
        mNextStart = 0;
        if (mAlarmMgr != null) {
            mAlarmMgr.cancelLoadingTasks();
            mAlarmMgr.removeObserver(mOnDataChangedObserver);
        }
        super.onDestroyView();
    }

    protected void initViews(View container) {

        mContentContainer = container.findViewById(R.id.content_container);
        mEmptyContent = container.findViewById(R.id.empty_content);
        mTvImgNoContent = container.findViewById(R.id.tvimg_no_content);
        // Zero keeps the layout's own text.
        if(noContentDesc != 0){
        	mTvImgNoContent.setText(noContentDesc);
        }

        mListView = container.findViewById(R.id.list_fragment);
        mProgressBar = container.findViewById(R.id.pbar_loading);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The adapter starts without alerts and picks up the edit mode already set by the host.
        mAdapter = new AlarmAdapter(getActivity(), null, mEditMode);

        mListView.setAdapter(mAdapter);

        // The list stays invisible behind the spinner until the first refresh result arrives.
        if (mProgressBar != null) {
            mListView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mListView.setOnItemClickListener(this);

        mListView.getRefreshableView().setOnItemLongClickListener(this);

        mListView.setOnRefreshListener(mRefreshListener);

        mAlarmMgr = AlarmMgr.getInstance();

        if (mAlarmMgr != null) {
            mAlarmMgr.addObserver(mOnDataChangedObserver);
        }
    }

    protected void showNoContent(boolean visible) {
        mContentContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        mEmptyContent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final AlarmMgr.OnDataChangedObserver mOnDataChangedObserver = new AlarmMgr.OnDataChangedObserver() {

        @Override
        public void onChanged(int flag, List<String> lst) {
            // 1: alarms were deleted
            if (flag == 1) {
                mAdapter.deleteAlerts(lst);
                mAdapter.notifyDataSetChanged();
                showNoContent(mAdapter.isEmpty());
                if(mListener != null)
                	mListener.onSelChanged(mAdapter.getSelected().size());
            }
        }
    };

    protected void startLoadAlarms(boolean isRefresh) {
        // Example: a refresh always asks for offset 0; after it, two pull-ups ask for 20 and then
        // 40, leaving mNextStart at 60.
        int startPos = isRefresh ? 0 : mNextStart;

        if (mAlarmMgr == null)
            mAlarmMgr = AlarmMgr.getInstance();

        // load the room alarms remote
        if (mAlarmMgr != null && mRoomId != -1)
            mAlarmMgr.loadRoomAlarms(mRoomId, mType, startPos, new OnLoadAlarmsObserver(isRefresh));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // List positions are one ahead of adapter rows, so position 1 is row 0; taps outside the
        // rows are ignored.
        if (position - 1 < 0 || position - 1 >= mAdapter.getCount())
            return;

        if (mEditMode) {
            mAdapter.onItemClick(parent, view, position - 1);
            if(mListener != null)
            	mListener.onSelChanged(mAdapter.getSelected().size());
        } else {
            // Maps the row to an index into getAlerts(); a negative result means the row has no
            // alert to open.
            int index = mAdapter.getRealIndex(position - 1);
            if(index < 0){
                return;
            }
            long startTime = 0;
            int view_mode = 0;
            int cloud_playback = 0;
            if(null != mAdapter.getAlerts() && null != mAdapter.getAlerts().get(index)){
                startTime = mAdapter.getAlerts().get(index).create_time;
                view_mode = mAdapter.getAlerts().get(index).view_mode;
                cloud_playback = mAdapter.getAlerts().get(index).cloud_playback;
            }
            DeviceItem deviceItem = DeviceMgr.getInstanceDevice(mAdapter.getAlerts().get(index).from_id);

            // Opens playback at the alert's creation time when view_mode is 2, or when it is 0
            // with cloud_playback 1; every other alert opens the browser on the whole list at this
            // index.
            if ( (view_mode == 0 && cloud_playback == 1) || view_mode == 2) {
                startPlayActivity(deviceItem, 0, startTime);
            } else {
                Intent intent = new Intent(getActivity(), AlarmBrowserActivity.class);
                intent.putExtra("alarm_list", (Serializable) mAdapter.getAlerts());
                intent.putExtra("select_index", index);
                // When nested in a parent fragment, the parent starts the browser.
                if(getParentFragment() != null){
                    getParentFragment().startActivity(intent);
                }else {
                	startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = false;
        // Only consumed outside edit mode; inside it the long press is returned unconsumed. The
        // host is cast to RoomDevAlertActivity, so this fragment must be placed in that activity.
        if (!mEditMode) {
            consumed = true;
            ((RoomDevAlertActivity) getActivity()).setEditMode(true);
        }
        return consumed;
    }

    // Picks the player by device type and always requests play_type 2; the doorbell types and type
    // 6 send no channel. Types not listed create no intent, so nothing opens. A startTime of 0
    // leaves out start_time.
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
            if(startTime != 0){
                intent.putExtra("start_time", startTime);
            }
            break;
        case 3: // doorbell
        case 8:
            intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("play_type", 2);
            if(startTime != 0){
                intent.putExtra("start_time", startTime);
            }
            break;
        case 6:
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("play_type", 2);
            if(startTime != 0){
                intent.putExtra("start_time", startTime);
            }
            break;
        case 65535: // surveillance group
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("device_channel", channel);
            intent.putExtra("play_type", 2);
            if(startTime != 0){
                intent.putExtra("start_time", startTime);
            }
            break;
        default:
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    class OnLoadAlarmsObserver implements AlarmMgr.OnLoadAlarmsListener {

        boolean mIsRefresh;

        public OnLoadAlarmsObserver(boolean refresh) {
            mIsRefresh = refresh;
        }

        @Override
        public void onResult(int result, List<AlarmItem> lst, int nextStart) {

            // Only a refresh hides the spinner shown at view creation; the pull-to-refresh
            // indicator is cleared after every result, even a failed one.
            if (mIsRefresh && mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
            mListView.onRefreshComplete();
            // A failed result leaves the list and mNextStart unchanged, so the next pull-up
            // retries the same offset.
            if (NetUtil.IsSuccess(result)) {
                if (mIsRefresh) {
                    // A refresh replaces the list and sets the next offset to one page; load-more
                    // appends and advances by one page.
                    mNextStart = 20;
                    mAdapter.setAlerts(lst);
                } else {
                    mNextStart += 20;
                    mAdapter.addAlerts(lst);
                }
                mAdapter.notifyDataSetChanged();
                showNoContent(mAdapter.isEmpty());
                if(mListener != null)
                	mListener.onDataChanged(mAdapter.isEmpty());
            }
        }
    }
    
    public void delSelectAlerts() {
        // Sends the adapter's current selection to AlarmMgr; only the ids it reports as deleted
        // are removed, and the host gets the empty state plus, in edit mode, the new selection
        // count.
        Set<AlarmItem> delList = mAdapter.getSelected();
        mAlarmMgr.delAlarms(delList, new AlarmMgr.OnDeleteAlarmListener() {

            @Override
            public void onResult(int result, List<String> del) {
                if (NetUtil.IsSuccess(result)) {
                    mAdapter.deleteAlerts(del);
                    if (mListener != null) {
                        mListener.onDataChanged(mAdapter.isEmpty());
                        if (mEditMode)
                            mListener.onSelChanged(mAdapter.getSelected().size());
                    }
                }
            }
        });
    }
    // Passing null detaches the host, as selectTabView does for pages that are not visible.
    public void setDataChangedListener(OnDataChangedListener l) {
        mListener = l;
    }
}
