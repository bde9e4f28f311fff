/*
 * Base for room settings screens. The room arrives as a serialized argument, and subclasses edit
 * mRoomItem. updateRoomData sends the item through the RoomMgr singleton and passes the outcome to
 * onUpdateResult.
 */
package com.cydedex.ui.room;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.RoomItem;
import com.cydedex.manager.RoomMgr;
import com.cydedex.ui.fragment.StandardFragment;

public abstract class BaseSettingRoomFragment extends StandardFragment {

    protected RoomItem mRoomItem;

    protected RoomMgr  mRoomMgr;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read under the key extra_room_item; a value of any other type fails this cast.
        mRoomItem = (RoomItem) serializeFromArguments("extra_room_item");
        mRoomMgr = RoomMgr.getCurrInstance();
    }

    protected void updateRoomData()
    {
        mRoomMgr.updateRoomInfo(mRoomItem, new RoomMgr.OnUpdateRoomListener()
        {
            @Override
            public void onResult(int result, RoomItem roomItem)
            {
                // The result code and returned room are passed through unchanged, so each subclass
                // decides how to handle success or failure.
                onUpdateResult(result, roomItem);
            }
        });
    }
    
    
    protected abstract void onUpdateResult(int result, RoomItem roomItem);
    
    
    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);
        setTitle(R.string.room_settings);
    }
}
