/*
 * Answers friend, contact and new-friend queries asynchronously: each public entry reports through
 * a listener, and most also return whether a query was started. Data comes either from the
 * per-user FriendTable or NewFriendTable, or from a FriendRequest sync. On a sync, the observer
 * classes write the server result into the table, save the returned sync key in UserProfile, and
 * then query the table again so callers receive the stored list. getContactInfo and
 * getSupportListId fall back to a full contact sync when local data lacks what they need. Several
 * entries do nothing unless UserManager reports a successful login.
 */
package com.cydedex.manager;

import android.text.TextUtils;

import com.cydedex.data.ContactInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.database.FriendTable;
import com.cydedex.database.NewFriendTable;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.helper.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友管理
 */
public class FriendMgr {

	/**
	 * Sync key passed to FriendRequest.getContact; getFriends always sends this value, not the
	 * contact_synckey that OnGetContactObserver writes to UserProfile.
	 */
	public static final String DEF_CONTACT_SYNCKEY = "0";
	/**
	 * Sync key passed to FriendRequest.friendRequest; getNewFriends always sends this value, not
	 * the friend_synckey saved by OnGetNewFriendObserver.
	 */
	public static final String DEF_NEWFRIEND_SYNCKEY = "0";

	
	/** 查询用户信息（先查询本地数据库，如果没有再从网络获取联系人）*/
	public static boolean getContactInfo(final String userId, final OnGetContactListener listener) {
		// Stays false when the id is empty or no table exists, and in that case the listener is
		// never called.
		boolean isStarted = false;
		final FriendTable table = FriendTable.getCurrInstance();
		if (!TextUtils.isEmpty(userId) && table != null) {
			isStarted = true;
			table.startQueryUser(userId, new FriendTable.OnQueryUserListener() {
				@Override
				public void onResult(ContactInfo info) {
					if (info != null) {
						if (listener != null) {
							listener.onResult(info);
						}
					} else {
						// A local miss forces a server sync (self included, isLocal false);
						// afterwards the user is read synchronously with table.getContactInfo, and
						// a failed sync reports null.
						getFriends(true ,false, new OnGetFriendsListener() {
							@Override
							public void onResult(int result, List<ContactInfo> friends) {
								if (NetUtil.IsSuccess(result)) {
									if (listener != null) {
										listener.onResult(table.getContactInfo(userId));
									}
								} else {
									if (listener != null) {
										listener.onResult(null);
									}
								}
							}
						});
					}
				};
			});
		}
		return isStarted;
	}
	
	/** 同步好友列表查询 */
	public static boolean getFriends(boolean bIncludeSelf, OnGetFriendsListener listener) {
		boolean isStarted = false;
		// isLocal depends on whether the current user's own row is in the table; a sync stored by
		// OnGetContactObserver adds that row, so its presence shows a sync has been stored.
		if (UserManager.IsLoginSuccess()) {
			FriendTable table = FriendTable.getCurrInstance();
			boolean isLocal = table != null && table.getContactInfo(UserManager.userId()) != null; 
			isStarted = getFriends(bIncludeSelf, isLocal, listener);
		}
		return isStarted;
	}
		
	/** 同步获取好友列表*/
	public static boolean getFriends(boolean bIncludeSelf, boolean isLocal, final OnGetFriendsListener listener) {
		boolean isStarted = false;
		if (UserManager.IsLoginSuccess()) {
			FriendTable table = FriendTable.getCurrInstance();
			// With isLocal true but no table, this falls through to the server request rather than
			// returning false.
			if (isLocal && table != null) {
				isStarted = true;
				table.startQueryList(bIncludeSelf, new FriendTable.OnQueryListListener() {
					@Override
					public void onResult(boolean isChanged, List<ContactInfo> lstContacts) {
						if (listener != null) {
							// Local reads always report result 0 and drop the isChanged flag.
							listener.onResult(0, lstContacts);
						}
					}
				});
			} else {
				String strSyncKey = DEF_CONTACT_SYNCKEY;
				// The table may be null here, and in that case the observer hands the raw server
				// list back without storing it.
				isStarted = FriendRequest.getContact(strSyncKey, new OnGetContactObserver(table, bIncludeSelf, listener));
			}
		}
		return isStarted;
	}
	
