/*
 * Replaces the generic friend listing and sharing with direct Graph API calls through the
 * platform's customerProtocol, each tagged with a private action code. Friend pages arrive in
 * onComplete, become SocialUser objects and are appended to the cache JSON. The next page is then
 * requested while the current batch is posted as a custom message. onCallback appends each batch
 * to mFriends and notifies the friends listener once per page. Share completions, errors and
 * cancels are renamed to the SDK's standard actions, so the base onCallback maps them to listener
 * codes.
 */
package com.cydedex.social;

import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * SocialShareFacebook.java
 * </p>
 * facebook的通用分享类
 */
public class SocialShareFacebook extends SocialShareUniversal {

	/** 获取facebook好友列表的URL */
	protected static final String FB_GETFRIENDS_URL = "https://graph.facebook.com/v2.3/me/taggable_friends";
	/** facebook发送提醒的URL */
	protected static final String FB_SHARE_USER_URL = "https://graph.facebook.com/v2.3/me/mymeshare:share";
	/** facebook分享图片的URL */
	protected static final String FB_SHARE_IMAGE_URL = "https://graph.facebook.com/v2.3/me/feed";
	/** 分享设备在主站的URL */
	protected static final String CYDEDEX_SHARE_URL = "https://share.vendor.example/sharecontent/download?platform=";

	/** 获取好友列表的行为 */
	private static final short ACTION_FB_GET_FRIENDS = 1;
	/** 分享链接的行为 */
	private static final short ACTION_FB_SHARE = 2;

	public SocialShareFacebook() {
		super(SocialPlatform.FACEBOOK);
	}

	@Override
	protected void fetchFriendList() {
		// The first page is requested without a cursor.
		fecthFriendList(null);
	}

	protected void fecthFriendList(HashMap<String, Object> reqValues) {
		if (reqValues == null)
			reqValues = new HashMap<String, Object>();
		// Pages hold 25 entries; a caller's map is mutated in place.
		reqValues.put("limit", 25);

		getPlatform().customerProtocol(FB_GETFRIENDS_URL, "GET", ACTION_FB_GET_FRIENDS, reqValues, null);
	}

	@Override
	public void shareSocialUser(SocialUser aFriend, OnShareListener listener) {
		HashMap<String, Object> reqValues = new HashMap<String, Object>();
		// The device link is the share base URL plus the platform name and the URL-encoded friend
		// name; the friend's id is sent as the tag.
		String shareUrlString = CYDEDEX_SHARE_URL + Facebook.NAME + "&friend_name=" + Uri.encode(aFriend.getUserName());
		reqValues.put("tags", aFriend.getUserId());
		reqValues.put("device", shareUrlString);

		mShareListener = listener;

		getPlatform().customerProtocol(FB_SHARE_USER_URL, "POST", ACTION_FB_SHARE, reqValues, null);
	}

	@Override
	public void shareLink(String message, String linkUrl, String imgageUrl, OnShareListener listener) {
		HashMap<String, Object> reqValues = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(message))
			reqValues.put("message", message);
		reqValues.put("link", linkUrl);
		if (!TextUtils.isEmpty(imgageUrl))
			reqValues.put("picture", imgageUrl);

		mShareListener = listener;

		getPlatform().customerProtocol(FB_SHARE_IMAGE_URL, "POST", ACTION_FB_SHARE, reqValues, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// Actions are compared on their low 16 bits only.
		if ((action & 0xFFFF) == ACTION_FB_GET_FRIENDS) {
			List<SocialUser> listTemp = new ArrayList<SocialUser>();
			ArrayList<HashMap<String, Object>> dataList = (ArrayList<HashMap<String, Object>>) res.get("data");

			for (HashMap<String, Object> data : dataList) {
				SocialUser aFriend = new SocialUser(getSocialType());
				aFriend.setUserId(String.valueOf(data.get("id")));
				aFriend.setUserName(String.valueOf(data.get("name")));
				// Each entry needs id, name and picture.data.url; a missing id or name becomes the
				// text "null", while a missing picture map throws.
				aFriend.setUserIcon(String.valueOf(((HashMap<String, Object>) ((HashMap<String, Object>) data.get("picture")).get("data")).get("url")));

				listTemp.add(aFriend);
				addObjToJsonArray(aFriend.toCacheJsonObj());
			}

			// 再次请求
			HashMap<String, Object> rpContent = (HashMap<String, Object>) res.get("paging");
			// With a next page, the cursors.after token drives the next request; the cache is
			// saved only after the last page, so it holds the whole list.
			if (rpContent.containsKey("next")) {// 存在下一页
				final String nextPageToken = String.valueOf(((HashMap<String, Object>) rpContent.get("cursors")).get("after"));
				HashMap<String, Object> reqValues = new HashMap<String, Object>();
				reqValues.put("after", nextPageToken);
				fecthFriendList(reqValues);
			} else
				saveCacheFriends();

			// Each batch is posted while the next request may already be in flight.
			sendToUIThread(CALLBACK_TYPE_CUSTOM, ACTION_FB_GET_FRIENDS, listTemp);
		} else if ((action & 0xFFFF) == ACTION_FB_SHARE)
			super.onComplete(plat, Platform.ACTION_SHARE, res);
		else
			super.onComplete(plat, action, res);
	}

	@Override
	public void onError(Platform plat, int action, Throwable excep) {
		// Renaming to the standard friend-list action makes the base report -65312 for friend
		// errors and -65296 for share errors.
		if ((action & 0xFFFF) == ACTION_FB_GET_FRIENDS)
			super.onError(plat, Platform.ACTION_GETTING_FRIEND_LIST, excep);
		else if ((action & 0xFFFF) == ACTION_FB_SHARE)
			super.onError(plat, Platform.ACTION_SHARE, excep);
		else
			super.onError(plat, action, excep);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		// Likewise, cancels become -65313 for friends and -65297 for shares.
		if ((action & 0xFFFF) == ACTION_FB_GET_FRIENDS)
			super.onCancel(plat, Platform.ACTION_GETTING_FRIEND_LIST);
		else if ((action & 0xFFFF) == ACTION_FB_SHARE)
			super.onCancel(plat, Platform.ACTION_SHARE);
		else
			super.onCancel(plat, action);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCallback(int type, int action, Object res) {
		switch (type) {
		case CALLBACK_TYPE_CUSTOM:
			if (action == ACTION_FB_GET_FRIENDS) {
				// mFriends grows across pages, and the listener receives the same cumulative list
				// after every page.
				mFriends.addAll((List<SocialUser>) res);
				if (mFriendsListener != null)
					mFriendsListener.onResult(0, mFriends);
			}
			break;
		default:
			// OK, ERROR and CANCEL messages, including renamed ones, fall through to the generic
			// handling.
			super.onCallback(type, action, res);
		}
	}
}
