/*
 * Room-type selection step of room creation. It loads the room types from RoomMgr and shows each
 * one with an icon, a name and a selected mark. Tapping a row stores that type on the host
 * activity and moves the mark to it. The Next button goes on to CreateSetNameFragment.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.RoomType;
import com.cydedex.manager.RoomMgr;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择类型界面
 */
public class CreateSelectTypeFragment extends BaseCreateRoomFragment implements RoomMgr.OnGetRoomTypeListListener,AdapterView.OnItemClickListener{

    /**
     * Indexed directly by RoomType.type in bindView, so a type must be 0..6 to get an icon.
     */
    private static final int[] ICON_IDS = new int[]{
            R.drawable.icon_room_type_0,
            R.drawable.icon_room_type_1,
            R.drawable.icon_room_type_2,
            R.drawable.icon_room_type_3,
            R.drawable.icon_room_type_4,
            R.drawable.icon_room_type_5,
            R.drawable.icon_room_type_6,
    };

    private ListView mListView;
    private List<RoomTypeInfo> mListData;
    private ListTypeAdapter mAdapter;
    private LoadingBtn mNextBtn;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_create_room_sel_type, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        super.initView(root, savedInstanceState);
        mListView = root.findViewById(R.id.select_type_list);
        mNextBtn = root.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                gotoNextStep();
            }
        });
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // The same list is given to the adapter; every later change to it is followed by
        // notifyDataSetChanged.
        mListData = new ArrayList<>();
        mAdapter = new ListTypeAdapter(getContext(),mListData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        RoomMgr.getCurrInstance().getRoomTypeList(this);
    }

    @Override
    public Class getNextFragment() {
        return CreateSetNameFragment.class;
    }

    // 获取房间类型的回调
    @Override
    public void onResult(List<RoomType> roomTypes) {
        // Appends rows without clearing and marks the row whose index equals the activity's
        // current room type. Example: getRoomType() returning 2 checks the third row.
        if (roomTypes != null && roomTypes.size() > 0){
            for(int i = 0 ; i < roomTypes.size() ; i++){
                RoomTypeInfo roomTypeInfo = new RoomTypeInfo();
                roomTypeInfo.roomType = roomTypes.get(i);
                roomTypeInfo.isChecked = mCreateRoomActivity.getRoomType() == i;
                mListData.add(roomTypeInfo);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the last checked row, or 0 when none is checked. Tapping the selected row does
        // nothing. Otherwise the tapped position becomes the new RoomType and the marks swap.
        // Example: checked row 1, tap row 4 gives setRoomType(new RoomType(4)), row 1 unchecked,
        // row 4 checked.
        int preSeletedPos = 0;
        for (int i = 0; i < mListData.size(); i++) {
            if (mListData.get(i).isChecked){
                preSeletedPos = i;
            }
        }
        if ( preSeletedPos != position ){
            mCreateRoomActivity.setRoomType(new RoomType(position));
            mListData.get(preSeletedPos).isChecked = false;
            mListData.get(position).isChecked = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    private class RoomTypeInfo{
        RoomType roomType;
        boolean isChecked;
    }

    private class ListTypeAdapter extends CommonAdapter<RoomTypeInfo>{

        public ListTypeAdapter(Context context, List<RoomTypeInfo> listData) {
            super(context, listData, R.layout.item_select_type);
        }

        @Override
        protected void bindView(ViewHolder holder, RoomTypeInfo item, RoomTypeInfo prev) {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
            // selected.
            holder.setViewImage(R.id.select_type_img, ICON_IDS[item.roomType.type]);
            holder.setText(R.id.select_type_name, item.roomType.typeName);
            holder.setVisibility(R.id.iv_selected, item.isChecked ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