	/** 获取本地好友ID */
	public static boolean getLocalFriendIds(final OnGetFriendsIdsListener listener) {
		boolean isStarted = false;
		if (UserManager.IsLoginSuccess()) {
			FriendTable table = FriendTable.getCurrInstance();
			if (table != null) {
				isStarted = true;
				// The table's isSucess flag is dropped; the listener always sees result 0.
				table.startQueryUserIds(new FriendTable.OnQueryUserIdsListener() {
					@Override
					public void onResult(boolean isSucess, List<String> lst) {
						if (listener != null) {
							listener.onResult(0, lst);
						}
					}
				});
			}
		}
		return isStarted;
	}

	/** 获取服务好友列表List ID */
	public static boolean getSupportListId(final OnGetSupportListIdListener listener) {
		// Starts true because a cached id is answered synchronously, before this method returns.
		boolean isStarted = true;
		String strId = UserProfile.readString("support_list_id", null);
		if (!TextUtils.isEmpty(strId)) {
			if (listener != null) {
				listener.OnResult(0, strId);
			}
		} else {
			// Without a cached id, this runs a server contact sync and rereads the key afterwards,
			// passing the sync result code on; the id can still be null if the sync did not store
			// one.
			isStarted = getFriends(true, false, new OnGetFriendsListener() {
				@Override
				public void onResult(int result, List<ContactInfo> friends) {
					String strId = UserProfile.readString("support_list_id", null);
					if (listener != null) {
						listener.OnResult(result, strId);
					}
				}
			});
		}
		return isStarted;
	}
	
	/** 删除好友 */
	public static void deleteFriend(String userid, final OnDeleteFriendListener listener) {
		// Unlike the other entries, this neither checks login nor returns a started flag; a
		// missing table is reported as failure synchronously.
		FriendTable table = FriendTable.getCurrInstance();
		if (table == null) {
			if (listener != null) {
				listener.onResult(false);
			}
			return;
		}
		// The table's isChanged flag is passed on as the success value, so a delete that changes
		// nothing reports false.
		table.deleteFriendOperate(userid, new FriendTable.OnDeleteListListener() {
			@Override
			public void onResult(boolean isChanged) {
				if (listener != null) {
					listener.onResult(isChanged);
				}
			}
		});
	}
	
	/** 获取新好友列表 */
	public static boolean getNewFriends(boolean isLocal, final OnGetNewFriendsListener listener) {
		boolean isStarted = false;
		if (UserManager.IsLoginSuccess()) {
			NewFriendTable table = NewFriendTable.getCurrInstance();
			// As in getFriends, isLocal with no table falls back to the server request.
			if (isLocal && table != null) {
				isStarted = true;
				table.startQueryList(new NewFriendTable.OnQueryNewListListener() {
					@Override
					public void onResult(boolean isChanged, List<ContactInfo> lstNewFriend) {
						if (listener != null) {
							listener.onResult(0, lstNewFriend);
						}
					}
				});
			} else {
				String strSynckey = DEF_NEWFRIEND_SYNCKEY;
				// The table may be null here; the observer then returns the server's lstAdd
				// without storing it.
				isStarted = FriendRequest.friendRequest(strSynckey, new OnGetNewFriendObserver(table, listener));
			}
		}
		return isStarted;
	}
	
	
	/** 新好友列表查询回调 */
	static class OnGetNewFriendObserver implements FriendRequest.OnFriendRequestListener {
		NewFriendTable mNewTable = null;
		OnGetNewFriendsListener mListener = null;

		public OnGetNewFriendObserver(NewFriendTable table, OnGetNewFriendsListener listener) {
			mNewTable = table;
			mListener = listener;
		}
		
		
		@Override
		public void OnResult(final int result, final String strSynckey, final List<ContactInfo> lstAdd, final List<ContactInfo> lstResult) {
			// A failed request reports a null list, so listeners must handle null.
			if (!NetUtil.IsSuccess(result)) {
				if (mListener != null) {
					mListener.onResult(result, null);
				}
			} else {
				// With no open table, only lstAdd reaches the listener; lstResult is not used
				// anywhere in this method.
				if (mNewTable == null || mNewTable.isClosed()) {
					if (mListener != null) {
						mListener.onResult(result, lstAdd);
					}
				} else {
					// The sync key is saved only inside the update callback, so it is not stored
					// if the update never completes.
					mNewTable.startUpdateList(lstAdd, new NewFriendTable.OnUpdateNewListListener(){
						@Override
						public void onResult() {
							UserProfile.writeString("friend_synckey", strSynckey);
						}
					});
					// The query is issued right after the update, not from its callback; the list
					// reflects the update only if the table runs requests in submission order.
					mNewTable.startQueryList(new NewFriendTable.OnQueryNewListListener() {
						@Override
						public void onResult(boolean isChanged, List<ContactInfo> lstContacts) {
							if (mListener != null) {
								mListener.onResult(result, lstContacts);
							}
						}
					});
				}
			}
		}
	}
	
