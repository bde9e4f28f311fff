/*
 * Lists a room's hardware entries with name and id; for a repeater-type adapter it also sets a
 * signal icon and a click that opens RepeaterSignalStrengthActivity. The row type is decided once
 * per adapter by mItemType, not per item, and rows are recycled through a ViewHolder kept in the
 * view tag.
 */
package com.cydedex.ui.homedevice.infos;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.util.UIHelper;
import com.cydedex.ui.activity.RepeaterSignalStrengthActivity;

import java.util.List;

/**
 * 房间硬件的适配器
 */
public class RoomRepeaterInfoAdapter extends BaseRoomInfosAdapter {

    public RoomRepeaterInfoAdapter(Context context, List<BaseInfo> datas, int itemType) {
        super(context, datas, itemType);
    }

    class ViewHolder {
        TextView tvName;
        TextView tvId;
        ImageView ivSignal;
    }

    @Override
    public View initView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_room_infos_repeater, null);
            vh.tvName = convertView.findViewById(R.id.tv_name);
            vh.tvId = convertView.findViewById(R.id.tv_id);
            vh.ivSignal = convertView.findViewById(R.id.iv_repeater_signal);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        //开始处理数据
        BaseInfo baseInfo = mDatas.get(position);
        vh.tvName.setText(baseInfo.name);
        vh.tvId.setText(baseInfo.id);

        // Because mItemType is fixed per adapter, either every row gets the icon and click
        // handling or none does; other types show only name and id.
        switch (mItemType) {
            case BaseInfo.TYPE_REPEATER:
                //如果是中继器那么增加点击事件
                bindRepeaterData(position, convertView, vh);
                break;

            default:
                break;
        }
        return convertView;
    }

    /**
     * 中继器的显示和点击事件的处理
     *
     * @param position
     * @param convertView
     * @param vh
     */
    private void bindRepeaterData(final int position, View convertView, ViewHolder vh) {
        final BaseInfo baseInfo = mDatas.get(position);
        // The icon is a fixed drawable; no signal value is read here.
        vh.ivSignal.setImageResource(R.drawable.icon_lv_second_repeater);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The online state is the snapshot held in BaseInfo. When it is online, the device
            	// is looked up at click time and sent as the device_item extra, which is null if
            	// DeviceMgr does not have it.
            	if(!baseInfo.isOnline){
            		UIHelper.showCenterToast(mContext, R.string.device_is_offline);
            	}else{
            		DeviceItem deviceItem = DeviceMgr.getInstanceDevice(baseInfo.id);
                    Intent intent = new Intent(mContext, RepeaterSignalStrengthActivity.class);
                    intent.putExtra("device_item", deviceItem);
                    mContext.startActivity(intent);
            	}
            }
        });
    }

}
