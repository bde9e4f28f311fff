/*
 * Loads a user's social friend list through a cache and shares devices, text and links via a
 * ShareSDK platform. getFriendList answers at once when ACache holds the key for this platform and
 * user. Otherwise it starts a fresh JSONArray and a paged fetch; results come back in onCallback,
 * which appends to mFriends, requests the next page and saves the cache when a page is empty.
 * shareDevice first registers the share with the server and shares to the friend only on success.
 * Both listener interfaces receive 0 or a negative code.
 */
package com.cydedex.social;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;

import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * SocialShareUniversal.java
 * </p>
 * 社交共享的通用类
 */
public class SocialShareUniversal extends SocialHandler {

	/** 缓存的键的后缀信息 */
	private static final String CACHE_KEY_SUFFIX = "_friends_cache_";
	/** 缓存的有效时长 */
	private static final int CACHE_TIME = 30 * 60;

	/** 已经获取朋友页的顺序值，默认从0开始 */
	private int mPage = 0;
	/** 获取的朋友信息的json串 */
	private JSONArray jsonArray = null;
	/** 缓存工具类 */
	private ACache mACache = null;
	/** 存储的键值 */
	private String mCacheKey = null;

	/** 好友分享的监听函数 */
	protected OnShareListener mShareListener = null;
	/** 获取朋友列表的监听函数 */
	protected OnGetFriendsListener mFriendsListener = null;
	/** 获取好友信息的列表 */
	protected List<SocialUser> mFriends = new ArrayList<SocialUser>();

	public SocialShareUniversal(SocialPlatform type) {
		super(type);
		mACache = ACache.get(CydedexApp.getAppContext());

		// 初始化好友缓存的键
		mCacheKey = type.toString() + CACHE_KEY_SUFFIX + UserManager.userId();
		// Registering this object routes share and listFriend results into the SocialHandler
		// callbacks.
		mPlatform.SSOSetting(false);
		mPlatform.setPlatformActionListener(this);
	}

	public static SocialShareUniversal getSocialShareInstance(SocialPlatform type) {
		return (type == SocialPlatform.FACEBOOK) ? new SocialShareFacebook() : new SocialShareUniversal(type);
	}

	/**
	 * 获取朋友列表 存在缓存则读取缓存，否则重新获取
	 *
	 * @param listener 朋友列表的监听函数
	 */
	public void getFriendList(OnGetFriendsListener listener) {
		// Clearing first keeps repeated calls from accumulating duplicates.
		mFriends.clear();

		jsonArray = mACache.getAsJSONArray(mCacheKey);
		if (jsonArray != null) {
			parseFriendJson();
			// The cache path answers synchronously and leaves mFriendsListener unchanged.
			if (listener != null)
				listener.onResult(0, mFriends);
		} else {
			// The listener is stored only on the fetch path, since results arrive later through
			// onCallback.
			jsonArray = new JSONArray();
			mFriendsListener = listener;
			fetchFriendList();
		}
	}

	protected void saveCacheFriends() {
		mACache.put(mCacheKey, jsonArray, CACHE_TIME);
	}

	protected void fetchFriendList() {
		mPage = 0;
		// Paging restarts at page 0 with 30 friends per page.
		mPlatform.listFriend(30, mPage, null);
	}

	protected void addObjToJsonArray(JSONObject obj) {
		// Objects added before getFriendList has set jsonArray are dropped.
		if (jsonArray != null && obj != null)
			jsonArray.put(obj);
	}