	/** 联系人列表请求回调 */
	static class OnGetContactObserver implements FriendRequest.OnGetContactsListener {
		FriendTable mTable = null;
		OnGetFriendsListener mListener = null;
		private boolean mIncludeSelf;

		public OnGetContactObserver(FriendTable table, boolean bIncludeSelf, OnGetFriendsListener listener) {
			mIncludeSelf = bIncludeSelf;
			mTable = table;
			mListener = listener;
		}
		
		@Override
		public void OnResult(final int result, final String strSynckey, List<ContactInfo> lstAdd, List<String> lstDelete) {
			if (!NetUtil.IsSuccess(result)) {
				if (mListener != null) {
					mListener.onResult(result, null);
				}
			} else if (mTable == null || mTable.isClosed()) {
				if (mListener != null) {
					mListener.onResult(0, lstAdd);
				}
			} else {
				// A null add list becomes empty so the current user can still be appended below.
				if (lstAdd == null) {
					lstAdd = new ArrayList<ContactInfo>();
				}
				UserInfo currUser = UserManager.currUser();
				boolean bUser = false;
				// Ids are matched case-insensitively. Example: the server sends id ABC while the
				// user id is abc, so that entry gets the local email, and the local username only
				// if it has none, and no second self row is added.
				for (ContactInfo userInfo : lstAdd) {
					if (userInfo.id.equalsIgnoreCase(currUser.userId())) {
						bUser = true;
						userInfo.email = currUser.email;
						if (TextUtils.isEmpty(userInfo.username)) {
							userInfo.username = currUser.username;
						}
						break;
					}
				}
				// Ensures the stored list holds the current user, which getFriends(boolean,
				// listener) checks to choose local or server reads.
				if (!bUser) {
					ContactInfo contactInf = new ContactInfo(UserManager.currUser());
					lstAdd.add(contactInf);
				}
				// The contact sync key is stored only when the update changed the table.
				mTable.startUpdateList(lstAdd, lstDelete, new FriendTable.OnUpdateListListener() {
					@Override
					public void onResult(boolean isChanged) {
						if (isChanged) {
							UserProfile.writeString("contact_synckey", strSynckey);
						}
					}
				});
				// mIncludeSelf decides whether the inserted self row appears in the list given to
				// the listener.
				mTable.startQueryList(mIncludeSelf, new FriendTable.OnQueryListListener() {
					@Override
					public void onResult(boolean isChanged, List<ContactInfo> lstContacts) {
						if (mListener != null) {
							mListener.onResult(result, lstContacts);
						}
					}
				});
			}
		}
	}
	

	/** 删除好友监听 */
	public static interface OnDeleteFriendListener {
		public void onResult(boolean bSuccess);
	}
	
	/** 获取服务好友列表ID监听 */
	public static interface OnGetSupportListIdListener {
		/**
		 * val is the support list id and may be null after a sync that did not store one.
		 */
		public void OnResult(int result, String val);
	}
	
	/** 获取新好友监听 */
	public static interface OnGetNewFriendsListener {
		public void onResult(int result, List<ContactInfo> lstNewFriend);
	}
	
	/** 获取好友ID列表监听 */
	public static interface OnGetFriendsIdsListener {
		public void onResult(int result, List<String> lstids);
	}
	
	/** 获取好友监听 */
	public static interface OnGetFriendsListener {
		public void onResult(int result, List<ContactInfo> lstContacts);
	}

	/** 获取联系人信息监听 */
	public static interface OnGetContactListener {
		public void onResult(ContactInfo contactInfo);
	}
	
}
