/*
 * Chooses what the home device screen shows behind its content: either a single cover ImageView or
 * a GridImgView holding one image per channel. Each public entry point builds a BgItem from the
 * fragment's display mode and target id and asks BgMgr for a saved background. The image is
 * applied inside the returned callback: a gallery or camera image whose file still exists is
 * loaded into the cover, and any other outcome falls back to a drawable. The room, control and
 * device screens differ only in those fallbacks, and the device path can also draw the device's
 * own picture or a channel grid.
 */
package com.cydedex.ui.homedevice;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.BgItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.manager.BgMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.widget.GridImgView;

/**
 * 针对背景图片相关的操作,处理自定义封面，默认封面，居室背景图等
 */
public class HomeDeviceBgController {

    /**
     * View tag keys: setGridImage stores the device and the cell's channel index on each grid cell
     * so both can be read back from the view later.
     */
    private static final int TAG_ITEM = R.id.view_tag_item;

    private static final int TAG_INDEX = R.id.view_tag_index;

    /**
     * The grid and the cover fill the same place; the background methods switch to the cover by
     * hiding the grid, and setGridImage does the reverse.
     */
    private GridImgView mGridImgView;

    private ImageView mIvCover;

    private NewHomeDeviceFragment mFragment;

    private ImageMgr mImageMgr = null;

    private ImageLoader mImageLoader;

    private DeviceMgr mDeviceMgr;

    private BgMgr bgMgr;

    /**
     * The manager objects are fetched once through getCurrInstance and kept; the fragment is asked
     * for the display mode and target id on every lookup.
     */
    public HomeDeviceBgController(GridImgView gridImgView, ImageView ivCover, NewHomeDeviceFragment fragment) {
        mGridImgView = gridImgView;
        mIvCover = ivCover;
        mFragment = fragment;
        mImageMgr = ImageMgr.getCurrInstance();
        mDeviceMgr = DeviceMgr.getCurrInstance();
        bgMgr = BgMgr.getCurrInstance();
        mImageLoader = new ImageLoader();
    }

    /**
     * 设置居室背景
     */
    public void setRoomBackground(final int roomType) {
        // The cover is made visible only when the grid is showing; if the grid is already gone,
        // the cover's visibility is left as it was.
        if (mGridImgView.getVisibility() == View.VISIBLE) {
            mGridImgView.setVisibility(View.GONE);
            mIvCover.setVisibility(View.VISIBLE);
        }
        BgItem bgItem = new BgItem();
        bgItem.display_type = mFragment.getDisplayMode();
        bgItem.target_id = mFragment.getTargetId();
        // The background is applied only inside this listener; a failed lookup or a null item
        // falls through to the room default.
        bgMgr.getBgItem(bgItem, new BgMgr.OnCommonListener() {
            @Override
            public void onResult(boolean result, BgItem item) {
                if (result && item != null) {
                    switch (item.bg_type) {
                        case BgItem.TYPE_BG_GALLERY:
                        case BgItem.TYPE_BG_CAMERA:
                            // A saved path whose file no longer exists, or whose loading throws,
                            // is treated the same as having no custom background.
                            if (ImageLoader.isFileExist(item.bg_path)) {
                                try {
                                    mImageLoader.setViewImage(item.bg_path, true, mIvCover);
                                } catch (Exception e) {
                                    setRoomDefaultImage(roomType);
                                }
                            } else {
                                setRoomDefaultImage(roomType);
                            }
                            break;
                        default:
                            setRoomDefaultImage(roomType);
                            break;
                    }
                } else {
                    setRoomDefaultImage(roomType);
                }
            }
        });
    }

