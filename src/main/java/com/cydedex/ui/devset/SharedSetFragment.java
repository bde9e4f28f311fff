/*
 * Shows the settings screen for a device shared with the current user. The device arrives as a
 * serializable argument, and initView filters the static ALL_ITEMS table by the device's
 * permission signs into a grid. The grid adapter pads the last row with blank cells, and taps on
 * enabled cells open the matching activity or fragment by item id. A header shows the device name,
 * id and icon, plus a "shared from" line that starts with the sender's email and is replaced by a
 * contact name once FriendMgr answers. The always-visible menu action asks for confirmation,
 * removes the device through DeviceMgr, and refreshes the device list before closing.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.FriendMgr;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.fragment.StandardFragment;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：SharedSetFragment<br>
 * 功能描述：共享者的设置主界面<br>
 */
@SuppressLint("ValidFragment")
public class SharedSetFragment extends StandardFragment implements AdapterView.OnItemClickListener {
    /**
     * Item ids serve both as adapter item ids and as the cases in onItemClick. ID_ANSWER is also
     * reused as the menu id of the delete action. ID_EMPTY_POSITION marks padding cells and
     * matches no click case.
     */
    protected static final int ID_EMPTY_POSITION = 0xFFFFFF;
    /**
     * A value of zero means no icon or name resource, so bindView leaves those unset on padding
     * cells.
     */
    protected static final int ICON_EMPTY_POSITION = 0;
    protected static final int NAME_EMPTY_POSITION = 0;
    protected static final int ID_LIVEVIDEO = 1;
    protected static final int ID_NOTIFY = 2;
    protected static final int ID_PLAYBACK = 3;
    protected static final int ID_ANSWER = 4;
    protected static final int ID_ROTATION = 5;
    protected static final int ID_LIGHTING = 6;
    protected static final int ID_TEMPER = 7;
    protected static final int ID_HUMIDITY = 8;
    protected static final int ID_BLUETOOTH = 9;
    protected static final int ID_VIDEO_DOWNLOAD = 16;

    //所有功能模块,创建一个静态变量表示只初始化一次这块所有的内容,防止重复创建.特别是在需要创建多个Fragment的内部模块.
    @SuppressLint("UseSparseArrays")
    static final ArrayList<ItemInfo> ALL_ITEMS = new ArrayList<ItemInfo>();
    static {
        // Each entry holds the id, the icon, the label, whether a tap opens anything, and the
        // permission sign that createDataList passes to hasPermission. Entries built with false
        // are shown but never react to a tap.
        ALL_ITEMS.add(new ItemInfo(ID_LIVEVIDEO, R.drawable.devset_camera, R.string.txt_setting_item_livevideo, false, "rb"));
        ALL_ITEMS.add(new ItemInfo(ID_NOTIFY, R.drawable.devset_notify, R.string.txt_setting_item_alarm_push, true,"al"));
        ALL_ITEMS.add(new ItemInfo(ID_PLAYBACK, R.drawable.devset_playback, R.string.txt_setting_item_playback, false,"pb"));
        ALL_ITEMS.add(new ItemInfo(ID_ANSWER, R.drawable.devset_answer, R.string.txt_setting_item_answer, true,"answering"));
        ALL_ITEMS.add(new ItemInfo(ID_ROTATION, R.drawable.devset_rotation, R.string.txt_setting_item_rotation, false,"rotation"));
        ALL_ITEMS.add(new ItemInfo(ID_LIGHTING, R.drawable.devset_lighting, R.string.txt_setting_item_light_ctrl, true,"lighting"));
        ALL_ITEMS.add(new ItemInfo(ID_TEMPER, R.drawable.devset_temper, R.string.txt_setting_item_temper, true, "temperature"));
        ALL_ITEMS.add(new ItemInfo(ID_HUMIDITY, R.drawable.devset_humidity, R.string.txt_setting_item_humidity, true, "humidity"));
        ALL_ITEMS.add(new ItemInfo(ID_BLUETOOTH, R.drawable.devset_bluetooth, R.string.txt_setting_item_bluetooth, true,"bluetooth"));
        ALL_ITEMS.add(new ItemInfo(ID_VIDEO_DOWNLOAD, R.drawable.devset_video_download, R.string.txt_setting_item_video_download, false,"vdownload"));
    }

