/*
 * Lets the user pick who receives a share of the given devices. A list header offers email or
 * phone-contact sharing, and below it the friend list from FriendMgr, minus a stored support
 * account, can be multi-selected. Tapping friends toggles them in the adapter's selection list and
 * updates the count on the Next button. Next then opens ShareOptionFragment in friends mode with
 * that list, while the email row opens it in email mode instead.
 */
package com.cydedex.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.social.SocialPlatform;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.ui.activity.PhoneSelectActivity;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ShareWithFragment extends StandardFragment {
	private TextView mBtnNext;
	private ListView mListView;
	private ContactsAdapter mListAdapter;
	protected List<DeviceItem> mDeviceList;
	private ImageLoader mImageLoader = null;

	public ShareWithFragment(List<DeviceItem> lst) {
		mDeviceList = lst;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_share_with, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mImageLoader = new ImageLoader();
		View header = LayoutInflater.from(mContext).inflate(R.layout.item_select_share_account, null);
		View llContacts = header.findViewById(R.id.ll_contact);
		View llEmail = header.findViewById(R.id.ll_email);
		llContacts.setOnClickListener(onClickListener);
		llEmail.setOnClickListener(onClickListener);

		mBtnNext = findViewById(R.id.btn_next);
		// The label shows the selected count in brackets, starting at 0.
		mBtnNext.setText(getString(R.string.next) + "(0)");
		mBtnNext.setOnClickListener(onClickListener);

		mListView = findViewById(R.id.lv_friends);
		// The header takes list position 0, so friend rows start at position 1.
		mListView.addHeaderView(header);
		mListAdapter = new ContactsAdapter(mContext, null);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (view == header) return;
				if (pos > 0) {
					// Shifts the position by one to index the adapter; for example, the first
					// friend at list position 1 is adapter item 0.
					mListAdapter.onItemClick(parent ,view ,pos - 1 ,id);
					int selCount = mListAdapter.getSelList().size();
					mBtnNext.setText(getString(R.string.next) + "(" + selCount + ")");
					// Next is enabled only while at least one friend is selected.
					mBtnNext.setEnabled(1 <= selCount);
				}
			}
		});
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.title_adddev_share_with);
		getContact();
	}

	/** get friends list */
	private void getContact() {
		FriendMgr.getFriends(false, false, new FriendMgr.OnGetFriendsListener() {
			@Override
			public void onResult(int aResult, List<ContactInfo> friends) {
				// On failure the list is left as it was.
				if (NetUtil.IsSuccess(aResult)) {
					delSupportIdFromContacts(friends);
					mListAdapter.setList(friends);
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_next:
					// Passes the adapter's own selection list, not a copy.
					startFragment(new ShareOptionFragment(mDeviceList, mListAdapter.getSelList()));
					break;
				case R.id.ll_email:
					startFragment(new ShareOptionFragment(mDeviceList));
					break;
				case R.id.ll_contact:
					Intent intent = new Intent(mContext, PhoneSelectActivity.class);
					// Only the first device's physical id goes to the contact picker, so the
					// device list must not be empty.
					intent.putExtra(PhoneSelectActivity.KEY_SHARE_DEVICE_ID, mDeviceList.get(0).physical_id);
					startActivity(intent);
					break;
			}
		}
	};

	class ContactsAdapter extends CommonAdapter<ContactInfo> {
		/**
		 * Selected contacts, kept here so bindView can restore each row's selected mark when rows
		 * are reused.
		 */
		List<ContactInfo> mSelList = new ArrayList<>();

		public ContactsAdapter(Context context, List<ContactInfo> lst) {
			super(context ,lst ,R.layout.item_contact_info);
		}

		public List<ContactInfo> getSelList() { return mSelList; }

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			try {
				ContactInfo item = getItem(pos);
				View v = view.findViewById(R.id.iv_item_select);
				// The row's selected flag decides whether this tap adds or removes the contact,
				// which keeps mSelList and the view in step.
				if (v.isSelected()) {
					mSelList.remove(item);
					v.setSelected(false);
				} else {
					mSelList.add(item);
					v.setSelected(true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void bindView(ViewHolder holder, ContactInfo item, ContactInfo prevItem) {
			holder.setText(R.id.tv_friend_name ,item.showName());
			holder.setVisibility(R.id.iv_item_select ,View.VISIBLE);
			holder.setSelected(R.id.iv_item_select ,mSelList.contains(item));
			// Resets the photo to the default only when item is not the same object as prevItem.
			if (prevItem != item) {
				holder.setViewImage(R.id.iv_user_photo, R.drawable.default_user_photo);
			}

			// MESAHRE accounts load their photo through PictureMgr; other accounts load photoid as
			// a network image only when it is non-empty.
			if (item.getAccountType() == SocialPlatform.MESAHRE) {
				PictureMgr.setViewImage(item.photoid, 0, (ImageView) holder.getView(R.id.iv_user_photo));
			} else if (!TextUtils.isEmpty(item.photoid)) {
				mImageLoader.setViewNetImage(item.photoid, (ImageView) holder.getView(R.id.iv_user_photo));
			}
		}
	}

	public void delSupportIdFromContacts(List<ContactInfo> list) {
		// With no stored id, nothing is removed. Otherwise only the first contact whose id matches
		// is removed, and the method returns at once, so the loop never continues over the changed
		// list.
		String supportId = UserProfile.readString("support_list_id", null);
		if (supportId != null) {
			for (ContactInfo info : list) {
				if (info.id.equals(supportId)) {
					list.remove(info);
					return;
				}
			}
		}
	}
}