    /**
     * 设置默认的房间(居室)的背景
     */
    public void setRoomDefaultImage(int roomType) {
        // roomType values 0 to 6 each map to their own drawable; any other value, negatives
        // included, uses the control background, so 7 gives default_control_bg.
        switch (roomType) {
            case 0:
                mIvCover.setImageResource(R.drawable.default_room_bg_0);
                break;
            case 1:
                mIvCover.setImageResource(R.drawable.default_room_bg_1);
                break;
            case 2:
                mIvCover.setImageResource(R.drawable.default_room_bg_2);
                break;
            case 3:
                mIvCover.setImageResource(R.drawable.default_room_bg_3);
                break;
            case 4:
                mIvCover.setImageResource(R.drawable.default_room_bg_4);
                break;
            case 5:
                mIvCover.setImageResource(R.drawable.default_room_bg_5);
                break;
            case 6:
                mIvCover.setImageResource(R.drawable.default_room_bg_6);
                break;
            default:
                mIvCover.setImageResource(R.drawable.default_control_bg);
                break;
        }
    }

    /**
     * 设置控制界面背景
     */
    public void setControlBackground() {
        // Same flow as setRoomBackground, but every fallback is the control background rather than
        // a room image.
        if (mGridImgView.getVisibility() == View.VISIBLE) {
            mGridImgView.setVisibility(View.GONE);
            mIvCover.setVisibility(View.VISIBLE);
        }
        BgItem bgItem = new BgItem();
        bgItem.display_type = mFragment.getDisplayMode();
        bgItem.target_id = mFragment.getTargetId();
        bgMgr.getBgItem(bgItem, new BgMgr.OnCommonListener() {
            @Override
            public void onResult(boolean result, BgItem item) {
                if (result && item != null) {
                    switch (item.bg_type) {
                        case BgItem.TYPE_BG_GALLERY:
                        case BgItem.TYPE_BG_CAMERA:
                            if (ImageLoader.isFileExist(item.bg_path)) {
                                try {
                                    mImageLoader.setViewImage(item.bg_path, true, mIvCover);
                                } catch (Exception e) {
                                    mIvCover.setImageResource(R.drawable.default_control_bg);
                                }
                            } else {
                                mIvCover.setImageResource(R.drawable.default_control_bg);
                            }
                            break;
                        default:
                            mIvCover.setImageResource(R.drawable.default_control_bg);
                            break;
                    }
                } else {
                    mIvCover.setImageResource(R.drawable.default_control_bg);
                }
            }
        });
    }

    /**
     * 设置设备背景
     */
    public void setDeviceBackground(final DeviceModeInfo deviceModeInfo) {
        // Unlike the room and control paths, the grid-to-cover switch happens inside the callback,
        // so a grid that is already showing stays until the result arrives.
        BgItem bgItem = new BgItem();
        bgItem.display_type = mFragment.getDisplayMode();
        bgItem.target_id = mFragment.getTargetId();
        bgMgr.getBgItem(bgItem, new BgMgr.OnCommonListener() {
            @Override
            public void onResult(boolean result, BgItem item) {
                if (mGridImgView.getVisibility() == View.VISIBLE) {
                    mGridImgView.setVisibility(View.GONE);
                    mIvCover.setVisibility(View.VISIBLE);
                }
                // A device-type background draws the device's own picture through setDeviceImage,
                // and so does a failed or null lookup; any other unrecognised type gets
                // default_device_bg.
                if (result && item != null) {
                    switch (item.bg_type) {
                        case BgItem.TYPE_BG_DEVICE:
                            setDeviceImage(deviceModeInfo);
                            break;
                        case BgItem.TYPE_BG_GALLERY:
                        case BgItem.TYPE_BG_CAMERA:
                            if (ImageLoader.isFileExist(item.bg_path)) {
                                try {
                                    mImageLoader.setViewImage(item.bg_path, true, mIvCover);
                                } catch (Exception e) {
                                    mIvCover.setImageResource(R.drawable.default_device_bg);
                                }
                            } else {
                                mIvCover.setImageResource(R.drawable.default_device_bg);
                            }
                            break;
                        default:
                            mIvCover.setImageResource(R.drawable.default_device_bg);
                            break;
                    }
                } else {
                    setDeviceImage(deviceModeInfo);
                }
            }
        });
    }

