/*
 * Lists the LAN devices passed in the arguments and lets the user pick one by tapping either the
 * row or its select icon. Both routes wrap the chosen LanDevInfo in a one-item list and open the
 * naming step with the current StatusInfo. The add-new button opens the power-up step instead. The
 * adapter binds each row's ID text and icon, loading the icon from the device's URL.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.LanDevInfo;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class IpcSelectFragment extends CustomFragment implements AdapterView.OnItemClickListener {

	protected List<LanDevInfo> mIpcList;
	protected ListView mListView;
	protected LoadingBtn mBtnAddNew;

	protected ItemAdapter mListAdapter = null;
	private ImageLoader mImageLoader;

	public static IpcSelectFragment getInstance(StatusInfo info, ArrayList<LanDevInfo> dev_list) {
		IpcSelectFragment fragment = new IpcSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_STATUS_INFO, info);
		bundle.putParcelableArrayList(EXTRA_DEVICE_LIST, dev_list);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null if the arguments carry no list; it is handed straight to the adapter in
		// initView.
		mIpcList = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_add_sel_ipc, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		setTitle(R.string.title_adddev_add_wireless);
		mImageLoader = new ImageLoader();
		mBtnAddNew = root.findViewById(R.id.btn_add_new);
		mListView = root.findViewById(R.id.lv_device_list);
		mListAdapter = new ItemAdapter(mContext, mIpcList);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);

		mBtnAddNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(PowerUpFragment.getInstance(mStatus), true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A new one-element ArrayList is built for NameDevicesFragment; position indexes mIpcList,
		// the same list the adapter shows.
		ArrayList<LanDevInfo> lst = new ArrayList<LanDevInfo>();
		lst.add(mIpcList.get(position));
		startFragment(NameDevicesFragment.getInstance(mStatus, lst), true);
	}
	
	class ItemAdapter extends CommonAdapter<LanDevInfo> {
		public ItemAdapter(Context context, List<LanDevInfo> lst) {
			super(context, lst, R.layout.item_adddev_nvr);
		}

		@Override
		public void bindView(ViewHolder holder, final LanDevInfo item, final LanDevInfo oldItem) {
			holder.setText(R.id.tv_dev_id, IpcSelectFragment.this.getString(R.string.txt_adddev_devid_prefix, item.devId));
			ImageView icon = (ImageView) holder.getView(R.id.iv_dev_icon);
			// The fixed icon and the click listener are reset only when this row now holds a
			// different object than before, so rebinding the same item keeps its listener; the ID
			// text, select image and network icon are set on every bind.
			if (item != oldItem) {
				icon.setImageResource(R.drawable.dev_icon_ipc);
				holder.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ArrayList<LanDevInfo> lst = new ArrayList<LanDevInfo>();
						lst.add(item);
						startFragment(NameDevicesFragment.getInstance(mStatus, lst), true);
					}
				});
			}
			holder.setViewImage(R.id.iv_select, R.drawable.adddev_add_ipc);
			mImageLoader.setViewNetImage(item.iconUrl(), icon);
		}
	}
}