	/** 对于json串的解析 */
	protected void parseFriendJson() {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// A malformed cached entry is skipped and parsing continues with the next one.
				JSONObject aObj = jsonArray.getJSONObject(i);
				SocialUser aFriend = new SocialUser(mType);
				aFriend.setUserId(aObj.getString("user_id"));
				aFriend.setUserName(aObj.getString("user_name"));
				aFriend.setUserIcon(aObj.getString("user_icon"));

				mFriends.add(aFriend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected List<SocialUser> parseFriendList(HashMap<String, Object> res) {
		// This version returns an empty list, which onCallback treats as the last page; subclasses
		// override it to parse real data.
		return new ArrayList<SocialUser>();
	}

	/**
	 * 分享设备
	 *
	 * @param devId 设备编号
	 * @param aFriend 接收设备的社交用户
	 * @param listener 处理结果
	 */
	public void shareDevice(String devId, SocialUser aFriend, OnShareListener listener) {
		// The owner's id comes from the platform's stored login.
		final String ownerSocialId = mPlatform.getDb().getUserId();
		DeviceRequest.SocialShareDevice(devId, mType.value(), ownerSocialId, aFriend.getUserId(), aFriend.getUserName(), aFriend.getUserIcon(),
				new HttpResult.OnCommonListener() {

					@Override
					public void onResult(int result) {
						// Only a successful server registration triggers the share;
						// shareSocialUser is overridable, so the Facebook subclass posts a Graph
						// request instead.
						if (NetUtil.IsSuccess(result))
							shareSocialUser(aFriend, listener);
						else if (listener != null)
							listener.onResult(result);
					}
				});
	}

	/**
	 * 分享给社交用户
	 *
	 * @param aFriend 接收分享的社交用户
	 * @param listener 处理结果
	 */
	public void shareSocialUser(SocialUser aFriend, OnShareListener listener) {
		final String shareContent = generateShareMessage(aFriend);

		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(shareContent);

		mShareListener = listener;
		mPlatform.share(sp);
	}

	/** 分享一个Link和相关信息 */
	public void shareLink(String message, String linkUrl, final String imgUrl, OnShareListener listener) {
		Platform.ShareParams sp = new Platform.ShareParams();
		if (!TextUtils.isEmpty(message)) {
			// A message "Look" with link L gives "Look L"; with no message only the link is sent.
			final String shareContent = String.format("%s %s", message, linkUrl);
			sp.setText(shareContent);
		} else
			sp.setText(linkUrl);

		if (!TextUtils.isEmpty(imgUrl))
			sp.setImageUrl(imgUrl);

		mShareListener = listener;
		mPlatform.share(sp);
	}

	private String generateShareMessage(SocialUser aFriend) {
		StringBuilder sb = new StringBuilder();
		// The "@[name]" prefix mentions the recipient ahead of the fixed invitation text.
		sb.append("@[").append(aFriend.getUserName()).append("] ");
		sb.append("I want to share my cydeDex camera with you! ");
		sb.append("Download cydeDex app and login with facebook account, then you can watch the camera immediately!");

		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCallback(int type, int action, Object res) {
		switch (type) {
		case CALLBACK_TYPE_OK:
			if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
				final List<SocialUser> listTemp = parseFriendList((HashMap<String, Object>) res);
				// A non-empty page requests the next one with the pre-incremented index (1, 2, …);
				// an empty page ends paging and saves the cache.
				if (listTemp.size() > 0) {
					mFriends.addAll(listTemp);
					mPlatform.listFriend(30, ++mPage, null);
				} else
					saveCacheFriends();

				if (mFriendsListener != null)
					mFriendsListener.onResult(0, mFriends);
			} else if (action == Platform.ACTION_SHARE && mShareListener != null)
				mShareListener.onResult(0);
			break;
		case CALLBACK_TYPE_ERROR:
			if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
				// Friend-list failures pass a null list to the listener.
				if (mFriendsListener != null)
					mFriendsListener.onResult(-65312, null);
			} else if (action == Platform.ACTION_SHARE && mShareListener != null)
				mShareListener.onResult(-65296);
			break;
		case CALLBACK_TYPE_CANCEL:
			if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
				if (mFriendsListener != null)
					mFriendsListener.onResult(-65313, null);
			} else if (action == Platform.ACTION_SHARE && mShareListener != null)
				mShareListener.onResult(-65297);
			break;
		default:
			break;
		}
	}

	/** 获取朋友列表的监听 */
	public interface OnGetFriendsListener {

		void onResult(int result, List<SocialUser> friends);
	}

	/** 分享结果的监听方法 */
	public interface OnShareListener {

		void onResult(int result);
	}
}
