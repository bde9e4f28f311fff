/*
 * Shows a device's alarms for one day, either as a pull-to-refresh vertical list or as a
 * horizontal scrolling grid, and lets the user filter them, pick one to drive playback, or
 * long-press one to browse its recognised faces. setup must run before anything else, because it
 * stores the device, orientation and playback kind and builds the AlarmListAdapter that both views
 * share. setQueryTime, setUpdateDeviceItem, the filter popup and pulls on the list all end in
 * loadAlarms or loadAlarmsByType, which ask AlarmRequestManager for a page. AlarmLoadCallback then
 * filters that page, merges it into the adapter, sets the footer and spinners, and keeps the last
 * item's time as the cursor for the next page.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DataResponse;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.HorizontalScrollGridView;
import com.cydedex.support.widget.PlayAlarmFacesPopupWnd;
import com.cydedex.support.widget.PlayAlarmFilterPopupWnd;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.adapter.AlarmListAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import account.AlarmRequestManager;
import app.cytelin.CyteLinFragment;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.CommonUtils;

public class CameraPlaybackAlertView extends LinearLayout implements AdapterView.OnItemClickListener, HorizontalScrollGridView.OnSelectListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{
    // Top Filter
    private View filterView;
    /**
     * Both filter values start empty and are replaced only by the filter popup's result; every
     * later query passes them along, including load-more pages.
     */
    private String filterType = ""; //报警筛选
    private String filterKeyword = ""; //关键字
    private PlayAlarmFilterPopupWnd filterPopup;
    private PlayAlarmFacesPopupWnd facesPopup;
    // Vertical Alarm List
    private View alertVerticalView;
    private PullToRefreshListView listView;
    private ProgressBar loadingVertical;
    private AlarmListAdapter adapter;
    private View noContentView; //没数据的显示界面
    // Alarm loading
    private AlarmRequestManager alarmQuery = null; //请求管理器,用来请求报警数据
    /**
     * Paging cursor in seconds, taken from the last item of the most recent non-empty page;
     * resetPaging puts it back to 0.
     */
    private long lastCreateTime = 0; //上次加载的最后一条报警的创建时间
    /**
     * Start of the queried day in seconds, set by setQueryTime; a refresh asks for the window from
     * here to 86400 seconds later.
     */
    private long beginTime = 0; //开始时间
    private View listFooter;
    // Horizontal Alarm List
    private View horizontalView;
    private HorizontalScrollGridView horizontalGridView;
    private ProgressBar loadingHorizontal;

    private boolean verticalMode = true; //竖屏模式
    /**
     * Starts at -1 so the first setQueryTime call never matches it and always triggers a load.
     */
    private long queryTime = -1L;
    private boolean needOsd = false;

    /**
     * Only 0 lets loadAlarms and loadAlarmsByType send a request; the value also picks the adapter
     * constructor and how AlarmLoadCallback filters and merges items.
     */
    private int playbackMode = 0; //回放的类型

    private DeviceItem deviceItem;
    // Callback
    private OnTimeSelectListener timeListener;
    private OnAlarmItemClickListener itemListener;
    private AlarmItem targetAlarm;
    /**
     * Index of targetAlarm in the list last given to setData, or -1 when it is absent.
     */
    private int targetPosition = -1;


    /*注释:点击监听器*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_filter:
                View parent = getRootView();
                // A new popup, anchored on the root view, is built on every tap; a chosen filter
                // shows the vertical spinner and restarts from the first page.
                filterPopup = new PlayAlarmFilterPopupWnd(getContext(), parent);
                filterPopup.setOnFilterListener(new PlayAlarmFilterPopupWnd.OnFilterListener() {

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onFilterResult(String type, String keyword) {
                        filterType = type;
                        filterKeyword = keyword;

                        if (loadingVertical != null) {
                            listView.setVisibility(GONE);
                            loadingVertical.setVisibility(VISIBLE);
                        }
                        loadAlarms(true);
                    }
                });
                filterPopup.show();
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The view stays visible only in vertical mode while the screen is portrait; in horizontal
        // mode any configuration change hides it.
        boolean orientation = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (verticalMode) setVisibility(orientation ? VISIBLE : GONE);
        else setVisibility(GONE);
    }


    public void setNeedOsd(boolean needOsd) {
        this.adapter.setNeedOsd(needOsd);
    }

    public void setQueryTime(long queryTime) {
        // A repeated time returns without reloading or showing a spinner. Because queryTime starts
        // at -1, a first call always loads.
        if (this.queryTime == queryTime)
            return;
        this.queryTime = queryTime;

        noContentView.setVisibility(View.GONE);
        if (!verticalMode) {
            if (loadingHorizontal != null) {
                horizontalGridView.setVisibility(GONE);
                loadingHorizontal.setVisibility(VISIBLE);
            }
        } else {
            if (loadingVertical != null) {
                listView.setVisibility(GONE);
                loadingVertical.setVisibility(VISIBLE);
            }
        }
        if (queryTime != 0)
            beginTime = queryTime;
        else {
            // Adds the device's offset to the current time, so that reading the result in GMT
            // gives the device's local wall-clock date and the day start is taken on that date.
            long timeLocal = System.currentTimeMillis() + deviceItem.offset_seconds * 1000L;
            CalendarDate calendar = new CalendarDate(timeLocal, new SimpleTimeZone(0, "GMT"));
            beginTime = calendar.getBeginMillis(); //拿到当天的开始时刻
        }
        // All query times are in seconds; for example queryTime 1,700,000,000,000 ms becomes
        // beginTime 1,700,000,000.
        beginTime /= 1000L;
        loadAlarms(true); //加载报警
    }

    public void setInitView() {
        loadingVertical.setVisibility(VISIBLE);
        listView.setVisibility(VISIBLE);
        horizontalGridView.setVisibility(GONE);
    }

    public void setData(List<AlarmItem> list) {
        loadingVertical.setVisibility(GONE);
        listView.setVisibility(VISIBLE);
        horizontalGridView.setVisibility(GONE);
        // indexOf matches by equals, so the position is -1 when targetAlarm is null or not in the
        // list.
        targetPosition = list.indexOf(targetAlarm);
        Logger.logDebugMessage("targetPos:" + targetPosition);
        adapter.replaceItems(list);
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnTimeSelectListener listener) {
        this.timeListener = listener;
    }

    public void setNewOnItemClickListener(OnAlarmItemClickListener listener) {
        this.itemListener = listener;
    }

    public void setUpdateDeviceItem(DeviceItem device) {
        deviceItem = device;
        loadAlarms(true); //加载报警数据
    }

    public void resetNeedOsd() {
        needOsd = false;
    }

    /**
     * Clears the adapter and the cursor so the next non-refresh load starts from 0 instead of the
     * previous page's time.
     */
    public void resetPaging() {
        if (this.adapter != null)
            this.adapter.release();
        lastCreateTime = 0;
    }

    public void setup(DeviceItem device, boolean mode, int type, AlarmItem alarmItem) {
        deviceItem = device;
        verticalMode = mode;
        playbackMode = type;
        targetAlarm = alarmItem;
        setupAdapter();
    }

    protected void setupAdapter() {
        // Type 0 uses the three-argument constructor; any other type passes the extra 1.
        if (playbackMode == 0)
            adapter = new AlarmListAdapter(getContext(), null, targetAlarm);
        else
            adapter = new AlarmListAdapter(getContext(), null, targetAlarm, 1);

        // Horizontal mode hides the vertical container, shows a spinner until the first page
        // arrives, and reports picks through onSelected instead of item clicks.
        if (!verticalMode) {
            adapter.setMode(2);
            alertVerticalView.setVisibility(GONE);
            horizontalView.setVisibility(VISIBLE);
            if (loadingHorizontal != null) {
                horizontalGridView.setVisibility(GONE);
                loadingHorizontal.setVisibility(VISIBLE);
            }
            horizontalGridView.setAdapter(adapter);
            horizontalGridView.setOnSelectListener(this);
        } else {
            adapter.setMode(1);
            alertVerticalView.setVisibility(VISIBLE);
            horizontalView.setVisibility(GONE);
            if (loadingVertical != null) {
                listView.setVisibility(GONE);
                loadingVertical.setVisibility(VISIBLE);
            }
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Long clicks are set on the inner list returned by getRefreshableView, not on the
            // pull-to-refresh wrapper.
            listView.getRefreshableView().setOnItemLongClickListener(this);
            listView.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Category used by loadAlarmsByType; once it is set, every later pull keeps querying by that
     * category.
     */
    private String aiType = "";

    protected PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            Logger.logDebugMessage("--onPullDownToRefresh--gAiType:" + aiType);
            if (TextUtils.isEmpty(aiType)) {
                loadAlarms(true);
            } else {
                loadAlarmsByType(true, aiType);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            Logger.logDebugMessage("--onPullUpToRefresh--gAiType:" + aiType);
            // With nothing loaded yet, a pull-up acts like a refresh; otherwise it asks for the
            // page after lastCreateTime.
            if (CommonUtils.isListEmpty(getList())) {
                if (TextUtils.isEmpty(aiType)) {
                    loadAlarms(true);
                } else {
                    loadAlarmsByType(true, aiType);
                }
            } else {
                if (TextUtils.isEmpty(aiType)) {
                    loadAlarms(false);
                } else {
                    loadAlarmsByType(false, aiType);
                }
            }
        }
    };

    /*注释:加载报警信息*/
    protected void loadAlarms(boolean refresh) {

        if (refresh)
            listFooter.setVisibility(GONE);

        // With beginTime 1,700,000,000, a refresh uses 1,700,086,400, the end of that day; a
        // load-more uses the last loaded item's time instead.
        long startTime = refresh ? (beginTime + 86400L) : lastCreateTime;

        if (alarmQuery == null)
            alarmQuery = AlarmRequestManager.getInstance(); //实例化报警请求对象
        // A null manager or a non-zero playback mode ends the load without a callback, so any
        // spinner shown beforehand stays visible.
        if (alarmQuery == null || playbackMode != 0)
            return;

        // startTime is passed twice, beside beginTime, with a new callback that records whether
        // this load was a refresh.
        alarmQuery.queryAlarmsLarge(deviceItem.physical_id, null, null, filterKeyword, filterType, startTime, beginTime, startTime, new AlarmLoadCallback(refresh));
    }

    protected void loadAlarmsByType(boolean refresh, String aitype) {
        // Stored before the request so that later pulls from refreshListener repeat this category.
        this.aiType = aitype;

        if (refresh)
            listFooter.setVisibility(GONE);

        long startTime = refresh ? (beginTime + 86400L) : lastCreateTime;

        if (alarmQuery == null)
            alarmQuery = AlarmRequestManager.getInstance(); //实例化报警请求对象
        if (alarmQuery == null || playbackMode != 0)
            return;

        alarmQuery.queryAlarmPageSorted(deviceItem.physical_id, null, null, filterKeyword, filterType, aitype, startTime, beginTime, startTime, new AlarmLoadCallback(refresh));

    }

    protected class AlarmLoadCallback implements AlarmRequestManager.PageListener {
        private boolean isRefresh;

        public AlarmLoadCallback(boolean refresh) {
            isRefresh = refresh;
        }

        @Override
        public void onPageLoaded(int error, List<AlarmItem> lst, int remain) {
            // On error the items, lastCreateTime and the footer stay as they were, but loading
            // ends.
            if (!ErrorCodes.isSuccess(error)) {
                // A failed page leaves the items, cursor and footer untouched and only ends the
                // loading state of the current mode.
                if (verticalMode) {
                    loadingVertical.setVisibility(GONE);
                    listView.setVisibility(VISIBLE);
                    listView.onRefreshComplete();
                } else {
                    loadingHorizontal.setVisibility(GONE);
                    horizontalGridView.setVisibility(VISIBLE);
                }
                return;
            }
            Logger.logDebugMessage("---------lst----:" + lst.size() + " remain:" + remain);
            // 过滤
            if (playbackMode == 0) {
                // Mode 0 keeps only alarms whose cloud_playback is non-zero; other modes keep only
                // those whose view_type is 0. Items are removed from the received list in place.
                for (Iterator<AlarmItem> it = lst.iterator(); it.hasNext(); ) {
                    AlarmItem al = it.next();
                    if (al.cloud_playback == 0) {
                        it.remove();
                    }
                }
            } else {
                for (Iterator<AlarmItem> it = lst.iterator(); it.hasNext(); ) {
                    AlarmItem al = it.next();
                    Logger.logDebugMessage("ai.view_type:" + al.view_type);
                    if (al.view_type != 0) {
                        it.remove();
                    }
                }
            }

            // The timeline is updated only when no filter type is set and something survived
            // filtering.
            if (TextUtils.isEmpty(filterType) && !lst.isEmpty()) {
                adapter.setTimeline(lst);
            }
            // The cursor comes from the last item left after filtering; a create_time of
            // 1,700,050,000,000 ms sets lastCreateTime to 1,700,050,000.
            Logger.logDebugMessage("---------lst----:" + lst.size() + " remain:" + remain);

            // 保存临时值
            if (!CommonUtils.isListEmpty(lst))
                lastCreateTime = lst.get(lst.size() - 1).create_time / 1000L;

            // 加入Adapter
            if (isRefresh) {
                // A refresh replaces the adapter's items and a load-more appends to them, through
                // different adapter calls for mode 0.
                if (playbackMode == 0)
                    adapter.resetItems(lst);
                else
                    adapter.replaceItems(lst);
            } else {
                if (playbackMode == 0)
                    adapter.addFilteredItems(lst);
                else
                    adapter.addItems(lst);
            }
            // The footer is hidden only when the adapter holds items and remain is zero or more; a
            // negative remain or an empty list shows it.
            if (!CommonUtils.isListEmpty(getList()))
                if (remain >= 0)
                    listFooter.setVisibility(GONE);
                else
                    listFooter.setVisibility(VISIBLE);
            else {
                Logger.logDebugMessage("---mListViewFooter-visible-");
                listFooter.setVisibility(VISIBLE);
            }

            // Whichever page arrived, the spinner of the current mode is hidden and only the view
            // for that mode is shown.
            if (!verticalMode) {
                loadingHorizontal.setVisibility(GONE);
                listView.setVisibility(GONE);
                horizontalGridView.setVisibility(VISIBLE);
            } else {
                loadingVertical.setVisibility(GONE);
                listView.setVisibility(VISIBLE);
                horizontalGridView.setVisibility(GONE);
            }

            // 停止加载
            if (verticalMode) {
                listView.onRefreshComplete();
            } else {
                // The grid is told the full item count after merging, not the size of this page.
                List<AlarmItem> items = getList();
                if (items != null) {
                    horizontalGridView.setSize(items.size()); //设置gridview的长度
                }
            }
            adapter.notifyDataSetChanged();

            // A non-empty refreshed page posts its first item as the current alarm (event 424).
            // Load-more pages leave the current alarm as it is.
            if (isRefresh && !lst.isEmpty()) {
                NavigationHelper.openPlayer(new EventMessage(424, lst.get(0)));
            }
        }
    }

    /**
     * Returns null until setup has created the adapter.
     */
    public List<AlarmItem> getList() {
        if (adapter != null) {
            return adapter.getItems();
        }
        return null;
    }

    @Override
    public void dismiss() {

    }


    /*注释:点击*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position = position - 1; // list positions are offset by one
        // The shifted index is checked against the adapter's count before it is used.
        if (position < 0 || position >= adapter.getCount())
            return;

        // the adapter takes the unshifted position here
        adapter.setTargetPosition(position + 1);
        // The highlight is redrawn before any listener runs.
        adapter.notifyDataSetChanged();

        // checkPosition turns the list row into an item index; a negative result or a null item
        // ends the click.
        position = adapter.checkPosition(position);
        if (position < 0 || adapter.getItems() == null || adapter.getItems().get(position) == null)
            return;

        // Mode 0 reports the alarm's create_time and posts it as the current alarm (event 424);
        // other modes only hand the item to itemListener.
        if (playbackMode == 0) {
            long time = getList().get(position).create_time;
            if (timeListener != null) {
                timeListener.onTimeSelected(time);
            }
            NavigationHelper.openPlayer(new EventMessage(424, adapter.getItem(position)));
        } else {
            if (itemListener != null) {
                itemListener.onAlarmItemSelected(getList().get(position));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        position = position - 1; // list positions are offset by one
        if (position < 0 || position >= adapter.getCount())
            return true;

        // Same shift and checkPosition mapping as a click; every early exit still returns true, so
        // the long press is consumed.
        position = adapter.checkPosition(position);
        if (position < 0)
            return true;

        List<AlarmItem> list = adapter.getItems();
        if (list == null)
            return true;

        AlarmItem item = list.get(position);
        if (item == null || CommonUtils.isListEmpty(item.people_list) || !CommonUtils.isListEmpty(item.stranger_list)) {
            // only alarms with known faces and no strangers open the faces popup
            return true;
        }

        View p = getRootView();
        facesPopup = new PlayAlarmFacesPopupWnd(getContext(), p, item.people_list);
        facesPopup.setOnFilterListener(new PlayAlarmFacesPopupWnd.OnSelectListener() {

            @Override
            public void onDismiss() {

            }

            @Override
            public void onSelectResult(DataResponse.FaceQueryData.DeviceFace item) {
                // Opens StandardActivity hosting CyteLinFragment, with the chosen face passed
                // under "device_item".
                Intent intent = new Intent(getContext(), StandardActivity.class);
                intent.putExtra("extra_fragment", CyteLinFragment.class);
                intent.putExtra("device_item", item);
                getContext().startActivity(intent);
            }
        });
        facesPopup.show();

        return true;
    }


    /*注释:选择*/
    @Override
    public void onSelected(int index, boolean updateDate) {
        // The grid's index is used as it is, with no shift; a negative index or a null item is
        // ignored.
        if (index < 0 || adapter.getItems() == null || adapter.getItems().get(index) == null)
            return;

        long currentTime = ((AlarmItem) adapter.getItems().get(index)).create_time;
        if (timeListener != null) {
            timeListener.onTimeSelected(currentTime);
        }
    }

    /*注释:初始化*/
    public CameraPlaybackAlertView(Context context) {
        this(context, null);
    }


    public CameraPlaybackAlertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPlaybackAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the layout and finds the child views; no adapter exists until setup is called.
        inflate(context, R.layout.media_view_playback_alert, this);

        filterView = findViewById(R.id.tv_filter);
        // Vertical Alarm List
        alertVerticalView = findViewById(R.id.alert_vertical);
        listView = findViewById(R.id.dev_play_alert_list_view);
        loadingVertical = findViewById(R.id.pbar_loading_vertical);
        noContentView = findViewById(R.id.tv_no_content);
        // Allows both pull-down, which reloads the day, and pull-up, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // 加载更多
        listFooter = LayoutInflater.from(context).inflate(R.layout.layout_camera_play_back_alert_footer, null);
        // The footer belongs to the inner list and stays hidden until a page result shows it.
        listView.getRefreshableView().addFooterView(listFooter);
        listFooter.setVisibility(GONE);

        // Horizontal Alarm List
        horizontalView = findViewById(R.id.alert_horizontal);
        horizontalGridView = findViewById(R.id.alert_horizontal_scroll_grid_view);
        loadingHorizontal = findViewById(R.id.pbar_loading_horizontal);
        filterView.setOnClickListener(this);
    }

    /**
     * Receives an alarm's create_time value unchanged, from a list click in mode 0 or from a grid
     * selection.
     */
    public interface OnTimeSelectListener {
        void onTimeSelected(long time);
    }

    public interface OnAlarmItemClickListener {
        void onAlarmItemSelected(AlarmItem item);
    }
}
