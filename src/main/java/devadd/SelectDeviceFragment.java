/*
 * Shows the devices passed in the arguments as a single-choice list and sends the chosen one on
 * through the add-device flow. onCreate builds the rows for smart-kit or accessory mode into a
 * DeviceListAdapter, and initViews attaches it. The adapter tracks the selection by switching a
 * row's type between 0 and 1. onClick reads that selection and opens the next fragment, or for
 * accessories binds the device on the server or first offers a firmware upgrade. Results go into
 * the shared statusInfo, which is handed to the next fragment.
 */
package devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import account.DeviceManager;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SelectDeviceFragment extends AddDeviceBaseFragment implements View.OnClickListener {
	// 0: device, 1: selected device, 2: unbound kit header, 3: bound kit header
	static final int[] ITEM_VIEW_TYPES = {0, 1, 2, 3};

	/**
	 * One row of the list. deviceInfo is null for the two header types. type is changed in place
	 * when the selection moves, so the same object switches between a device row and a selected
	 * device row.
	 */
	static class DeviceListItem {
		public AddDevInfo deviceInfo;
		public int type;

		public DeviceListItem(int type) {
			this(type, null);
		}

		public DeviceListItem(int type, AddDevInfo data) {
			this.type = type;
            deviceInfo = data;
		}
	}

    /**
     * The view type of a row is its current type field. Each created view carries that type as its
     * tag, so getView can tell whether a recycled view fits.
     */
    private class DeviceListAdapter extends BaseAdapter {
    	public final List items;

    	/**
    	 * The row whose type is 1, or null before the first click. At most one row is selected,
    	 * because a click resets the previous row to 0.
    	 */
    	public DeviceListItem selectedItem = null;

    	public DeviceListItem getSelectedItem() {
    		return selectedItem;
    	}

		public DeviceListAdapter(List items) {
			this.items = items;
		}

		/**
		 * Headers are plain TextViews with a fixed title, while types 0 and 1 both inflate the
		 * device row layout. The Integer tag set here is read back in getView.
		 */
		private View createItemView(int type) {
    		View view;
    		if (type == 2) {
    			TextView title = new TextView(activity);
    			title.setText(AppResources.string.txt_adddev_list_title_newkit);
    			view = title;
    		} else if (type == 3) {
    			TextView title = new TextView(activity);
    			title.setText(AppResources.string.txt_adddev_list_title_bindkit);
    			view = title;
    		} else {
    			view = View.inflate(activity, AppResources.layout.devadd_item_nvr, null);
    		}
    		view.setTag(type);
    		return view;
    	}

    	private void bindItemView(final View view, final DeviceListItem listItem, final int position) {
    		// Header rows have no device data and get no click handling.
    		if (listItem.type != 0 && listItem.type != 1) {
    			return;
    		}

			final SimpleDraweeView iconView = view.findViewById(AppResources.id.iv_dev_icon);
			loadDeviceIcon(iconView, listItem.deviceInfo);
			final TextView deviceIdView = view.findViewById(AppResources.id.tv_dev_id);
			// Smart kits show the id through a prefix string and accessories look up the device
			// name asynchronously. In any other mode the id text is left as it was.
			if (statusInfo.isSmartKit()) {
                deviceIdView.setText(getString(AppResources.string.txt_adddev_devid_prefix, listItem.deviceInfo.device_id));
            } else if (statusInfo.isAccessory()) {
				if (deviceInfoManager == null) {
					deviceInfoManager = DeviceManager.getInstance();
				}
				if (deviceInfoManager != null) {
					// The token marks the latest request for this TextView. If the view is
					// recycled and bound again before the callback arrives, its tag holds a newer
					// token, so the stale name is dropped instead of landing on the wrong row.
					final Object requestToken = new Object();
					deviceIdView.setTag(requestToken);
					deviceIdView.setText("");
					deviceInfoManager.getDeviceAsync(listItem.deviceInfo.device_id,
							new DeviceManager.DeviceItemCallback() {
						@Override
						public void onDevice(DeviceItem device) {
							if (device != null && deviceIdView.getTag() == requestToken) {
								deviceIdView.setText(device.device_name);
							}
						}
					});
				}
            }

			final ImageView iconSelect = view.findViewById(AppResources.id.iv_select);
			iconSelect.setSelected(listItem.type == 1);

			View ctrlLayout = view.findViewById(AppResources.id.item_content);
			ctrlLayout.setTag(listItem);
			ctrlLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DeviceListItem clickItem = (DeviceListItem)v.getTag();
						// Clicking the row that is already selected does nothing, so a selection
						// can be moved but never removed.
						if (clickItem != null && clickItem != selectedItem) {
							if (selectedItem != null) {
								selectedItem.type = 0;
							}
							clickItem.type = 1;
							selectedItem = clickItem;
							submitButton.setEnabled(true);
							// Redraws all rows. The two rows whose type changed no longer match
							// the tags of their recycled views, so getView gives them fresh views.
							notifyDataSetChanged();
						}
					}
				});
    	}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public DeviceListItem getItem(int position) {
			return (DeviceListItem)items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Must stay below getViewTypeCount. This holds because rows are only created with
			// types 0, 2 or 3, and clicks only set 0 or 1.
			return getItem(position).type;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DeviceListItem item = getItem(position);
			View view = null;
			if (convertView == null) {
				view = createItemView(item.type);
			} else {
				// The tag holds the type the view was created for, and a view of another type is
				// not reused.
				final int viewType = (Integer)convertView.getTag();
				if (viewType != item.type) {
					view = createItemView(item.type);
				} else {
					view = convertView;
				}
			}
			bindItemView(view, item, position);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPES.length;
		}
	}

    private View submitButton;
    private ListView deviceListView;
    private DeviceListAdapter adapter;
    private TextView tipView;

    private DeviceManager deviceInfoManager;
	private Dialog progressDialog;

	private boolean isVersionOutdated(final String version) {
		String[] pair = version.split("\\.");
		Logger.logDebugMessage("version=" + version);
        int newVer = Integer.parseInt(pair[pair.length-1].trim());
        int major = Integer.parseInt(pair[0].trim().substring(1));
        int minor = Integer.parseInt(pair[1].trim());
        int db = Integer.parseInt(pair[2].trim());

        // 6.2.0.x below build 54 must be upgraded first
        return major != 6 || minor != 2 || newVer >= 54 || db > 0;
	}

	/**
	 * Unbound devices come first, behind a type 2 header, and bound ones follow a single type 3
	 * header. Unbound devices are added at the front, so their order is reversed. Example: A
	 * unbound, B bound, C unbound, D bound gives header 2, C, A, header 3, B, D.
	 */
	private void buildSmartKitList(final List list) {
        boolean hasUnbinded = false, bindHeaderAdded = false;
        final LinkedList items = new LinkedList();
        for (Object object : list) {
        	final AddDevInfo childInfo = (AddDevInfo)object;
        	if (childInfo.hasBind()) {
        		if (!bindHeaderAdded) {
        			bindHeaderAdded = true;
        			items.addLast(new DeviceListItem(3));
        		}
        		items.addLast(new DeviceListItem(0, childInfo));
        	} else {
        		items.addFirst(new DeviceListItem(0, childInfo));
        		hasUnbinded = true;
        	}
        }
        if (hasUnbinded) {
        	items.addFirst(new DeviceListItem(2));
        }
        adapter = new DeviceListAdapter(items);
	}

    /**
     * Accessory mode has no headers, and devices with devType 1 are left out.
     */
    private void buildAccessoryList(final List list) {
    	final List<DeviceListItem> items = new ArrayList<DeviceListItem>();
        for (Object object : list) {
        	final AddDevInfo devInfo = (AddDevInfo)object;
            if (devInfo.devType != 1) {
            	final DeviceListItem item = new DeviceListItem(0, devInfo);
            	items.add(item);
            }
        }
        adapter = new DeviceListAdapter(items);
    }

    /**
     * A local icon for NVR, DVR or otherwise IPC is set first. Then ImageLoader is given the
     * device picture URL with a token added by UrlUtils.
     */
    protected void loadDeviceIcon(final SimpleDraweeView iconView, final AddDevInfo deviceItem) {
		if (deviceItem.isNvr()) {
			iconView.setActualImageResource(AppResources.drawable.dev_icon_nvr);
		}
		else if (deviceItem.isDvr()) {
			iconView.setActualImageResource(AppResources.drawable.dev_icon_dvr);
		}
		else {
			iconView.setActualImageResource(AppResources.drawable.dev_icon_ipc);
		}
    	final String url = UrlUtils.buildUrlWithToken(deviceItem.devPicUrl);
    	ImageLoader.setViewImage(url, iconView);
    }

    private void bindDevice(final DeviceListItem item) {
		// The platform flag is set on the shared status before the request, because startAddRelationListen
		// depends on it.
		statusInfo.is_new_platform_dev = item.deviceInfo.isNewPlatformDevice == 1;
		DeviceApi.startAddRelationListen(statusInfo.is_new_platform_dev, item.deviceInfo.device_id, item.deviceInfo.devType, new HttpRequestManager.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject ret) {
				// The reply can arrive after the fragment is gone, and then nothing is touched.
				if (!isAlive()) {
					return;
				}
				// Closes the loading dialog that onClick opened before calling this method.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (ErrorCodes.isSuccess(result)) {
					// devId and devType are written into the shared status only on success.
					AddDeviceStatus status = statusInfo;
					status.devId = item.deviceInfo.device_id;
					status.devType = item.deviceInfo.devType;
					startFragment(AddWaitStartFragment.newInstance(status), true);
				} else {
					Context context = activity;
					// On failure the selection stays and the button stays enabled, so the user can
					// submit again.
					DialogUtils.showMessageDialogRes(context, AppResources.string.errcode_100100107, AppResources.string.ok, null);
				}
			}
		});
	}

	private void showUpgradeDialog(final DeviceListItem selected) {
		Context context = activity;
		String message = context.getString(AppResources.string.dlg_force_device_with_accessory_upgrade_content);
		String cancel  = getString(AppResources.string.cancel);
		String confirm = context.getString(AppResources.string.dlg_force_upgrade_now);
		DialogUtils.showMessageAlertDialog(context, message, cancel, confirm, false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, final int which) {
						// Only the confirm button opens the upgrade screen for the selected
						// device. Cancel binds nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(activity, UpdateDeviceActivity.class);
							intent.putExtra("extra_device_id", selected.deviceInfo.device_id);
							startActivityForResult(intent, 6);
						}
					}
				});
	}

	// 重写基类方法
	@Override
	protected void onInitData(final Bundle savedInstanceState) {
	}

    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The key matches the one written in newInstance. The adapter is built here, before
    	// initViews gives it to the ListView. In a mode that is neither smart kit nor accessory,
    	// no adapter is built.
    	ArrayList devices = (ArrayList)parcelableArrayListFromArguments("device_list");
    	if (statusInfo.isSmartKit()) {
    		buildSmartKitList(devices);
    	}
    	else if (statusInfo.isAccessory()) {
    		buildAccessoryList(devices);
    	}
    }

	@Override
	protected void initViews() {
    	if (statusInfo.isWireless()) {
    		setTitle(AppResources.string.title_adddev_add_wireless);
    	}
    	else if (statusInfo.isSmartKit()) {
    		setTitle(AppResources.string.title_adddev_add_smart_kit);
    	}
    	else {
    		setTitle(AppResources.string.title_adddev_add_accessory);
    	}
		tipView = (TextView)findView(AppResources.id.tv_tool_tip);

		submitButton = findView(AppResources.id.btn_submit);
		deviceListView = (ListView)findView(AppResources.id.lv_device_list);
		deviceListView.setAdapter(adapter);
		if (statusInfo.isAccessory()) {
			tipView.setText(AppResources.string.txt_adddev_add_sel_device_tip);
		}
		// The first row click in the adapter enables the button.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == AppResources.id.btn_submit) {
			DeviceListItem selected = adapter.getSelectedItem();
			if (statusInfo.isSmartKit()) {
				// A bound smart-kit device goes to ContinueIpcFragment with its id. An unbound one
				// goes to NameDevicesFragment as a one-element list.
				if (selected != null && selected.deviceInfo != null && selected.deviceInfo.hasBind()) {
					AddDeviceStatus status = statusInfo;
					status.devId = selected.deviceInfo.device_id;
					startFragment(ContinueIpcFragment.newInstance(status), true);
					return;
				}

				if (selected != null && selected.deviceInfo != null) {
					ArrayList<AddDevInfo> devices = new ArrayList<AddDevInfo>();
					devices.add(selected.deviceInfo);
					startFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
				}
			} else if (statusInfo.isAccessory() && selected != null && selected.deviceInfo != null) {
				// For accessories, devType 7 is checked against its firmware version first, and
				// other types are bound right away. The loading dialog opened before each bind is
				// closed in the bindDevice callback.
				if (selected.deviceInfo.devType == 7) {
					if (isVersionOutdated(selected.deviceInfo.version)) {
						progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
						bindDevice(selected);
					} else {
						showUpgradeDialog(selected);
					}
				} else {
					progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
					bindDevice(selected);
				}
			}
		}
	}

	@Override
	protected View inflateView(final LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_sel_device, null);
	}

	static public SelectDeviceFragment newInstance(AddDeviceStatus statusInfo, ArrayList devices) {
		Logger.logDebug();
		SelectDeviceFragment fragment = new SelectDeviceFragment();
		Bundle args = new Bundle();
    	args.putSerializable("status_info", statusInfo);
    	args.putParcelableArrayList("device_list", devices);
		fragment.setArguments(args);
		return fragment;
	}
}
