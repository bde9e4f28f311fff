/*
 * Shows one device's preset points in a list loaded from the server. Each row has a switch that
 * turns its preset on or off in place. Adding a preset, or tapping a row to edit it, opens
 * PresetEditActivity. Setup runs in a fixed order: onCreate reads the device from the arguments,
 * initView builds the list and adapter, and initFragment sets the title and does the first load.
 * Before the editor opens, SearchHelper checks that the device is on the local network; an OK
 * result from the editor reloads the list. One click listener, mOnClickObserver, handles the
 * footer button, the rows and the switches, and takes the preset from the view's tag.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PresetItem;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.List;

/**
 * PivotPresetFragment
 * 
 */
@SuppressLint("ValidFragment")
public class PivotPresetFragment extends StandardFragment {

	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_NORMAL = 1;
	/**
	 * getViewTypeCount returns the length of this array. Each TYPE_ constant must therefore be a
	 * distinct index below that length, because ListView uses the type to choose which bucket of
	 * recycled views to draw from.
	 */
	static final int[] sItemTypes = { TYPE_EMPTY, TYPE_NORMAL };

	public static final int REQUEST_PRESET_ADD = 1;
	public static final int REQUEST_PRESET_EDIT = 2;

	protected DeviceItem mDeviceItem;

	protected SearchHelper mSeekHelper = null;

	private ListView mListView;
	private PresetAdapter mListAdapter;
	
	public static PivotPresetFragment getInstance(DeviceItem deviceItem) {
		PivotPresetFragment fragment = new PivotPresetFragment();
		Bundle bundle = new Bundle();
		// The key must match the one onCreate reads back with serializeFromArguments.
		bundle.putSerializable("device_item", deviceItem);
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
		return inflater.inflate(R.layout.fragment_set_pivot_preset, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		mListView = (ListView) view.findViewById(R.id.preset_list);
		View addView =  view.findViewById(R.id.iv_footer_add);
		addView.setOnClickListener(mOnClickObserver);
		
		mListAdapter = new PresetAdapter();
		mListView.setAdapter(mListAdapter);

		registerForContextMenu(mListView);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.title_devset_pivot_preset);
		refreshPresetList();
	}

