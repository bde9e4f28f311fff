/*
 * Shows the access items attached to one NVR device in a grid. getInstance stores the device in
 * the arguments and onCreate reads it back. initView builds the adapter and binds it to the grid,
 * and initFragment shows a loading dialog and requests the access list for that device. When the
 * reply succeeds, the list is stored in mAccesList and the adapter is told to refresh; until then,
 * or after a failure, the grid stays empty. FooterGridAdaper reads mAccesList directly, so the
 * grid changes by replacing that field and calling updateAccesList.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.List;

/**
 * @file NvrManageFragment.java
 * <p>
 * nvr 设备的管理界面的Fragment文件.
 */
@SuppressLint("ValidFragment")
public class NvrManageFragment extends StandardFragment {
    private ImageLoader mImageLoader;           // 加载图片的辅助类
    protected GridView mGridView;
    protected FooterGridAdaper mAdaper;         // GridView的适配器
    /**
     * Null until the list request succeeds; the adapter counts null as zero items.
     */
    protected List<AccessItem> mAccesList = null;
    protected DeviceItem mDeviceItem;

    public static NvrManageFragment getInstance(DeviceItem info)
    {
        NvrManageFragment fragment = new NvrManageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_grid_view,null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mImageLoader = new ImageLoader();
        mAdaper = new FooterGridAdaper();
        mGridView = findViewById(R.id.item_conatiner);
        mGridView.setAdapter(mAdaper);

    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.title_devset_nvr_manager);
        // The callback dismisses this dialog before its validity check, so the dialog closes even
        // when the fragment is no longer valid.
        final Dialog LoadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
        DeviceRequest.getRelist(mDeviceItem, new HttpResult.OnCommonListListener<AccessItem>() {
            @Override
            public void onResult(int result, List<AccessItem> data) {
                LoadingDlg.dismiss();
                if (!isFragmentValid()) return;
                if (NetUtil.IsSuccess(result))
                {
                    // Keeps the returned list reference itself, so the grid shows exactly what the
                    // request delivered.
                    mAccesList = data;
                    updateAccesList();
                }
                else
                {
                    UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                }
            }
        });
    }

    /**
     * Does nothing until initView has created the adapter.
     */
    protected void updateAccesList()
    {
        if (mAdaper != null){
            mAdaper.notifyDataSetChanged();
        }
    }



    class FooterGridAdaper extends BaseAdapter
    {
        @Override
        public int getCount() {
            return (mAccesList == null ? 0 : mAccesList.size());
        }

        @Override
        public AccessItem getItem(int position) {
            // Returns null for positions past the end instead of throwing.
            return (mAccesList != null && position < mAccesList.size() ? mAccesList.get(position) : null);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs follow list order rather than the items
            // themselves.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AccessItem info = getItem(position);
            ViewHolder holder;
            // A new row is inflated and tagged with its ViewHolder once; a recycled row gets its
            // holder back from the tag, which avoids repeated findViewById calls.
            if (view == null){
                view = View.inflate(mContext, R.layout.item_nvr_mgr_item, null);
                holder = new ViewHolder();
                holder.ivIcon = view.findViewById(R.id.iv_device_icon);
                holder.tvName = view.findViewById(R.id.tv_dev_name);
                holder.tvChannel = view.findViewById(R.id.tv_channel_id);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            bindView(holder, info);
            return view;
        }

        private void bindView(ViewHolder holder, AccessItem info){
            holder.tvName.setText(info.device_name);
            // Channels are shown 1-based: channel_id 0 is displayed as 1.
            holder.tvChannel.setText(getString(R.string.txt_nvrmgr_item_channel, "" + (info.channel_id + 1) ));
            // The generic camera icon is set first, so a reused row drops the previous item's
            // image before the icon URL for this device_type is requested.
            holder.ivIcon.setImageResource(R.drawable.dev_icon_ipc);
            mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(String.valueOf(info.device_type)), holder.ivIcon);
        }
        /**
         * 定义ImageView + TextView整个item的索引相关属性,减少重复的findViewById操作,提高效率.
         */
        private class ViewHolder {
            public ImageView ivIcon = null;
            public TextView tvName = null;
            public TextView tvChannel = null;
        }
    }
}
