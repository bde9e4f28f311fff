/*
 * Lets the user pick a new type for one room and saves that choice. initFragment shows a loading
 * dialog and asks mRoomMgr for the available room types. Each type is wrapped in a RoomTypeInfo
 * with a check flag, and the flags feed the list adapter. A tap moves the check, puts the chosen
 * type on mRoomItem and calls updateRoomData. onUpdateResult then either returns the changed room
 * item to the caller and closes, or rolls the type and the check marks back to oldRoomType.
 */
package com.cydedex.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.RoomItem;
import com.cydedex.data.RoomType;
import com.cydedex.manager.RoomMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RoomSettingTypeFragment extends BaseSettingRoomFragment implements AdapterView.OnItemClickListener
{
    private static final String EXTRA_ROOM_TYPE = "extra_room_type";

    /**
     * Indexed directly by a room type number in bindView, so every type number shown must lie in
     * 0..6 or binding throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICON_IDS = {
        R.drawable.icon_room_type_0,
        R.drawable.icon_room_type_1,
        R.drawable.icon_room_type_2,
        R.drawable.icon_room_type_3,
        R.drawable.icon_room_type_4,
        R.drawable.icon_room_type_5,
        R.drawable.icon_room_type_6
    };

    private ListView        mListView;

    private List<RoomTypeInfo> mListData;
    private ListTypeAdapter mAdapter;
    private Dialog          mLoadingDialog;

    /**
     * Type number of the last confirmed choice. It is used to set the initial checks, and
     * onUpdateResult restores it when a save fails.
     */
    private int oldRoomType;

    public RoomSettingTypeFragment()
    {
    }

    public static RoomSettingTypeFragment getInstance(RoomItem roomItem)
    {
        RoomSettingTypeFragment fragment = new RoomSettingTypeFragment();

        Bundle bundle = new Bundle();
        // Stored under the same key that onUpdateResult uses for the result intent.
        bundle.putSerializable("extra_room_item", roomItem);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_setting_room_type, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        super.initView(root, savedInstanceState);

        mListView = root.findViewById(R.id.select_type_list);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);

        // The dialog stays up until the type list callback arrives, or is closed at once when
        // there is no room to edit.
        mLoadingDialog = DlgHelper.showLoadingDlg(getContext());

        if (mRoomItem == null)
        {
            showNoContent(true);
            mLoadingDialog.dismiss();
            return;
        }

        oldRoomType = mRoomItem.roomType.type;

        mListData = new ArrayList<>();

        mAdapter = new ListTypeAdapter(getContext(), mListData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mRoomMgr.getRoomTypeList(new RoomMgr.OnGetRoomTypeListListener()
        {
            @Override
            public void onResult(List<RoomType> list)
            {
                mLoadingDialog.dismiss();
                // A null or empty answer leaves the list empty with nothing checked, but the
                // dialog is still dismissed above.
                if (list != null && list.size() > 0)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        RoomTypeInfo roomTypeInfo = new RoomTypeInfo();
                        roomTypeInfo.roomType = list.get(i);
                        // The check is chosen by list position, so the position of each returned
                        // type must match its type number. For example, a room of type 2 gets the
                        // third entry checked.
                        roomTypeInfo.isChecked = (oldRoomType == i);
                        mListData.add(roomTypeInfo);
                    }

                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Finds the entry that is checked now, keeping the last one found. If none is checked, 0
        // is used, so a tap on the first entry then does nothing.
        int preSeletedPos = 0;
        for (int i = 0; i < mListData.size(); i++)
        {
            if (mListData.get(i).isChecked)
            {
                preSeletedPos = i;
            }
        }

        // Tapping the entry that is already checked sends no update.
        if (preSeletedPos == position)
        {
            return;
        }

        // update ui and update room
        oldRoomType = mRoomItem.roomType.type;
        // The room item carries the new type before updateRoomData runs. oldRoomType still holds
        // the previous number, so a failure can be undone.
        mRoomItem.roomType = mListData.get(position).roomType;
        mListData.get(preSeletedPos).isChecked = false;
        mListData.get(position).isChecked = true;
        mAdapter.notifyDataSetChanged();
        // Dismissed again in onUpdateResult, whichever way the update ends.
        mLoadingDialog.show();

        updateRoomData();
    }

    @Override
    protected void onUpdateResult(int result, RoomItem item)
    {
        mLoadingDialog.dismiss();
        if (NetUtil.IsSuccess(result))
        {
            // On success the new type becomes the confirmed one before the room item is handed
            // back to the caller.
            oldRoomType = mRoomItem.roomType.type;

            Intent intent = new Intent();
            intent.putExtra("extra_room_item", mRoomItem);
            setResult(Activity.RESULT_OK, intent);

            finishFragment();
        }
        else
        {
            Toast.makeText(getContext(), R.string.operate_failed, Toast.LENGTH_SHORT).show();

            // The type number is restored here, and the checked flags in mListData are set back to
            // match it.
            mRoomItem.roomType = new RoomType(oldRoomType);
            // Re-derives the checks by position from the restored number, the same rule
            // initFragment uses.
            for (int i = 0; i < mListData.size(); i++)
            {
                mListData.get(i).isChecked = (oldRoomType == i);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Reports RESULT_OK without an intent whenever the view is torn down.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    /**
     * Pairs a room type with whether its row shows the selected mark. Only one entry is meant to
     * be checked at a time.
     */
    private class RoomTypeInfo
    {
        boolean isChecked;
        RoomType roomType;
    }

    private class ListTypeAdapter extends CommonAdapter<RoomTypeInfo>
    {
        public ListTypeAdapter(Context context, List<RoomTypeInfo> list)
        {
            super(context, list, R.layout.item_select_type);
        }

        @Override
        protected void bindView(ViewHolder holder, RoomTypeInfo item, RoomTypeInfo prevItem)
        {
            // The icon comes from ICON_IDS by type number, and the mark is INVISIBLE rather than
            // GONE so that rows keep the same width.
            holder.setViewImage(R.id.select_type_img, ICON_IDS[item.roomType.type]);
            holder.setText(R.id.select_type_name, item.roomType.typeName);
            holder.setVisibility(R.id.iv_selected, item.isChecked ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