	/**
	 * 刷新预置点列表
	 */
	private void refreshPresetList() {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		DeviceRequest.getPresets(mDeviceItem, new HttpResult.OnCommonListListener<PresetItem>() {
			@Override
			public void onResult(int error, List<PresetItem> data) {
				// A result that arrives after the fragment has stopped being valid is ignored, so
				// the adapter and context are not touched then.
				if (!isFragmentValid())
					return;
				dlg.dismiss();

				if (NetUtil.IsSuccess(error)) {
					// The adapter keeps this list object itself. startScanLanDevice later sends
					// the same list to the editor.
					mListAdapter.setPresetList(data);
					mListAdapter.notifyDataSetChanged();
				} else {
					UIHelper.showToast(mContext, NetUtil.errorDetail(error));
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the add or edit screen triggers a reload; if the editor is
		// cancelled, the current list stays as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PRESET_ADD || requestCode == REQUEST_PRESET_EDIT) {
				refreshPresetList();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// This undoes the registerForContextMenu call in initView. It must run while mListView is
		// still set, before the field is cleared below.
		unregisterForContextMenu(mListView);

		mListView = null;
		mListAdapter = null;
		super.onDestroyView();
	}
	/**
	 * 检查设备是否在局域网内，在则打开预置点编辑页面
	 */
	protected void startScanLanDevice(final boolean isAdd, final PresetItem item) {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		mSeekHelper = new SearchHelper();

		mSeekHelper.isDeviceInLan(mDeviceItem.physical_id, new SearchHelper.OnSearchListener() {
			@Override
			public void onResult(int error, boolean exist) {
				if (isFragmentValid()) {
					dlg.dismiss();

					// The editor opens only when the search succeeds and finds the device. A
					// failed search and an absent device both show the same not-on-LAN dialog.
					if (NetUtil.IsSuccess(error) && exist) {
						Intent intent = new Intent(mContext, PresetEditActivity.class);
						intent.putExtra("device_id", mDeviceItem.physical_id);
						intent.putExtra(PresetEditActivity.EXTRA_ISADD_TYPE, isAdd);
						// The list may be null if no load has succeeded yet, because mPresetList
						// starts out null.
						intent.putExtra(PresetEditActivity.EXTRA_PRESET_LIST, (Serializable) mListAdapter.getPresetList());
						if (isAdd) {
							startActivityForResult(intent, REQUEST_PRESET_ADD);
						} else {
							// Only edit mode passes an item. In add mode the extra is never put,
							// so PresetEditActivity reads a null item.
							intent.putExtra(PresetEditActivity.EXTRA_PRESET_ITEM, item);
							startActivityForResult(intent, REQUEST_PRESET_EDIT);
						}
					} else {
						DlgHelper.show(mContext, R.string.dlg_devset_povit_preset_not_inlan, R.string.ok, null);
					}
				}
			}
		});
	}

	/**
	 * Stored as the row view's tag. type records which layout was inflated; for TYPE_EMPTY rows
	 * every view field stays null.
	 */
	static class PresetHolder {
		public int type = TYPE_EMPTY;

		public View vContainer = null;
		public TextView tvTitle = null;
		public TextView tvName = null;
		public ImageView ivIcon = null;
		public ImageView ivImage = null;
		public LoadingSwitch lsSwitch = null;
	}

	class PresetAdapter extends BaseAdapter {

		ImageLoader mImageLoader = null;

		List<PresetItem> mPresetList = null;


		public PresetAdapter() {
			mImageLoader = new ImageLoader();
		}

		public void setPresetList(List<PresetItem> lst) {
			mPresetList = lst;
		}

		public List<PresetItem> getPresetList() {
			return mPresetList;
		}
		
		@Override
		public int getItemViewType(int position) {
			// When the list is null or empty, the adapter shows one placeholder row. Example: for
			// an empty list, getCount is 1, getItem returns null and the type is TYPE_EMPTY (0).
			return Utils.isEmpty(mPresetList) ? TYPE_EMPTY : TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount() {
			return sItemTypes.length;
		}

		@Override
		public int getCount() {
			return Utils.isEmpty(mPresetList) ? 1 : mPresetList.size();
		}

		@Override
		public PresetItem getItem(int position) {
			return Utils.isEmpty(mPresetList) ? null : mPresetList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PresetItem item = getItem(position);
			int type = getItemViewType(position);
			PresetHolder tag = null;
			if (convertView == null) {
				convertView = newView(mContext, type, parent);
				tag = (PresetHolder) convertView.getTag();
			} else {
				tag = (PresetHolder) convertView.getTag();
				// A recycled view from the other layout cannot be reused, so a new view is
				// inflated to match this position's type.
				if (tag.type != type) {
					convertView = newView(mContext, type, parent);
					tag = (PresetHolder) convertView.getTag();
				}
			}
			bindView(tag, item);
			return convertView;
		}

		public View newView(Context context, int type, ViewGroup parent) {
			PresetHolder tag = new PresetHolder();
			View view = null;
			if (type == TYPE_EMPTY) {
				view = View.inflate(context, R.layout.item_pivot_preset_empty, null);
			} else {
				view = View.inflate(context, R.layout.item_pivot_preset_item, null);
				tag.vContainer = view.findViewById(R.id.item_container);
				tag.tvTitle = (TextView) view.findViewById(R.id.tv_item_title);
				tag.tvName = (TextView) view.findViewById(R.id.tv_device_name);
				tag.ivIcon = (ImageView) view.findViewById(R.id.iv_device_icon);
				tag.ivImage = (ImageView) view.findViewById(R.id.iv_view_image);
				tag.lsSwitch = (LoadingSwitch) view.findViewById(R.id.ls_preset_switch);
			}
			tag.type = type;
			view.setTag(tag);
			return view;
		}

		public void bindView(PresetHolder holder, final PresetItem item) {
			// This guard stops binding on the placeholder row, whose holder fields are all null.
			if (holder.type == TYPE_EMPTY || item == null)
				return;

			holder.tvTitle.setText(item.preset_name);
			holder.tvName.setText(item.device_name);
			holder.lsSwitch.setTag(item);
			// States 1 and 0 follow preset_on. The click handler sets 2 before it sends the
			// request and 3 if the request fails.
			holder.lsSwitch.setState(item.isPreseton() ? 1 : 0);
			holder.lsSwitch.setOnClickListener(mOnClickObserver);

			// The row and the switch both carry the item as their tag; mOnClickObserver reads it
			// back from there.
			holder.vContainer.setTag(item);
			holder.vContainer.setOnClickListener(mOnClickObserver);

			// The placeholder drawable is set first, so a recycled row does not keep showing the
			// previous row's image while the new image loads.
			holder.ivIcon.setImageResource(R.drawable.dev_icon_access);
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(String.valueOf(item.device_type)), holder.ivIcon);

			holder.ivImage.setImageResource(R.drawable.default_bg);
			mImageLoader.setViewNetImage(item.pic_url, holder.ivImage);
		}

	}
	
	final View.OnClickListener mOnClickObserver = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_footer_add:
				startScanLanDevice(true, null);
				break;
			case R.id.item_container:
				final PresetItem item = (PresetItem) v.getTag();
				startScanLanDevice(false, item);
				break;

			case R.id.ls_preset_switch:
				final PresetItem item1 = (PresetItem) v.getTag();
				final LoadingSwitch lsSwitch = (LoadingSwitch) v;
				// The target value is the opposite of the current one: a preset that is on sends
				// 0, one that is off sends 1. preset_on is changed only after the request
				// succeeds, so a failure leaves the item as it was.
				final int preset_on = item1.isPreseton() ? 0 : 1;
				lsSwitch.setState(2);
				DeviceRequest.modifyPreset(mDeviceItem, item1.preset_name, preset_on, new HttpResult.OnCommonListener() {
					@Override
					public void onResult(int error) {
						if (!isFragmentValid())
							return;
						if (NetUtil.IsSuccess(error)) {
							item1.preset_on = preset_on;
							lsSwitch.setState(item1.isPreseton() ? 1 : 0);
						} else {
							lsSwitch.setState(3);
							UIHelper.showToast(mContext, NetUtil.errorDetail(error));
						}
					}
				});
				break;
			default:
				break;
			}

		}
	};

}
