/*
 * Lists one tab's alarms for a device, for a device group, or for all devices when none is given,
 * loading them from AlarmMgr in pages of 20 into a pull-to-refresh list. Pulling down reloads from
 * offset 0, and pulling up appends from mNextStart, which OnLoadAlarmsObserver advances after each
 * successful load. In edit mode a tap toggles selection and delSelectAlerts deletes the selection;
 * otherwise a tap opens playback or the alarm browser. Changes go to the listener the host
 * activity attaches, and deletions broadcast by AlarmMgr arrive through an observer registered
 * from initViews until onDestroyView.
 */
package com.cydedex.ui.event;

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
import com.cydedex.ui.event.adapter.AlarmAdapter;
import com.cydedex.ui.media.CameraPlayActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 设备告警列表
 */
@SuppressLint({ "HandlerLeak", "ValidFragment" })
public class DevAlertFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	protected static final String	EXTRA_NULL_CONTENT_DESC	= "no_content_desc";
	protected AlarmAdapter			mAdapter			= null;
	protected DeviceItem			mDeviceItem			= null;
	protected AlarmMgr				mAlarmMgr			= null;
	protected PullToRefreshListView	mListView			= null;
	protected ProgressBar			mProgressBar		= null;
	protected int					mNextStart 			= 0;
	protected RelativeLayout		mContentContainer	= null;
	private View					mEmptyContent		= null;
	protected TextView				mTvImgNoContent		= null;
	protected int 				noContentDesc = 0 ;
	protected int					mType				= 0;
	private boolean					mEditMode			= false;

	// Keeps device, filter flag and empty text in the arguments bundle, which the platform retains
	// across fragment recreation; onCreate reads them back.
	public static DevAlertFragment getInstance(DeviceItem deviceItem, int type, int noContentDesc)
	{
		DevAlertFragment fragment = new DevAlertFragment();

		Bundle args = new Bundle();
		args.putSerializable(DevAlertActivity.EXTRA_DEVICE_ITEM, deviceItem);
		args.putInt("type", type);
		args.putInt(EXTRA_NULL_CONTENT_DESC, noContentDesc);
		fragment.setArguments(args);

		return fragment;
	}
	
	
	// getList returns null, and getSelected and switchSelected need the adapter, until
	// onCreateView has run.
	public List<AlarmItem> getList()
	{
		return mAdapter != null ? mAdapter.getAlerts() : null;
	}

	public Set<AlarmItem> getSelected()
	{
		return mAdapter.getSelected();
	}

	public void switchSelected()
	{
		mAdapter.switchSelected();
	}

	// The flag is stored even without an adapter; initViews passes it to the new adapter, so a tab
	// built during edit mode starts in selection.
	public void setEditMode(boolean edit)
	{
		mEditMode = edit;
		if (mAdapter != null) mAdapter.setEditMode(edit);
	}
	
	public interface OnDataChangedListener
	{
		void onDataChanged(boolean empty);
		void onSelChanged(int selectCount);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// ALERT_FLAG_ALL and txt_no_content are passed as defaults for missing arguments.
		mDeviceItem = (DeviceItem) serializeFromArguments(DevAlertActivity.EXTRA_DEVICE_ITEM);
		mType = intFromArguments("type", DevAlertActivity.ALERT_FLAG_ALL);
		noContentDesc = intFromArguments(EXTRA_NULL_CONTENT_DESC, R.string.txt_no_content);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_events_list, container, false);

		initViews(v);

		startLoadAlarms(true);

		return v;
	}

	@Override
	public void onDestroyView()
	{
		// Resets paging, drops pending loads and removes the observer added in initViews, so a
		// rebuilt view does not register twice.
		mNextStart = 0;

		if (mAlarmMgr != null)
		{
			mAlarmMgr.cancelLoadingTasks();
			mAlarmMgr.removeObserver(mOnDataChangedObserver);
		}

		super.onDestroyView();
	}

	@Override
	protected void initViewsAndEvents()
	{
	}

	protected void initViews(View root)
	{
		mContentContainer = root.findViewById(R.id.content_container);
		mEmptyContent = root.findViewById(R.id.empty_content);
		mTvImgNoContent = root.findViewById(R.id.tvimg_no_content);
		
		// 0 keeps the layout's own empty text.
		if (noContentDesc != 0)
			mTvImgNoContent.setText(noContentDesc);
		
		mListView = root.findViewById(R.id.list_fragment);
		mProgressBar = root.findViewById(R.id.pbar_loading);

		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		mAdapter = new AlarmAdapter(getActivity(), null, mEditMode);
		mListView.setAdapter(mAdapter);
		
		// The list stays hidden behind the progress bar until the first refresh result arrives.
		if( mProgressBar != null ) {
			mListView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		mListView.setOnItemClickListener(this);
		mListView.getRefreshableView().setOnItemLongClickListener(this);

		mListView.setOnRefreshListener(mRefreshListener);
		
		
		mAlarmMgr = AlarmMgr.getInstance();
		if (mAlarmMgr != null)	mAlarmMgr.addObserver(mOnDataChangedObserver);
	}

	protected void showNoContent(boolean isEmpty)
	{
		mContentContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		mEmptyContent.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	protected void startLoadAlarms(boolean refresh)
	{
		// A refresh asks for offset 0, a load-more for mNextStart; each request gets its own
		// observer recording which kind it was.
		int startPos = refresh ? 0 : mNextStart;
		if (mAlarmMgr == null) mAlarmMgr = AlarmMgr.getInstance();

		if (mAlarmMgr != null) {
			if (mDeviceItem == null)
				mAlarmMgr.loadAlarms(null, null, mType, startPos, new OnLoadAlarmsObserver(refresh));
			else {
				if (mDeviceItem.isGroup())
					mAlarmMgr.loadGroupAlarms(mDeviceItem.physical_id, mType, startPos, new OnLoadAlarmsObserver(refresh));
				else
					mAlarmMgr.loadAlarms(mDeviceItem.physical_id, null, mType, startPos, new OnLoadAlarmsObserver(refresh));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// Position pos is treated as adapter item pos - 1, so position 1 is item 0; anything
		// outside the adapter range is ignored.
		if (pos - 1 < 0 || pos - 1 >= mAdapter.getCount()) return;
		
		if (mEditMode) {
			mAdapter.onItemClick(parent, view, pos - 1);
			if (mListener != null) mListener.onSelChanged(mAdapter.getSelected().size());
		} else {
			// A negative real index means the row holds no alarm.
			int index = mAdapter.getRealIndex(pos-1);
			if( index < 0 )
				return;
			
			DeviceItem deviceItem = DeviceMgr.getInstanceDevice((mAdapter.getAlerts().get(index)).from_id);
			long startTime = 0;
			int view_mode = 0;
			int cloud_playback = 0 ;
			if (mAdapter.getAlerts() != null && mAdapter.getAlerts().get(index) != null ) {
				startTime = (mAdapter.getAlerts().get(index)).create_time;
				view_mode = (mAdapter.getAlerts().get(index)).view_mode;
				cloud_playback = (mAdapter.getAlerts().get(index)).cloud_playback;
			}
			// view_mode 2, or view_mode 0 with cloud_playback 1, opens recorded playback at the
			// alarm time on channel 0; any other alarm opens the browser with the full list and
			// its index.
			if( (view_mode == 0 && cloud_playback == 1)  || view_mode == 2 ) { // 本地回放告警
				startPlayActivity(deviceItem, 0, startTime);
			}
			else {
				Intent intent = new Intent(getActivity(), AlarmBrowserActivity.class);
				intent.putExtra("alarm_list", (Serializable) mAdapter.getAlerts());
				intent.putExtra("select_index", index );
				intent.putExtra("device_item", mDeviceItem);
				
				if( getParentFragment() != null )
					getParentFragment().startActivity(intent);				
				else
					startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Outside edit mode the press is consumed and enters edit mode only when there is no
		// device or the device is owned; in edit mode it is not consumed.
		if (!mEditMode)
		{
			if (mDeviceItem == null || mDeviceItem.isOwned())
			{
				DevAlertActivity activity = (DevAlertActivity) getActivity();
				activity.setEditMode(true);
			}
			return true;
		}
		else
			return false;
	}

	protected void startPlayActivity(DeviceItem deviceItem, int channel, long startTime)
	{
		// Types 0, 1, 2, 7, 14 and 65535 get CameraPlayActivity with a channel, 3 and 8 the
		// doorbell player, 6 CameraPlayActivity without a channel; any other type opens nothing.
		Intent intent = null;
		switch (deviceItem.type())
		{
		case 0: // IPC
		case 1:
		case 2:
		case 7:
		case 14:
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("device_channel", channel);
			intent.putExtra("play_type", 2);
			if (startTime != 0) intent.putExtra("start_time", startTime);
			break;
		case 3: // doorbell
		case 8:
			intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("play_type", 2);
			if (startTime != 0) intent.putExtra("start_time", startTime);
			break;
		case 6: // 门灯
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("play_type", 2);
			if (startTime != 0) intent.putExtra("start_time", startTime);
			break;
		case 65535:
			intent = new Intent(mContext, CameraPlayActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("device_channel", channel);
			intent.putExtra("play_type", 2);
			if (startTime != 0) intent.putExtra("start_time", startTime);
		}

		if (intent != null) startActivity(intent);
	}

	class OnLoadAlarmsObserver implements AlarmMgr.OnLoadAlarmsListener
	{
		boolean	mIsRefresh	= false;

		public OnLoadAlarmsObserver(boolean refresh)
		{
			mIsRefresh = refresh;
		}

		@Override
		public void onResult(int result, List<AlarmItem> lst, int remain)
		{

			if (mIsRefresh && mProgressBar != null ) {
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			
			// Stops the pull indicator regardless of result; on failure the list and mNextStart
			// are left unchanged.
			mListView.onRefreshComplete();

			if (NetUtil.IsSuccess(result))
			{
				if (mIsRefresh)
				{
					// Offsets step by 20: a refresh sets 20 and each load-more adds 20, so after a
					// refresh and two pull-ups the next request starts at 60.
					mNextStart = 20;
					mAdapter.setAlerts(lst);
				}
				else
				{
					mNextStart += 20;
					mAdapter.addAlerts(lst);
				}
				
				mAdapter.notifyDataSetChanged();
				showNoContent(mAdapter.isEmpty());
				
				if (mListener != null) mListener.onDataChanged(mAdapter.isEmpty());
			}
		}
	}
	
	
	public void delSelectAlerts()
	{
		// On success only the ids returned in del are removed. The host then gets the empty state,
		// plus the new selection count while editing.
		Set<AlarmItem> delList = mAdapter.getSelected();
		mAlarmMgr.delAlarms(delList, new AlarmMgr.OnDeleteAlarmListener() {

			@Override
			public void onResult(int result, List<String> del)
			{
				if (NetUtil.IsSuccess(result))
				{
					mAdapter.deleteAlerts(del);
					if (mListener != null){
						mListener.onDataChanged(mAdapter.isEmpty());
						if (mEditMode ) mListener.onSelChanged(mAdapter.getSelected().size());					
					}
				}
			}
		});
	}
	
	final AlarmMgr.OnDataChangedObserver mOnDataChangedObserver = new AlarmMgr.OnDataChangedObserver()
	{
		@Override
		public void onChanged(int type, List<String> ids)
		{
			// 1: alarms were deleted
			if (type == 1)
			{
				mAdapter.deleteAlerts(ids);
				mAdapter.notifyDataSetChanged();
				showNoContent(mAdapter.isEmpty());
				
				if (mListener != null) mListener.onSelChanged(mAdapter.getSelected().size());
			}
		}
	};
	
	// Set by the host only while this page is visible; when null, callbacks are skipped.
	private OnDataChangedListener mListener = null;

	public void setDataChangedListener(OnDataChangedListener l)
	{
		mListener = l;
	}
	
	private PullToRefreshBase.OnRefreshListener2 mRefreshListener = new PullToRefreshBase.OnRefreshListener2(){

		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			startLoadAlarms(true);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			startLoadAlarms(false);
		}
	};
}
