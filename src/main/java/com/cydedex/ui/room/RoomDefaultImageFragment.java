/*
 * Shows one room's image: the room's background when one exists, otherwise a default picture
 * chosen by room type. getInstance puts the room id and type into the arguments.
 * initViewsAndEvents reads them back and asks BgMgr for the room's background. The callback shows
 * a decoded file bitmap for a custom background, or the default drawable when there is none.
 */
package com.cydedex.ui.room;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.BgItem;
import com.cydedex.manager.BgMgr;
import com.cydedex.support.widget.GestureImageView;
import com.cydedex.ui.fragment.StandardFragment;

/**
 * 房间图片界面：有背景图时显示背景图，否则显示房间默认图片
 */
public class RoomDefaultImageFragment extends StandardFragment {

    /**
     * Argument keys shared by getInstance and initViewsAndEvents.
     */
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_ROOM_TYPE = "room_type";

    /**
     * Use this factory so the id and type reach the fragment as arguments.
     */
    public static RoomDefaultImageFragment getInstance(int roomID, int roomType) {
        RoomDefaultImageFragment fragment = new RoomDefaultImageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(RoomDefaultImageFragment.EXTRA_ROOM_ID, roomID);
        bundle.putInt(RoomDefaultImageFragment.EXTRA_ROOM_TYPE, roomType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private GestureImageView mImageView;

    private int roomId;
    private int roomType;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_image_content, null);
    }

    @Override
    protected void initViewsAndEvents() {
        super.initViewsAndEvents();
        mImageView = findViewById(R.id.iv_content);

        // Missing arguments fall back to 0 for both the id and the type.
        roomId = intFromArguments(EXTRA_ROOM_ID, 0);
        roomType = intFromArguments(EXTRA_ROOM_TYPE, 0);

        // The lookup item names this room by its id as a string in target_id.
        BgItem bgItem = new BgItem();
        bgItem.display_type = 0;
        bgItem.target_id = String.valueOf(roomId);
        BgMgr.getCurrInstance().getBgItem(bgItem, new BgMgr.OnCommonListener() {
                    @Override
                    public void onResult(boolean success, BgItem bgItem) {
                        mImageView.setStartingScale(-1f);
                        // A null item or one of default background type shows the type-based
                        // drawable; any other item is decoded from the file at bg_path.
                        if (bgItem == null || bgItem.bg_type == BgItem.TYPE_BG_DEFAULT){
                            mImageView.setStartingScale(-1f);
                            mImageView.setImageResource(getDefaultImg(roomType));
                        } else {
                            mImageView.setImageBitmap(BitmapFactory.decodeFile(bgItem.bg_path));
                        }
                    }
                }
        );
    }

    /**
     * Types 1..6 have their own drawables; any other value, including 0 or a negative, gets
     * default_room_bg_0. Example: 4 gives default_room_bg_4 and 9 gives default_room_bg_0.
     */
    private int getDefaultImg(int roomType){
        int drawable = R.drawable.default_room_bg_0;
        switch (roomType) {
            case 1:
                drawable = R.drawable.default_room_bg_1;
                break;
            case 2:
                drawable = R.drawable.default_room_bg_2;
                break;
            case 3:
                drawable = R.drawable.default_room_bg_3;
                break;
            case 4:
                drawable = R.drawable.default_room_bg_4;
                break;
            case 5:
                drawable = R.drawable.default_room_bg_5;
                break;
            case 6:
                drawable = R.drawable.default_room_bg_6;
                break;
        }
        return drawable;
    }
}