    private void setDeviceImage(DeviceModeInfo deviceModeInfo) {
        // Picks the picture by device kind: groups are fetched through DeviceMgr's listener, NVR
        // and DVR devices are looked up directly, repeaters always get the default, and anything
        // else loads picUrl from the network.
        if (deviceModeInfo.type == DeviceModeInfo.DEVICE_TYPE_GROUP) {
            mDeviceMgr.getInstanceGroup(deviceModeInfo.id, new DeviceMgr.OnGetGroupListener() {
                @Override
                public void onResult(DeviceGroup deviceGroup) {
                    if (deviceGroup != null) {
                        setGridImage(deviceGroup);
                    } else {
                        mIvCover.setImageResource(R.drawable.default_device_bg);
                    }
                }
            });
        } else if (deviceModeInfo.type == DeviceModeInfo.DEVICE_TYPE_NVR || deviceModeInfo.type == DeviceModeInfo.DEVICE_TYPE_DVR) {
            // A lookup that returns null falls back to the default device background instead of a
            // grid.
            DeviceItem deviceItem = DeviceMgr.getInstanceDevice(deviceModeInfo.id);
            if (deviceItem != null) {
                setGridImage(deviceItem);
            } else {
                mIvCover.setImageResource(R.drawable.default_device_bg);
            }
        } else if (deviceModeInfo.type == DeviceModeInfo.DEVICE_TYPE_REPEATER || deviceModeInfo.type == DeviceModeInfo.DEVICE_TYPE_SIMPLE_REPEATER) {
            mIvCover.setImageResource(R.drawable.default_device_bg);
        } else {
            // An empty picUrl sets nothing, so the cover keeps whatever image it showed before.
            if (deviceModeInfo != null && !TextUtils.isEmpty(deviceModeInfo.picUrl)) {
                try {
                    mImageLoader.setViewNetImage(deviceModeInfo.picUrl, mIvCover);
                } catch (Exception e) {
                    mIvCover.setImageResource(R.drawable.default_device_bg);
                }
            }
        }
    }

    /**
     * 设置多宫格图像
     */
    private void setGridImage(DeviceItem deviceItem) {
        // The grid replaces the cover only when the channel count needs more than one cell.
        int channel = deviceItem.channelCount();

        // The grid size comes from the channel count: over 9 gives 4x4, 5 to 9 gives 3x3, and 2 to
        // 4 gives 2x2, so 6 channels gives a 3x3 grid. One channel or fewer draws channel 0 on the
        // cover and leaves the grid hidden.
        if (9 < channel)
            mGridImgView.setGridCount(4, 4);
        else if (4 < channel)
            mGridImgView.setGridCount(3, 3);
        else if (1 < channel)
            mGridImgView.setGridCount(2, 2);
        else {
            mImageMgr.setImage(mIvCover, deviceItem, 0);
            return;
        }

        mGridImgView.setVisibility(View.VISIBLE);
        mIvCover.setVisibility(View.GONE);

        // channel is capped at the number of cells, so a device with more channels than cells,
        // such as 20 on a 4x4 grid, draws only as many channels as getAllCounts reports.
        int count = mGridImgView.getAllCounts();
        channel = Math.min(deviceItem.channelCount(), count);

        // Every cell is reset, with its status text hidden and both tags set; cells past the last
        // channel get a null drawable, so no earlier image remains in them.
        for (int i = 0; i < count; ++i) {
            ImageView view = mGridImgView.getViewByIndex(i);
            TextView tvStatus = mGridImgView.getStatusTextViewByIndex(i);
            tvStatus.setVisibility(View.GONE);
            view.setTag(TAG_ITEM, deviceItem);
            view.setTag(TAG_INDEX, i);

            if (i < channel)
                mImageMgr.setImage(view, deviceItem, i);
            else
                view.setImageDrawable(null);
        }
    }
}