    /**
     * Read from the arguments in onCreate and used by every later step, so the fragment must be
     * created through getInstance.
     */
    protected DeviceItem mDeviceItem;
    /**
     * Stays null when the filtered list is empty, but the click listener is only attached when the
     * adapter exists.
     */
    protected GridItemAdaper mItemsAdaper;
    protected GridView mItemsGView;
    protected TextView mTvShareInfo;
    private TextView mTvDeviceName;
    private TextView mTvDeviceId;
    private ImageView mIvDeviceIcon;

    public static SharedSetFragment getInstance(DeviceItem device) {
        SharedSetFragment fragment = new SharedSetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The key must match the one written in getInstance.
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_shared_set, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete action was added under ID_ANSWER, so here this id means delete, not the
        // answering feature.
        if (item.getItemId() == ID_ANSWER) {
            deleteDevice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, ID_ANSWER, 0, getString(R.string.txt_title_device_setting_general)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Forces the delete action visible each time the menu is prepared.
        menu.findItem(ID_ANSWER).setVisible(true);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        findViewById(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
        mTvShareInfo = findViewById(R.id.tv_share_info);
        mItemsGView = findViewById(R.id.items_conatiner);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mTvDeviceId = findViewById(R.id.tv_device_id);
        mIvDeviceIcon = findViewById(R.id.iv_device_icon);

        List<ItemInfo> lst = createDataList();

        // An empty list hides the grid and leaves mItemsAdaper null.
        if (Utils.isEmpty(lst)) {
            mItemsGView.setVisibility(View.GONE);
        } else {
            // The column count is passed so the adapter can pad the final row to full width.
            mItemsAdaper = new GridItemAdaper(lst, mItemsGView.getNumColumns());
            mItemsGView.setAdapter(mItemsAdaper);
            mItemsGView.setOnItemClickListener(this);
            mItemsGView.setVisibility(View.VISIBLE);
        }

        initDeviceInfos();
    }

    private void initDeviceInfos() {
        String device_name = mDeviceItem.device_name;
        // Names longer than 25 characters are cut to 22 plus "...", which gives 25 again. A
        // 30-character name shows its first 22 characters followed by the ellipsis.
        if (device_name.length() > 25 ){
            device_name = device_name.substring(0,22) + "...";
        }
        mTvDeviceName.setText(device_name);
        mTvDeviceId.setText(String.format(mContext.getString(R.string.device_setting_device_id), mDeviceItem.physical_id));
        new ImageLoader().setViewNetImage(NetDef.Url.GetDeviveIcon(mDeviceItem.device_model), mIvDeviceIcon);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // The email is shown at once so the line is never blank while the contact lookup runs.
        setTvShareInfo(mDeviceItem.from_email);

        FriendMgr.getContactInfo(mDeviceItem.owner_id, new FriendMgr.OnGetContactListener() {
            @Override
            public void onResult(ContactInfo info) {
                // The lookup answers asynchronously, and by then the fragment may be detached, so
                // its views and mContext must not be touched.
                if (!isFragmentValid()) {
                    return;
                }
                String from_client_name;
                // A null contact falls back to the email that is already shown.
                if (info != null) {
                    from_client_name = info.showName();
                } else {//给默认email
                    from_client_name = mDeviceItem.from_email;
                }
                setTvShareInfo(from_client_name);
            }
        });
    }

    private void setTvShareInfo(String from_client_name) {
        String format_share_from = mContext.getString(R.string.txt_home_dev_item_share_from);
        String format_share = String.format(format_share_from, from_client_name);
        Logger.d("format font = " + format_share);
        SpannableString span_info = new SpannableString(format_share);
        // The name is colored by fixed character offsets into the formatted string: from 9 when
        // the text begins with "Share", otherwise from 5, spanning the name's length. Any change
        // to the wording of the format string has to keep these offsets in step.
        if (format_share.startsWith("Share")) {
            span_info.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_blue_1)), 9, (9 + from_client_name.length()), 0);
        } else {
            span_info.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_blue_1)), 5, (5 + from_client_name.length()), 0);
        }
        mTvShareInfo.setText(span_info);
    }

    /**
     * 根据权限内容设置后续的应该显示的设置功能。
     */
    protected List<ItemInfo> createDataList() {//类型为2的设备只显示不可操作的功能项
        ArrayList<ItemInfo> data = new ArrayList<ItemInfo>();
        for (ItemInfo info : ALL_ITEMS) {
            // An item is kept when the device grants its sign and, for type 2 devices, only if it
            // is not tappable. On a type 2 device granting "rb" and "al", only live video
            // survives, because notify is tappable.
            if (mDeviceItem.hasPermission(info.Sign) && (mDeviceItem.type() != 2 || !info.Enable)) {
                // Clones are added because bindView may switch Enable off, and copying leaves the
                // shared static table unchanged for other screens.
                data.add(info.clone());
            }
        }
        return data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemInfo item = mItemsAdaper.getItem(position);
        // Disabled items ignore taps, which covers padding cells and items switched off in
        // bindView.
        if (item.Enable) {
            // The id comes from getItemId, which returns the item's Id, so the cases match the ID_
            // constants.
            switch ((int) id) {
                case ID_NOTIFY:
                    startFragment(AlarmPushSettingFragment.getInstance(mDeviceItem.physical_id));
                    break;
                case ID_ANSWER:
                    Intent it = new Intent(mContext, ScheduleActivity.class);
                    it.putExtra("device_id", mDeviceItem.physical_id);
                    it.putExtra("schedule_type",8);
                    startActivity(it);
                    break;
                case ID_LIGHTING://Light控制
                    String deviceId = mDeviceItem.physical_id;
                    // For a type 8 device, the light screen targets the device bound to it when
                    // that bound device is of type 6. Otherwise the device's own id is sent.
                    if(mDeviceItem.type() == 8){
                        DbellItem dbellItem = (DbellItem)mDeviceItem;
                        if(dbellItem.getBindDevice()!= null && dbellItem.getBindDevice().type() == 6){
                            deviceId = dbellItem.getBindDevice().physical_id;
                        }
                    }
                    it = new Intent(mContext, LightOptionActivity.class);
                    it.putExtra("device_id", deviceId);
                    startActivity(it);
                    break;
                case ID_TEMPER:
                    it = new Intent(mContext, TemperatureActivity.class);
                    it.putExtra("device_id", mDeviceItem.physical_id);
                    startActivity(it);
                    break;
                case ID_HUMIDITY:
                    it = new Intent(mContext, HumidActivity.class);
                    it.putExtra("device_id", mDeviceItem.physical_id);
                    startActivity(it);
                    break;
                case ID_BLUETOOTH:
                    startFragment(BluetoothFragment.getInstance(mDeviceItem));
                    break;
            }
        }
    }

    private void deleteDevice() {
        // The confirm dialog gets an observer holding the current device, and cancelling does
        // nothing further.
        DlgHelper.show(mContext,
                String.format(getString(R.string.title_dlg_home_delete_device), mDeviceItem.device_name),
                R.string.cancel, R.string.ok,
                new OnDeleteDeviceObserver(mDeviceItem));
    }

    class OnDeleteDeviceObserver implements DialogInterface.OnClickListener {
        final DeviceItem delItem;

        public OnDeleteDeviceObserver(DeviceItem item) {
            this.delItem = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the OK button starts removal, and the loading dialog shown here is closed in
            // the result callback.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
                HttpResult.OnCommonListener delObserver = new HttpResult.OnCommonListener() {
                    @Override
                    public void onResult(int result) {
                        // Dismissed before the validity check so it is closed even if the fragment
                        // has gone away.
                        dlg.dismiss();
                        if (isFragmentValid()) {
                            // On success, the event post and finish wait until the device list
                            // refresh reports back, rather than running right after the delete.
                            if (NetUtil.IsSuccess(result)) {
                                // refresh devices.
                                DeviceMgr mDeviceMgr = DeviceMgr.getCurrInstance();
                                if (mDeviceMgr != null){
                                    mDeviceMgr.refreshDevices(new DeviceMgr.OnRefreshDevicesListener() {
                                        @Override
                                        public void onResult(int error, boolean isChanged, List<DeviceItem> items) {
                                            EventMsgUtils.postEventMsg(new EventMsg(100, null));
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                // On failure the screen stays open and a toast shows the error
                                // detail for the result code.
                                UIHelper.showToast(getActivity(), NetUtil.errorDetail(result));
                            }
                        }
                    }
                };
                DeviceMgr mDeviceMgr = DeviceMgr.getCurrInstance();
                // The checks run in order: group first, then owned, then shared. Shared devices go
                // through shareOperate with code 3 instead of deleteDevice.
                if (delItem.isGroup()) {
                    mDeviceMgr.deleteGroup((DeviceGroup) delItem, delObserver);
                } else if (delItem.isOwned()) {
                    mDeviceMgr.deleteDevice(delItem.physical_id, delObserver);
                } else if (delItem.isShared()) {
                    mDeviceMgr.shareOperate(delItem, 3, delObserver);
                }
            }
        }
    }


    /**
     * One grid cell: the id used for click dispatch, the icon and label resource ids, the tap flag
     * and the permission sign.
     */
    static class ItemInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public final int Id;
        public int Icon;
        public int Name;
        public boolean Enable;
        public String Sign;

        public ItemInfo(int id, int icon, int name, boolean enable,String sign) {
            Id = id;
            Icon = icon;
            Name = name;
            Enable = enable;
            Sign = sign;
        }

        @Override
        protected ItemInfo clone() {
            ItemInfo info = null;
            try {
                info = (ItemInfo) super.clone();
            } catch (Exception e) {
            }
            return info;
        }
    }

    /**
     * Binds the filtered items to the setting cell layout and appends blank cells so the last grid
     * row is full.
     */
    class GridItemAdaper extends CommonAdapter<ItemInfo> {
        public GridItemAdaper(List<ItemInfo> lst, int numcolumns) {
            super(SharedSetFragment.this.mContext, lst, R.layout.item_setting_item);
            addEmptyPosition(lst.size(), numcolumns);
        }

        private void addEmptyPosition(int length, int numcolumns) {
            // A count of zero or less falls back to 3 columns, which also keeps the modulo below
            // from dividing by zero.
            if (numcolumns <= 0) {
                numcolumns = 3;
            }

            final List<ItemInfo> list = new ArrayList<ItemInfo>();
            // Counts the blanks needed to fill the last row. With 5 items and 3 columns, (3 - 5 %
            // 3) % 3 = 1. With 6 items, (3 - 0) % 3 = 0, because the outer modulo turns a full row
            // into no padding.
            int num = (numcolumns - length % numcolumns) % numcolumns;
            for (int i = 0; i < num; ++i) {
                // Padding cells carry the empty id, no icon or name, no tap and an empty sign.
                ItemInfo item = new ItemInfo(ID_EMPTY_POSITION, ICON_EMPTY_POSITION, NAME_EMPTY_POSITION, false, "");
                list.add(item);
            }
            addAll(list);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).Id;
        }

        @Override
        public void bindView(ViewHolder holder, ItemInfo item, ItemInfo prev) {
            // On type 1 devices the notify item is disabled at bind time. This changes the cloned
            // item itself, so onItemClick ignores it as well.
            switch (mDeviceItem.type()) {
                case 1:
                    if (item.Id == ID_NOTIFY) {//此类型设备下,警报推送功能不可用
                        item.Enable = false;
                    }
                    break;
            }
            DeviceSettingItemView siv = (DeviceSettingItemView) holder.getView(R.id.item_setting);
            // Padding cells keep whatever the layout shows by default, because their icon and name
            // are zero.
            if (item.Icon != ICON_EMPTY_POSITION)
                siv.setIconDrawable(item.Icon);
            if (item.Name != NAME_EMPTY_POSITION)
                siv.setNameText(item.Name);
            siv.setShowTurn(false);
            // Disabled cells are drawn with the view's disabled state, matching the Enable check
            // in onItemClick.
            siv.setEnabled(item.Enable);
        }
    }
}
