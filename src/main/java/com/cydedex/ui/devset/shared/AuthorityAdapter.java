/*
 * Feeds the grid of sharing permissions, one cell per permission index from 0 to 6, on top of a
 * GridSettingAdapter superclass that receives the shown flags and item count. For each position
 * getItemIndex yields an index. bindItemView then sets the cell's text and icon from
 * getItemResource and its switch from permFlags, and disables the switch when its bit is set in
 * lockedFlags. Changes on unlocked cells go to the AuthorityChangeListener with the grid position,
 * and getPermissionName maps that position back to the server key. Each MASK constant equals 1
 * shifted left by the IDX of the same name, so flags built from masks are read here by index.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;

import app.util2.CommonUtils;

import devicesettings.GridSettingAdapter;

/**
 * 权限设置的 {@link Adapter}
 */
public class AuthorityAdapter extends GridSettingAdapter {
    private int permFlags;
    private int lockedFlags;
    /**
     * Holds the device type; for type 1, setItemEnabled keeps every icon disabled.
     */
    private int deviceType;

    private AuthorityChangeListener listener;

    public AuthorityAdapter(Context context, int showFlags, int itemCount, int permFlags, int lockedFlags, int deviceType, AuthorityChangeListener listener) {
        super(context, showFlags, itemCount);
        // The permission bits and the locked bits are kept here.
        // The shown bits and the item count go to the superclass.
        this.permFlags = permFlags;
        this.lockedFlags = lockedFlags;
        this.deviceType = deviceType;
        this.listener = listener;
    }

    /**
     * 设置条目图标是否可用
     *
     * @param holder {@link ViewHolder}
     * @param index  权限的 index
     */
    private void setItemEnabled(final ViewHolder holder, int index) {
        // Only the rb and answer icons can be enabled, and only when the device type is not 1;
        // every other index gets a disabled icon.
        if (index != IDX_ANSWER && index != IDX_RB) {
            holder.iconView.setEnabled(false);
            return;
        } else if(this.deviceType != 1){
            holder.iconView.setEnabled(true);
        } else {
            holder.iconView.setEnabled(false);
        }
    }

