/*
 * Holds the draft RoomItem that the creation steps fill in through setters for type, name and
 * devices. createRoom then submits the draft through RoomMgr. The draft lives only in this
 * activity instance and starts with room type 0. startAction opens the flow on
 * CreateSelectTypeFragment.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.RoomItem;
import com.cydedex.data.RoomType;
import com.cydedex.manager.RoomMgr;
import com.cydedex.ui.fragment.BaseStandardActivity;

import java.util.List;

public class CreateRoomActivity extends BaseStandardActivity {

    /** the roomitem to create */
    private RoomItem   mRoomItem;

    /** room manager */
    private RoomMgr mRoomMgr;

    public static void startAction(Context context)
    {
        Intent intent = new Intent(context, CreateRoomActivity.class);
        // The first step travels as a class under the extra_fragment key.
        intent.putExtra("extra_fragment", CreateSelectTypeFragment.class);
        context.startActivity(intent);
    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);

        mRoomItem = new RoomItem();
        // The draft starts with type 0, so getRoomType has a value before any type is chosen.
        mRoomItem.roomType = new RoomType(0);
        mRoomMgr = RoomMgr.getCurrInstance();
    }

    /**
     * set room type
     * @param roomType the type of the room
     */
    public void setRoomType(RoomType roomType)
    {
        mRoomItem.roomType = roomType;
    }

    public int getRoomType()
    {
        return mRoomItem.roomType.type;
    }

    /**
     * set room name
     * @param roomName
     */
    public void setRoomName(String roomName)
    {
        mRoomItem.nickName = roomName;
    }

    /**
     * get room name
     * @return
     */
    public String getRoomName()
    {
        return mRoomItem.getName();
    }
    
    /**
     * set devices to create room 
     * @param listIds
     */
    public void setDevices(List<String> listIds, List<String> hubIds)
    {
        // Both lists are stored by reference, not copied, so later changes made by the caller show
        // up in the draft.
        mRoomItem.deviceIdList = listIds;
        mRoomItem.groupIdList = hubIds;
    }
    
    public void createRoom(RoomMgr.OnCreateRoomListener listener)
    {
        // The draft is sent as it stands at the time of the call, and the listener receives
        // RoomMgr's result.
        mRoomMgr.createRoom(mRoomItem, listener);
    }
}
