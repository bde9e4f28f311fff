/*
 * Shows the accounts a device is shared with in a grid and manages that list. In view mode it
 * fetches entries through DeviceManager, keeps only accepted ones, appends an add cell and lets
 * the owner toggle sharing for the device and for each entry; in edit mode it shows delete buttons
 * and collects removed entries in removedList for the host ShareMgrEditActivity. sharedList is
 * read by the adapter, the options menu and the click listeners, and is updated from child screens
 * through onActivityResult.
 */
package app.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.shared.AuthorMgrActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.devset.shared.ShareMgrEditActivity;

import account.ContactDao;
import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fragment of device share settings.
 *
 */
@SuppressLint("ValidFragment")
public class ShareManagerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Menu item id for the edit action, looked up again in onPrepareOptionsMenu to set its
	 * visibility.
	 */
	protected static final int MENU_EDIT = 2;

	private DeviceItem device;
	private Set deviceSet;

	protected View shareContainer;
	protected GridView itemGrid;
	protected TextTextItemView switchContainer;
	protected TextView keyLabel;
	protected LoadingSwitch shareSwitch;

	protected ShareListAdapter adapter;

	/**
	 * null stands for no entries; the adapter and the menu treat null as empty.
	 */
	protected List sharedList = null;
	/**
	 * Entries deleted in edit mode, created on the first delete and returned by
	 * getSharedList(true).
	 */
	protected List removedList = null;

	protected boolean editMode;
	private DeviceManager sharingService;
	/**
	 * Static, so it is shared by all instances; newInstance resets it to 0, and onCreate reads the
	 * device argument as a Set only when it is 1.
	 */
	private static int launchMode;
	private ContactDao contactLoader;

	private ContactDao getContactLoader() {
		if (contactLoader == null) {
			contactLoader = ContactDao.getInstance();
		}
		return contactLoader;
	}


	public static ShareManagerFragment newInstance(DeviceItem device, boolean editMode) {

		ShareManagerFragment fragment = new ShareManagerFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);
		bundle.putBoolean("is_edit", editMode);
		fragment.setArguments(bundle);
		launchMode = 0;
		return fragment;
	}

	public List getSharedList(boolean removed) {
		return removed ? removedList : sharedList;
	}

	public void setSharedList(List data) {
		// Edit mode keeps the given list as is; view mode keeps only entries whose isAccepter is
		// true and leaves sharedList null when none qualify, e.g. three entries with one accepter
		// give a one-item list.
		if (editMode || data == null) {
			sharedList = data;
		} else {
			sharedList = null;
			for (Object sharingObj : data) {
				SharingInfo sharingInfo = (SharingInfo) sharingObj;
				if (sharingInfo.isAccepter()) {
					if (sharedList == null) {
						sharedList = new ArrayList();
					}
					sharedList.add(sharingInfo);
				}
			}

		}

		// Edit mode requires the host activity to be a ShareMgrEditActivity, which is told the
		// list changed.
		if (editMode && getActivity() != null) {
			((ShareMgrEditActivity) getActivity()).notifyListChanged(true);
		}

	}

	/** In edit mode the host's save/cancel bar stands in for the page's own toolbar. */
	private void applyEditMode() {
		if (mToolbar != null) {
			mToolbar.setVisibility(View.GONE);
		}
	}

	protected void setShareVisible(boolean visible) {
		if (visible) {
			shareContainer.setVisibility(View.VISIBLE);
		} else {
			shareContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void refreshAdapter() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		// Only view mode fetches; in edit mode the list must arrive through setSharedList.
		if(!editMode) {
			final Dialog dialog = DialogUtils.showDefaultLoadingDialog(activity);
			sharingService.loadSharingInfo(device.physical_id, new DeviceManager.SharingInfoCallback() {
				@Override
				public void onResult(int retCode, List sharedList) {
					// The dialog is dismissed before the isAlive check so it closes even when the
					// fragment is gone.
					dialog.dismiss();
					if (!isAlive()) {
						return;
					}
					if (ErrorCodes.isSuccess(retCode)) {
						Logger.logDebugMessage("-------SharingInfo:size =" + sharedList.size());
						setSharedList(sharedList);
						refreshAdapter();
						// Invalidating the menu reruns onPrepareOptionsMenu, which shows the edit
						// item once the list has entries.
						getActivity().supportInvalidateOptionsMenu();
					} else {
						ToastUtils.showShortToast(ErrorCodes.getErrorMessage(retCode));
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			// Request code 1 comes from ShareMgrEditActivity, whose result list replaces
			// sharedList outright.
			case 1:
				sharedList = (List) data.getSerializableExtra("result");
				refreshAdapter();
				break;
			// Request code 2 comes from AuthorMgrActivity; only the permission of the first entry
			// whose user_id matches, ignoring case, is copied.
			case 2:
				SharingInfo sharingInfo = (SharingInfo) data.getSerializableExtra("result");
				if (sharedList != null && sharingInfo != null) {
					for (Object obj : sharedList) {
						SharingInfo itemInfo = (SharingInfo) obj;
						if (sharingInfo.user_id.equalsIgnoreCase(itemInfo.user_id)) {
							itemInfo.permission = sharingInfo.permission;
							break;
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// With launchMode 1 the argument is a Set of devices and the first element of its array
		// form is used.
		if (launchMode == 1) {
			deviceSet = (Set) serializeFromArguments("device_item");
			device = (DeviceItem) deviceSet.toArray()[0];
		} else {
			device = (DeviceItem) serializeFromArguments("device_item");
		}

		
		editMode = booleanFromArguments("is_edit", false);
		sharingService = DeviceManager.getInstance();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_EDIT, 0, getString(R.string.edit))
				.setIcon(R.drawable.menu_icon_edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		SharingInfo info = adapter.getItem(position);
		// A null item is the trailing add cell, which opens ShareDeviceActivity; in edit mode
		// clicks do nothing.
		if (!editMode && info == null) {
			Intent intent = new Intent(activity, ShareDeviceActivity.class);
			intent.putExtra("extra_device_id", device.physical_id);
			startActivity(intent);
		} else if (!editMode) {
			Intent intent = new Intent(activity, AuthorMgrActivity.class);
			intent.putExtra("device_item", device);
			intent.putExtra("share_info", info);
			startActivityForResult(intent, 2);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT: {
			List shareList = getSharedList(false);
			// Started with request code 1 so onActivityResult replaces the list with the edited
			// one; nothing starts when the list is empty.
			if (!CommonUtils.isListEmpty(shareList)) {
				Intent intent = new Intent(getActivity(), ShareMgrEditActivity.class);
				intent.putExtra("device_item", device);
				intent.putExtra("shared_list", (Serializable) shareList);
				startActivityForResult(intent, 1);
			}
			break;
		}
			
		default :
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem edit = menu.findItem(MENU_EDIT);
		// Hidden in edit mode and whenever sharedList is null or empty.
		edit.setVisible(!editMode && sharedList != null && sharedList.size() > 0);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_sharing_mgr, null);
	}

	@Override
	protected void initViews() {
		setTitle(R.string.title_devset_share_manager);
		if (editMode) {
			applyEditMode();
		}
		
		switchContainer = (TextTextItemView) findView(R.id.switch_container);
		keyLabel = switchContainer.getKeyView();
		shareSwitch = switchContainer.getLoadingSwitchView();
		
		shareContainer = findView(R.id.share_container);
		itemGrid = (GridView) findView(R.id.item_conatiner);
		keyLabel.setText(R.string.tip_share_mgr_share);
		
		adapter = new ShareListAdapter();
		itemGrid.setAdapter(adapter);
		itemGrid.setOnItemClickListener(this);
		
		// In edit mode the share switch is forced on and locked, and the share list is always
		// shown.
		if (editMode) {
			setShareVisible(true);
			shareSwitch.setSwitchState(1);
			shareSwitch.setEnabled(false);
			switchContainer.setEnabled(false);
		} else {
			
			if (device.isShareon()) {
				shareSwitch.setSwitchState(1);
				shareContainer.setVisibility(View.VISIBLE);
			}else {
				shareSwitch.setSwitchState(0);
				shareContainer.setVisibility(View.INVISIBLE);
			}
			shareSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

				@Override
				public void onCheckedChanged(View button, final int requestState) {
					// The switch stays loading until the request returns; device.share_on and the
					// list's visibility change only on success.
					shareSwitch.setLoading(true);
					DeviceManager.getInstance().setShareOn(device, requestState,
							new MomentCallbacks.ResultListener() {
								
								@Override
								public void onResult(int result) {
									shareSwitch.setLoading(false);
									if (ErrorCodes.isSuccess(result)) {
										device.share_on = requestState;
										setShareVisible(device.isShareon());
									} else {
										ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
									}
								}
							});
				}
			});
		}
	}
	
	// Listeners
	final View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			// Delete moves the entry tagged on the button from sharedList to removedList and
			// refreshes the grid.
			if (id == R.id.iv_delete) {
				
				if (removedList == null) {
					removedList = new ArrayList();
				}
				SharingInfo removeInfo = (SharingInfo) v.getTag();

				removedList.add(removeInfo);
				sharedList.remove(removeInfo);
				refreshAdapter();
				getActivity().supportInvalidateOptionsMenu();
 
			} else if (id == R.id.item_switch) {
			
				final SharingInfo sharingInfo = (SharingInfo) v.getTag();
				final LoadingSwitch switchView = (LoadingSwitch) v;
				// State 2 is held while the request runs; the request sends 6 when the entry is
				// currently shared on and 7 when it is off.
				switchView.setState(2);
				
				DeviceApi.setShareType(sharingInfo.id,
						sharingInfo.isShareon() ? 6 : 7,
						new MomentCallbacks.ResultListener() {

							@Override
							public void onResult(int result) {

								if (ErrorCodes.isSuccess(result)) {
									// On success share_on flips, e.g. 1 becomes 0, and the switch
									// shows the new value; on failure the switch is set to state
									// 3.
									sharingInfo.share_on = sharingInfo.isShareon() ? 0 : 1;
									switchView.setState(sharingInfo.isShareon() ? 1 : 0);
								} else {
									switchView.setState(3);
									ToastUtils.showShortToast(ErrorCodes
											.getErrorMessage(result));
								}

							}
						});

			}
		}
	};


	
	/**
	 * Set together with itemClickListener on each switch in view mode; it sends 6 when checkState
	 * is 0 and 7 otherwise, and flips share_on only on success.
	 */
	LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {

		@Override
		public void onCheckedChanged(View button, final int checkState) {
			final SharingInfo sharingInfo = (SharingInfo) button.getTag();
			final LoadingSwitch switchView = (LoadingSwitch) button;
			switchView.setLoading(true);
			DeviceApi.setShareType(sharingInfo.id,
					checkState == 0 ? 6 : 7,
					new MomentCallbacks.ResultListener() {

						@Override
						public void onResult(int result) {
							switchView.setLoading(false);
							if (ErrorCodes.isSuccess(result)) {
								sharingInfo.share_on = !sharingInfo.isShareon() ? 1 : 0;
							} else {
								ToastUtils.showShortToast(ErrorCodes
										.getErrorMessage(result));
							}
						}
					});

		}
	};

	// List adapter
	class ShareListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// View mode adds one trailing add cell, e.g. three entries give four rows with
			// position 3 mapping to null in getItem; edit mode has no add cell, so a null list
			// gives zero rows.
			int addItem = editMode ? 0 : 1;
			return sharedList == null ? addItem : sharedList.size() + addItem;
		}

		@Override
		public SharingInfo getItem(int position) {

			// Positions at or beyond the list size, or any position while the list is null, return
			// null, which marks the add cell.
			if (sharedList != null && position < sharedList.size()) {
				return (SharingInfo) sharedList.get(position);
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			SharingInfo item = getItem(position);
			// Type 1 is the add cell and type 0 an entry row, so a recycled convertView always has
			// the layout of its own type.
			return item == null ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Edit mode has only entry rows, so one type is enough.
			return editMode ? 1 : 2;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SharingInfo item = getItem(position);
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = View.inflate(activity,
						item != null ? R.layout.item_shared_item : R.layout.item_set_item_add,
						null);

				if (null != item) {
					holder = new ViewHolder();
					holder.container = convertView.findViewById(R.id.item_container);
					holder.nameText = convertView.findViewById(R.id.tv_user_name);
					holder.photoView = convertView.findViewById(R.id.civ_user_photo);

					holder.switchView = convertView.findViewById(R.id.item_switch);
					holder.deleteButton = convertView.findViewById(R.id.iv_delete);
					// Delete button visibility is set only here, when the row is inflated, from
					// editMode.
					holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
				} else {
					// The add cell has no holder, so its tag is null and nothing is bound to it.
					holder = null;
				}
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (holder != null && item != null) {
				bindRow(holder, item);
			}
			
			return convertView;
		}
		
		private void bindRow(ViewHolder holder, final SharingInfo sharingInfo) {

			// In edit mode rows can only be deleted; the switch and container are disabled.
			if (editMode) {
				holder.deleteButton.setTag(sharingInfo);
				holder.deleteButton.setOnClickListener(itemClickListener);
				holder.switchView.setEnabled(false);
				holder.container.setEnabled(false);
			} else {
				holder.switchView.setTag(sharingInfo);
				holder.switchView.setOnClickListener(itemClickListener);
				holder.switchView.setOnCheckedChangedListener(checkedListener);
				holder.switchView.setFocusable(false);
			}

			holder.photoView.setActualImageResource(R.drawable.default_user_photo);
			// The label falls back from friend_name to to_email to to_phone, using the first
			// non-empty one.
			if (!TextUtils.isEmpty(sharingInfo.friend_name)) {
				holder.nameText.setText(sharingInfo.friend_name);
			} else if (!TextUtils.isEmpty(sharingInfo.to_email)) {
				holder.nameText.setText(sharingInfo.to_email);
			} else {
				holder.nameText.setText(sharingInfo.to_phone);
			}

			// The tag marks which entry the row currently shows, so the contact callback below
			// updates only if the row was not rebound in the meantime.
			holder.nameText.setTag(sharingInfo);

			if (null != getContactLoader()) {
				getContactLoader().queryContact(sharingInfo.user_id, new ContactDao.ContactCallback() {

					@Override
					public void onContact(ContactInfo contactInfo) {

						// Compares by identity against the tag set above; a found contact replaces
						// the placeholder photo and the fallback name.
						if (holder.nameText.getTag() == sharingInfo && contactInfo != null) {
							ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), holder.photoView);
							holder.nameText.setText(contactInfo.showName());
						}
					}
				});
			}

			holder.switchView.setSwitchState(sharingInfo.isShareon() ? 1 : 0);

		}

	}

	/**
	 * Caches the views of one entry row; created only for rows with an item, never for the add
	 * cell.
	 */
	private static class ViewHolder {

		public View container = null;
		public TextView nameText = null;
		public SimpleDraweeView photoView = null;

		public LoadingSwitch switchView = null;
		public View deleteButton = null;
		
	}

}
