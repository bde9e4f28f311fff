/*
 * Shows a list of a room's items of one kind (repeater, light, humidity or temperature) passed in
 * through the launching intent. initViewsAndEvents reads the parcelable list and the item type,
 * then calls initView before initDatas, because initDatas hands the adapter to the list view that
 * initView looks up. An absent or empty list closes the screen at once; otherwise the item type
 * picks both the title and the adapter class.
 */
package com.cydedex.ui.homedevice;

import android.os.Bundle;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.homedevice.infos.BaseRoomInfosAdapter;
import com.cydedex.ui.homedevice.infos.GeneralRoomInfoAdapter;
import com.cydedex.ui.homedevice.infos.RoomLightSettingAdapter;
import com.cydedex.ui.homedevice.infos.RoomRepeaterInfoAdapter;

import java.util.List;

/**
 * 房间信息列表界面(温度、湿度、中继器、灯)
 */

public class GeneralRoomInfosActivity extends BaseSwipeBackActivity {

    /**
     * 房间批量操作对象信息列表,LightInfo/BaseInfo
     */
    public static final String EXTRA_LIST_INFOS = "ROOM_LIGHT_INFOS";

    /**
     * 列表信息类型
     */
    public static final String EXTRA_ITEM_TYPE = "extra_item_type";

    /**
     * 房间批量操作对象信息列表
     */
    private List<BaseInfo> mDatas;


    /**
     * One of the BaseInfo TYPE_ constants, read from EXTRA_ITEM_TYPE; it is TYPE_LIGHT when the
     * intent carries no such extra.
     */
    private int mItemType;

    private ListView mListView;

    /**
     * Created in initDatas from mItemType; the humidity and temperature types share
     * GeneralRoomInfoAdapter, the other two have their own adapter classes.
     */
    private BaseRoomInfosAdapter mAdapter;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_room_light_setting);
        mDatas = getIntent().getParcelableArrayListExtra(EXTRA_LIST_INFOS);
        // 默认为灯
        mItemType = getIntent().getIntExtra(EXTRA_ITEM_TYPE, BaseInfo.TYPE_LIGHT);

        initView();
        initDatas();
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        Logger.d("mDatas = == " + mDatas);
        // A null or empty list leaves nothing to show, so the activity finishes instead of
        // displaying an empty page.
        if (mDatas == null || mDatas.size() < 1) {
            finish();
        } else {
            BaseInfo baseInfo = mDatas.get(0);
            Logger.d("baseInfo.itemType=" + mItemType);
            switch (mItemType) {
                case BaseInfo.TYPE_REPEATER:
                    setTitle(R.string.default_device_list_functon_repeater);
                    mAdapter = new RoomRepeaterInfoAdapter(this, mDatas, mItemType);
                    break;
                case BaseInfo.TYPE_LIGHT:
                    setTitle(R.string.default_device_list_functon_light);
                    mAdapter = new RoomLightSettingAdapter(this, mDatas, mItemType);
                    break;
                case BaseInfo.TYPE_HUMIDITY:
                    setTitle(R.string.default_device_list_functon_humidity);
                    mAdapter = new GeneralRoomInfoAdapter(this, mDatas, mItemType);
                    break;
                case BaseInfo.TYPE_TEMPERATURE:
                    setTitle(R.string.default_device_list_functon_temperature);
                    mAdapter = new GeneralRoomInfoAdapter(this, mDatas, mItemType);
                    break;
            }
            // A type matching none of the cases leaves mAdapter null, so the list is given no
            // adapter.
            mListView.setAdapter(mAdapter);
        }
    }


    private void initView() {
        mListView = findViewById(R.id.lv_room_light_setting);
    }
}
