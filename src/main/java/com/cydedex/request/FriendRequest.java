/*
 * Wraps the friend and contact server calls: contact list sync, friend request sync, user search,
 * add, accept, delete, modify and photo upload. Each public request method except uploadPhoto
 * first checks UserManager.IsLoginSuccess. It then puts the session token and fields into an
 * HttpParam and queues it with one of the nested observers. The observers parse the JSON reply
 * into ContactInfo or ContactInfoEx values and pass the raw result code to the caller's listener,
 * which may be null. getContact and friendRequest take the sync key the caller kept from the
 * previous reply, and send "0" when it is empty.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.net.UploadParam;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequest {
	/**
	 * 头像上传
	 *本接口为多媒体接口，使用应用层上传
	 */
	public interface OnUploadPhotoListener
	{
		/**
		 * 头像上传结果
		 * @param rspCode 错误码
		 * @param filename 图片id
		 */
		public void OnResult(int rspCode,String filename);
	}
	
	/**
	 * 好友操作回调
	 */
	public interface OnFriendCommonListener
	{
		/**
		 * 好友操作结果
		 * @param rspCode
		 */
		public void OnResult(int rspCode);
	}
	
	/**
	 * 添加好友接口
	 */
	public interface OnFriendAddListener
	{
		/**
		 * 添加结果
		 * @param rspCode 错误码
		 * @param contactInfo 好友信息
		 */
		public void OnResult(int rspCode,ContactInfoEx contactInfo);
	}
	
	/**
	 * 好友查询
	 */
	public interface OnFriendSearchListener
	{
		/**
		 * 查询结果
		 * @param rspCode 错误码
		 * @param lstContactInfo 好友列表
		 */
		public void OnResult(int rspCode,List<ContactInfoEx> lstContactInfo,int addition);
	}
	
	/**
	 * 好友请求通知
	 * 包含：好友请求，好友接受
	 */
	public interface OnFriendRequestListener
	{
		/**
		 * 好友请求结果
		 * @param rspCode 错误码
		 * @param friendSynckey 好友请求同步码
		 * @param lstRequestContactInfo 添加联系人请求列表
		 * @param lstResultContactInfo 添加联系人成功列表
		 */
		public void OnResult(int rspCode, String friendSynckey,
				List<ContactInfo> lstRequestContactInfo,
				List<ContactInfo> lstResultContactInfo);
	}

	/**
	 * 请求联系人列表接口
	 */
	public interface OnGetContactsListener
	{
		/**
		 * 联系人列表结果
		 * @param rspCode 错误码
		 * @param contactSyncKey 联系人列表同步码
		 * @param lstModContactInfos 修改联系人列表
		 * @param lstDelContactUsers 删除联系人列表
		 */
		public void OnResult(int rspCode, String contactSyncKey,
				List<ContactInfo> lstModContactInfos, 
				List<String> lstDelContactUsers);
	}

	/**
	 * 好友列表回调处理
	 */
	static class OnGetContactObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * 回调接口
		 */
		OnGetContactsListener mListener = null;
		
		/**
		 * 构造函数
		 */
		public OnGetContactObserver(OnGetContactsListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onHttpResult(int reseult, JSONObject result) {
			// The locals start null, so a failed request reports a null key and null lists.
			String newContactSynckey = null;
			ArrayList<ContactInfo> modContacts = null;
			ArrayList<String> delContacts = null;
			if(NetUtil.IsSuccess(reseult)){
				JSONObject dataJsonObj;
				try
				{
					dataJsonObj = result.getJSONObject("data");
					newContactSynckey = dataJsonObj.getString("contact_synckey");
					// On success modContacts exists even without mod_contact_list, so the caller
					// gets an empty list. delContacts stays null unless del_contact_list is
					// present.
					modContacts = new ArrayList<ContactInfo>();
					if(dataJsonObj.has("mod_contact_list")){
						JSONArray modContactList = dataJsonObj.getJSONArray("mod_contact_list");
						for(int i =0;i<modContactList.length();i++)
						{
							JSONObject contactObj = modContactList.getJSONObject(i);
							// Items for which createFromJson returns null are skipped.
							ContactInfo contactInfo = ContactInfo.createFromJson(contactObj);
							if(contactInfo != null)
							{
	 							modContacts.add(contactInfo);
							}
						}
					}
					if(dataJsonObj.has("del_contact_list"))
					{
						delContacts = new ArrayList<String>();
						JSONArray delContactList = dataJsonObj.getJSONArray("del_contact_list");
						for(int i =0;i<delContactList.length();i++)
						{
							delContacts.add(delContactList.getString(i));
						}
					}

					/**support contact list add*/
					if (dataJsonObj.has("support_contact_list") ) {
						// Support contacts are appended to the modified list, with username and
						// nickname both replaced by the localized R.string.txt_public_name.
						JSONArray supportContactList = dataJsonObj.getJSONArray("support_contact_list");
						for (int i = 0; i < supportContactList.length(); i++) {
							Logger.d("supportContactList length:" + supportContactList.length());
							Logger.d("modContacts size:" + modContacts.size());
							JSONObject contactObj = supportContactList.getJSONObject(i);
							ContactInfo contactInfo = ContactInfo.createFromJson(contactObj);
							if (contactInfo != null) {
								contactInfo.username = CydedexApp.getAppContext().getString(R.string.txt_public_name);
								contactInfo.nickname = CydedexApp.getAppContext().getString(R.string.txt_public_name);
								modContacts.add(contactInfo);
							}
							// "id" is read even when createFromJson returned null, and a missing
							// "id" throws and ends the parse. Each non-empty id overwrites
							// "support_list_id" in UserProfile, so with several entries the last
							// one is kept.
							String supportId = contactObj.getString("id");
							if (!TextUtils.isEmpty(supportId)) {
								UserProfile.writeString("support_list_id", supportId);
							}
						}
					}
				}catch (Exception e) {
					// A parse error keeps whatever was collected so far and drops the sync key, so
					// the next sync starts over. The success code is still reported.
					newContactSynckey = null;
					e.printStackTrace();
				}
			}
			
			// Runs on both success and failure; the listener sees the raw code and judges it
			// itself.
			if(mListener != null)
			{
				mListener.OnResult(reseult, newContactSynckey, modContacts, delContacts);
			}
		}
		
	}
	
	/**
	 * 添加好友请求回应
	 */
	static class OnFriendRequestObserver implements HttpRequest.OnHttpResultListener
	{
		/**
		 * 回调接口
		 */
		OnFriendRequestListener mListener = null;

		/**
		 * 构造函数
		 */
		public OnFriendRequestObserver(OnFriendRequestListener listener)
		{
			mListener = listener;
		}
		
		
		@Override
		public void onHttpResult(int reseult, JSONObject result) {
			
			String newFriendSyncKey = null;
			// The lists start empty rather than null, so the listener always gets non-null lists,
			// even on failure.
			ArrayList<ContactInfo> requestContacts = new ArrayList<ContactInfo>();
			ArrayList<ContactInfo> acceptContacts = new ArrayList<ContactInfo>();
			try
			{
				if(NetUtil.IsSuccess(reseult)){
					JSONObject dataJsonObj = result.getJSONObject("data");
					newFriendSyncKey = dataJsonObj.getString("friend_synckey");
					if(dataJsonObj.has("friend_request_list")){
						JSONArray requestList = dataJsonObj.getJSONArray("friend_request_list");
						for(int i = 0;i<requestList.length();i++)
						{
							JSONObject contactObj = requestList.getJSONObject(i);
							ContactInfo contactInfo = ContactInfo.createFromJson(contactObj);
							if(contactInfo != null)
							{
								// An "add" of 0 puts the item in the request list; any other value
								// puts it in the accepted list. A missing "add" throws and is
								// handled below.
								int addStatus = contactObj.getInt("add");
								if(addStatus == 0)
								{
									requestContacts.add(contactInfo);
								}else{
									acceptContacts.add(contactInfo);
								}
							}
						}
					}
				}
			}catch (Exception e) {
				// The sync key is dropped so that requests after the bad item are fetched again.
				newFriendSyncKey = null;
				e.printStackTrace();
			}
			finally
			{
				// The finally block makes the listener fire exactly once, even after a parse
				// error.
				if(mListener != null)
				{
					mListener.OnResult(reseult,newFriendSyncKey,requestContacts,acceptContacts);
				}
			}
		}
	}
	
	/**
	 * 好友查询回调处理
	 */
	static class OnFriendSearchObserver implements HttpRequest.OnHttpResultListener
	{
		/**
		 * 回调接口
		 */
		OnFriendSearchListener mListener = null;
		
		/**
		 * 构造函数
		 */
		public OnFriendSearchObserver(OnFriendSearchListener listener)
		{
			mListener = listener;
		}
	
		@Override
		public void onHttpResult(int reseult, JSONObject result) {
			// lstContact stays null on failure. On a parse error partway through, the entries read
			// so far are delivered, and addition stays 0 if it was never read.
			List<ContactInfoEx> lstContact = null;
			int addition=0;
			try
			{
				if(NetUtil.IsSuccess(reseult)){
					lstContact = new ArrayList<ContactInfoEx>();
					JSONArray jsonArray = result.getJSONArray("data");
					addition = result.getInt("addition");
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject contactObj = jsonArray.getJSONObject(i);
						// Unlike the contact observers, there is no null check, so a null from
						// createFromJson is added to the list as is.
						ContactInfoEx contactInfoEx = ContactInfoEx.createFromJson(contactObj);
						lstContact.add(contactInfoEx);
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if(mListener != null)
				{
					mListener.OnResult(reseult,lstContact,addition);
				}
			}
		}
		
	}
	
	/**
	 * 添加好友回调处理
	 */
	static class OnFriendAddObserver implements HttpRequest.OnHttpResultListener
	{
		/**
		 * 回调接口
		 */
		OnFriendAddListener mListener = null;

		/**
		 * 构造函数
		 */
		public OnFriendAddObserver(OnFriendAddListener listener)
		{
			mListener = listener;
		}
		
		@Override
		public void onHttpResult(int reseult, JSONObject result) {
			ContactInfoEx contactInfoEx = null;
			
			try
			{
				// A success reply without "data" reaches the listener as the success code with a
				// null contact.
				if(NetUtil.IsSuccess(reseult) 
						&& result.has("data"))
				{
					JSONObject dataJsonObj = result.getJSONObject("data");
					 contactInfoEx = ContactInfoEx.createFromJson(dataJsonObj);
				}

			}catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(mListener != null)
				{
					mListener.OnResult(reseult, contactInfoEx);
				}
			}
		}
		
	}
	
	/**
	 * 好友通用应答处理
	 */
	static class OnFriendCommonObserver implements HttpRequest.OnHttpResultListener
	{
		OnFriendCommonListener mListener = null;
		
		/**
		 * 构造函数
		 */
		public OnFriendCommonObserver(OnFriendCommonListener listener)
		{
			mListener = listener;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject object) {
			// The reply body is ignored; only the result code is passed on.
			if(mListener != null)
			{
				mListener.OnResult(result);
			}
		}
		
	}
	
	/**
	 * 获取好友列表
	 * @param contactSynckey 好友列表同步码
	 * @return 成功返回true,失败返回false
	 */
	public static boolean getContact(String contactSynckey,OnGetContactsListener listener)
	{
		// Not logged in: returns false, nothing is queued and the listener is never called.
		if(!UserManager.IsLoginSuccess()) return false;
		// A null or empty key is sent as "0".
		if(TextUtils.isEmpty(contactSynckey))
		{
			contactSynckey = "0";
		}
		HttpParam reqParams = new HttpParam(NetDef.Url.GetContact);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("contact_synckey", contactSynckey);
		return HttpRequest.AddTask(reqParams, new OnGetContactObserver(listener));
	}
	
	/**
	 * 添加好友请求通知
	 * @param friendSynckey 好友请求同步码
	 * @return 成功返回true,失败返回false
	 */
	public static boolean friendRequest(String friendSynckey,OnFriendRequestListener listener)
	{
		if(!UserManager.IsLoginSuccess()) return false;
		
		if(TextUtils.isEmpty(friendSynckey))
		{
			friendSynckey = "0";
		}
		HttpParam reqParams = new HttpParam(NetDef.Url.FriendRequest);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("friend_synckey", friendSynckey);
		return HttpRequest.AddTask(reqParams, new OnFriendRequestObserver(listener));
	}
	
	/**
	 * 好友查询
	 * @param searchName 查询名称，任意字符
	 * @param position 查询页
	 * @return 成功返回true,失败返回false
	 */
	public static boolean friendSearch(String searchName,int position,OnFriendSearchListener listener)
	{
		if(!UserManager.IsLoginSuccess()) return false;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.FriendSearch);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("user_name", searchName);
		reqParams.AddParams("multiple", 1);
		reqParams.AddParams("start", position);
		// The page size is fixed at 10; position is sent as "start".
		reqParams.AddParams("count", 10);
		return HttpRequest.AddTask(reqParams, new OnFriendSearchObserver(listener));
	}
	
	/**
	 * 添加好友
	 * @param userId 添加好友id
	 * @return 成功返回true,失败返回false
	 */
	public static boolean friendAdd(String userId, OnFriendAddListener listener)
	{
		if(!UserManager.IsLoginSuccess()) return false;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.FriendAdd);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("friend_id", userId);
		return HttpRequest.AddTask(reqParams, new OnFriendAddObserver(listener));
	}
	
	/**
	 * 请求好友回应
	 * @param requestId 请求消息id
	 * @param isAccept 是否接受
	 * @return 成功返回true,失败返回false
	 */
	public static boolean friendAccept(String requestId,boolean isAccept,OnFriendCommonListener listener)
	{
		// Same login rule as the other methods, kept through requestRet defaulting to false.
		boolean requestRet = false;
		if(UserManager.IsLoginSuccess())
		{
			HttpParam reqParams = new HttpParam(NetDef.Url.FriendAccept);
			reqParams.AddParams("tokenid",UserManager.tokenID());
			reqParams.AddParams("request_id",requestId);
			// The boolean is sent as 1 or 0.
			reqParams.AddParams("accept", isAccept ? 1 : 0);
			requestRet = HttpRequest.AddTask(reqParams,new OnFriendCommonObserver(listener));
		}
		return requestRet;
	}
	
	/**
	 * 好友删除
	 * @param friendId 好友用户Id
	 * @return 成功返回true,失败返回false
	 */
	public static boolean friendDel(String friendId,OnFriendCommonListener listener)
	{
		if(!UserManager.IsLoginSuccess()) return false;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.FriendDelete);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("friend_id",friendId);
		return HttpRequest.AddTask(reqParams, new OnFriendCommonObserver(listener));
	}
	
	/**
	 * 修改好友信息
	 * @param friendId
	 * @param label
	 * @param noteName
	 * @param shareMoment
	 * @param hideMoment
	 * @param listener
	 * @return
	 */
	public static boolean friendModify(String friendId,String label,String noteName
				,int shareMoment,int hideMoment,OnFriendCommonListener listener)
	{
		if(!UserManager.IsLoginSuccess()) return false;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.FriendModify);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("friend_id",friendId);
		// A null label or noteName, or a negative shareMoment or hideMoment, leaves that field
		// out, so callers can change only some fields. For example, friendModify(id, "work", null,
		// -1, 1, l) sends label=work and hide_moment=1 besides the token and friend_id.
		if(label != null){
			reqParams.AddParams("label",label);
		}

		if(noteName != null){
			reqParams.AddParams("note_name", noteName);
		}

		if(shareMoment >= 0){
			reqParams.AddParams("share_moment",shareMoment);
		}

		if(hideMoment >= 0){
			reqParams.AddParams("hide_moment",hideMoment);
		}

		return HttpRequest.AddTask(reqParams, new OnFriendCommonObserver(listener));

	}
	
	/**
	 * 上传照片
	 * @param fileName
	 * @param listener
	 * @return
	 */
	public static TaskHandle uploadPhoto(String fileName,OnUploadPhotoListener listener)
	{
		// No login check is made here, unlike the other request methods.
		UploadParam imgParams = new UploadParam(NetDef.Url.UploadPhoto());
		imgParams.AddParams("tokenid", UserManager.tokenID());
		imgParams.setUploadFile("picture_name", fileName, 3);
		
		return LoadRequest.AddUploadTask(imgParams, new OnUploadPhotoObserver(listener));
	}
	
	/**
	 * 照片上传应答处理
	 */
	public static class OnUploadPhotoObserver implements LoadRequest.OnUploadListener
	{
		/**
		 * 回调接口
		 */
		OnUploadPhotoListener mUploadPhotoListener = null;
		
		/**
		 * 构造函数
		 */
		public OnUploadPhotoObserver(OnUploadPhotoListener listener)
		{
			mUploadPhotoListener = listener;
		}

		@Override
		public void onResult(int rspCode, JSONObject jsonObj) {
			String fileName = null;
			try
			{
				if(NetUtil.IsSuccess(rspCode))
				{
					// The server's picture_id is what the listener receives as filename.
					fileName = jsonObj.getString("picture_id");
				}
			}catch (Exception e) {
				e.printStackTrace();
				// This return does not skip finally, so the listener still fires, with a null
				// fileName and the original code, which may be a success code when picture_id is
				// missing.
				return;
			}
			finally
			{
				if(mUploadPhotoListener != null)
				{
					mUploadPhotoListener.OnResult(rspCode, fileName);
				}
			}
		}
		
	}
}