    /**
     * These keys match the ones AuthorMgrActivity checks with isPermOpen. A position that maps to
     * IDX_NONE, or to any other unknown index, returns null.
     */
    public String getPermissionName(int position) {
        switch (getItemIndex(position)) {
            case 0:
                return "al";
            case 1:
                return "rb";
            case 2:
                return "rotation";
            case 3:
                return "pb";
            case 4:
                return "vdownload";
            case 5:
                return "answering";
            case 6:
                return "lighting";
            default:
                return null;
        }
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled cells carry their ViewHolder as the view tag, so findViewById runs only when a
        // cell is first inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_sharing_authority, null);
            viewHolder = new ViewHolder();
            viewHolder.container = convertView.findViewById(R.id.item_container);
            viewHolder.iconView = convertView.findViewById(R.id.iv_icon);
            viewHolder.nameView = convertView.findViewById(R.id.tv_name);
            viewHolder.switchView = convertView.findViewById(R.id.item_switch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        bindItemView(position, viewHolder, convertView);
        return convertView;
    }

    /**
     * 报警推送
     */
    private static final int IDX_AL = 0;
    /**
     * 实时视频
     */
    private static final int IDX_RB = 1;
    /**
     * 回放
     */
    private static final int IDX_PB = 3;
    /**
     * 视频下载
     */
    private static final int IDX_VDOWNLOAD = 4;
    /**
     * 可转圈设备,启用转圈
     */
    private static final int IDX_ROTATION = 2;
    /**
     * 可视频对讲设备,接听来电
     */
    private static final int IDX_ANSWER = 5;
    /**
     * 可开关灯设备,开关灯
     */
    private static final int IDX_LIGHT = 6;

    /**
     * 不显示的index
     */
    public static final int IDX_NONE = 255;

    @Override
    protected int getEmptyIndex() {
        return IDX_NONE;
    }

    /**
     * 权限mask，收权限和显示权限需要标示为{@link #MASK_AL}
     */
    public static final int MASK_AL = 0x01;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_RB}
     */
    public static final int MASK_RB = 0x02;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_PB}
     */
    public static final int MASK_PB = 0x08;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_VDOWN}
     */
    public static final int MASK_VDOWN = 0x10;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_LIGHT}
     */
    public static final int MASK_LIGHT = 0x40;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_ANSWER}
     */
    public static final int MASK_ANSWER = 0x20;
    /**
     * 权限mask,收权限和显示权限需要标示为{@link #MASK_ROTATION}
     */
    public static final int MASK_ROTATION = 0x04;

    /**
     * Implemented by AuthorMgrActivity, which sends the change to the server and then updates the
     * switch from the result.
     */
    public interface AuthorityChangeListener {
        /**
         * 权限发生改变
         *
         * @param v        开关控件
         * @param state    1 开启; 其他值 关闭
         * @param position 发生变化的条目位置
         */
        public void onAuthorityChanged(View v, int state, int position);
    }

    public void bindItemView(final int position, ViewHolder holder, View convertView) {
        int index = getItemIndex(position);
        // A cell mapped to IDX_NONE stays in the layout as INVISIBLE, so it keeps its space and
        // the grid positions do not shift.
        if (index != IDX_NONE) {
            holder.container.setVisibility(View.VISIBLE);
            holder.nameView.setText(getItemResource(index, 0));
            holder.switchView.setSwitchState(isPermitted(index));
            // Locked switches are disabled. With the flags from AuthorMgrActivity, this covers the
            // alarm push switch and, when it is shown, the answering switch.
            holder.switchView.setEnabled(!CommonUtils.isBitSet(lockedFlags, index));
            holder.iconView.setImageResource(getItemResource(index, 1));
            // Runs after the icon image is set and decides whether the icon is drawn enabled.
            setItemEnabled(holder, index);
            // A new listener is set on every bind, so a recycled cell reports the position it is
            // bound to now.
            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View v, int state) {
                    // The lock is checked again when the switch changes, so a locked cell never
                    // reaches the listener.
                    if (CommonUtils.isBitSet(lockedFlags, getItemIndex(position))) {
                        return;
                    }
                    listener.onAuthorityChanged(v, state, position);
                }
            });
        } else {
            holder.container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 获得需要显示的资源id
     *
     * @param index 需要显示的权限的 index
     * @param type  0 文字；1 图标
     * @return 资源id，没有时返回0
     */
    public int getItemResource(int index, int type) {
        switch (index) {
            case IDX_AL:
                if (type == 1) {
                    return R.drawable.devset_notify;
                } else if (type == 0) {
                    return R.string.txt_setting_item_alarm_push;
                }
                break;
            case IDX_RB:
                if (type == 1) {
                    return R.drawable.devset_camera;
                } else if (type == 0) {
                    return R.string.txt_setting_item_livevideo;
                }
                break;
            case IDX_ROTATION:
                if (type == 1) {
                    return R.drawable.devset_rotation;
                } else if (type == 0) {
                    return R.string.txt_setting_item_rotation;
                }
                break;
            case IDX_PB:
                if (type == 1) {
                    return R.drawable.devset_playback;
                } else if (type == 0) {
                    return R.string.txt_setting_item_playback;
                }
                break;
            case IDX_VDOWNLOAD:
                if (type == 1) {
                    return R.drawable.devset_video_download;
                } else if (type == 0) {
                    return R.string.txt_setting_item_video_download;
                }
                break;

            case IDX_ANSWER:
                if (type == 1) {
                    return R.drawable.devset_answer;
                } else if (type == 0) {
                    return R.string.txt_setting_item_answer;
                }
                break;
            case IDX_LIGHT:
                if (type == 1) {
                    return R.drawable.devset_lighting;
                } else if (type == 0) {
                    return R.string.txt_setting_item_light_ctrl;
                }
                break;
            default:
                break;
        }
        // Reached for a type other than 0 or 1, and for any index outside 0..6, including
        // IDX_NONE.
        return 0;
    }

    /**
     * Cells carry no data object; everything is derived from the index.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * 判断该index的权限是否开启
     *
     * @param index index
     * @return 开启返回1,否则返回0
     */
    public int isPermitted(int index) {
        // The int form is what bindItemView passes to setSwitchState.
        return CommonUtils.isBitSet(permFlags, index) ? 1 : 0;
    }

    /**
     * 统计 index 个数
     */
    @Override
    protected int getSettingCount() {
        // Seven indices, 0 through 6, one for each IDX constant other than IDX_NONE.
        return 7;
    }

    class ViewHolder {
        View container;
        ImageView iconView;
        TextView nameView;
        LoadingSwitch switchView;
    }

}
