/*
 * Builds and queues the social-feed HTTP requests, such as posting a moment, uploading a picture,
 * paging a timeline or user page, fetching an album, a moment, comments or new-item counts,
 * commenting or liking, and deleting. Each public static method first checks the login state and
 * its required arguments, then fills empty optional values with "0" or clamps them to 0. It then
 * adds the session token and the request fields to an HttpParam or UploadParam and queues the
 * request with an observer. When the response arrives, the observer parses the JSON only if
 * NetUtil.IsSuccess accepts the result code. It then calls its listener with that code plus the
 * parsed values, or with default values such as -1, false or null.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.cydedex.manager.PictureMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.net.UploadParam;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @brief 社区相关
 * @details 发表说说、上传图片、获取用户首页、相册、获取说说、获取评论等API接口
 *
 */
public class MomentRequest {
	
	/**
	 * 发表说说
	 * @param msgId		消息id(可选, 为空时发送"0")
	 * @param repost	是否需要转发(0/1, 默认0)
	 * @param sinceTime	最后更新时间(可选)
	 * @param describe	说说描述
	 * @param picids	照片id列表(可选)
	 * @param l			结果通知
	 * @retval true	上传信息成功发出, 结果回调
	 * @retval false 请求失败
	 */
	public static boolean snsPost(String msgId, int repost, long sinceTime, String describe, List<String> picids, OnSnsPostListener l) {
		// A false return means nothing was queued and the listener is never called, so callers
		// must handle false themselves.
		if (UserManager.IsLoginSuccess() == false) {
			return false;
		}
		
		// An empty or null msgId is sent as "0", so two posts without ids both carry client_msgid
		// "0".
		if (TextUtils.isEmpty(msgId)) {
			msgId = "0";
		}
		
		// Any value other than 0 or 1 becomes 0, so passing 2 sends repost=0.
		if (repost != 0 && repost != 1) {
			repost = 0;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsPost);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("client_msgid", msgId);
		reqParams.AddParams("repost", repost);
		reqParams.AddParams("since_time", sinceTime);
		// The content field is left out when describe is empty, but the observer still receives
		// describe and copies it into the returned MomentItem.
		if (!TextUtils.isEmpty(describe)) {
			reqParams.AddParams("content", describe);
		}
		// The key "pictureid_list[]" is added once per id, so a list of three ids adds three
		// entries under that same key.
		if (!Utils.isEmpty(picids)) {
			for (String picid : picids) {
				reqParams.AddParams("pictureid_list[]", picid);
			}
		}
		
		// The observer keeps describe and picids because the server reply only supplies momentid,
		// timestamp and since_time; the rest of the MomentItem is rebuilt locally.
		OnSnsPostObserver	observer = new OnSnsPostObserver(describe, picids, l);
		
		// The return value only says whether the task was queued; the outcome of the post arrives
		// later through the listener.
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 上传图片
	 * @param picPath	上传图片路径
	 * @param l			上传结果通知
	 * @return 上传任务句柄, 未登录或路径为空时返回null
	 */
	public static TaskHandle snsUploadPicture(String picPath, OnSnsUploadPicListener l) {
		// The handle stays null when the user is not logged in or picPath is empty, and in that
		// case no listener call happens.
		TaskHandle taskHandle = null;
		
		if (UserManager.IsLoginSuccess() && !TextUtils.isEmpty(picPath)) {
			UploadParam imgParams = new UploadParam(NetDef.Url.SnsUploadPicture());
			
			imgParams.AddParams("tokenid", UserManager.tokenID());
			imgParams.setUploadFile("picture_name", picPath, 3);
			
			// The observer keeps picPath so that, on success, the local file can be cached under
			// the server's picture id.
			taskHandle = LoadRequest.AddUploadTask(imgParams, new OnSnsUploadPicObserver(l, picPath));
		}
		
		return taskHandle;
	}

	/**
	 * 好友圈
	 * @param minId		最早说说id(maxTime为0时有效)(可选)
	 * @param maxId		最新说说id(sinceTime为0时有效)(可选)
	 * @param count		需要同步的说说数目
	 * @param l			结果通知
	 * @retval true	上传信息成功发出, 结果回调
	 * @retval false 请求失败
	 */
	public static boolean snsTimeline(String minId, String maxId, int count, OnSnsTimelineListener l) {
		boolean ret = false;	
		
		if (UserManager.IsLoginSuccess()) {
			// Empty ids become "0" before they are sent, so a first page with no bounds sends
			// min_id=0 and max_id=0.
			if (TextUtils.isEmpty(minId)) {
				minId = "0";
			}
			if (TextUtils.isEmpty(maxId)) {
				maxId = "0";
			}
			HttpParam	reqParams = new HttpParam(NetDef.Url.SnsTimeline);
			
			reqParams.AddParams("tokenid", UserManager.tokenID());
			// since_time and max_time are always sent as 0 here, so paging depends only on min_id,
			// max_id and count.
			reqParams.AddParams("since_time", 0);
			reqParams.AddParams("max_time", 0);
			reqParams.AddParams("min_id", minId);
			reqParams.AddParams("max_id", maxId);
			reqParams.AddParams("count", count);
			
			OnSnsTimelineObserver	observer = new OnSnsTimelineObserver(l);
			
			ret = HttpRequest.AddTask(reqParams, observer);
		}
		return ret;
	}	
	
	/**
	 * 获取用户主页
	 * @param friendId	朋友id
	 * @param sinceTime	最早说说更新时间(maxTime为0时有效)
	 * @param maxTime	最晚说说更新时间(sinceTime为0时有效)
	 * @param minId		最早说说Id(可选, 因为可能存在多条更新时间相同, 定位有漏洞)
	 * @param maxId		最晚说说Id(可选, 因为可能存在多条更新时间相同, 定位有漏洞)
	 * @param count		需要获取的说说个数
	 * @param l			结果通知
	 * @retval true 请求操作成功
	 * @retval false 失败, 不会继续回调
	 */
	public static boolean snsUserPage(String friendId, long sinceTime, long maxTime, String minId, String maxId, int count, OnSnsUserPageListener l) {
		// friendId is required; without it the method returns false and never calls the listener.
		if (UserManager.IsLoginSuccess() == false || TextUtils.isEmpty(friendId)) {
			return false;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsUserPage);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		// Negative times are clamped, so a sinceTime of -5 is sent as 0.
		if (sinceTime < 0) {
			sinceTime = 0;
		}
		
		if (maxTime < 0) {
			maxTime = 0;
		}
		
		// Empty ids are sent as "0", matching how snsTimeline fills them.
		if (TextUtils.isEmpty(minId)) {
			minId = "0";
		}
		
		if (TextUtils.isEmpty(maxId)) {
			maxId = "0";
		}
		
		reqParams.AddParams("friend_id", friendId);
		reqParams.AddParams("since_time", sinceTime);
		reqParams.AddParams("max_time", maxTime);
		reqParams.AddParams("min_id", minId);
		reqParams.AddParams("max_id", maxId);
		reqParams.AddParams("count", count);
		
		OnSnsUserPageObserver	observer = new OnSnsUserPageObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 获取相册
	 * @param friendId 朋友id
	 * @param l 结果通知
	 */
	public static boolean snsAlbum(String friendId, OnSnsAlbumListener l) {
		// Both a login and a non-empty friendId are required before anything is queued.
		if (UserManager.IsLoginSuccess() == false || TextUtils.isEmpty(friendId)) {
			return false;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsAlbum);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		reqParams.AddParams("friend_id", friendId);
		
		OnSnsAlbumObserver	observer = new OnSnsAlbumObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 获取说说
	 */
	public static boolean snsGetMoment(String momentId, OnSnsGetMomentListener l) {
		// momentId is required; an empty one returns false without calling the listener.
		if (UserManager.IsLoginSuccess() == false || TextUtils.isEmpty(momentId)) {
			return false;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsGetMoment);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		reqParams.AddParams("moment_id", momentId);
		
		OnSnsGetMomentObserver	observer = new OnSnsGetMomentObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 获取新说说
	 * @param sinceTime 最后好友说说更新时间
	 */
	public static boolean snsNewMoment(long sinceTime, OnSnsNewMomentListener l) {
		if (UserManager.IsLoginSuccess() == false) {
			return false;
		}
		
		// A negative sinceTime such as -1 is sent as 0.
		if (sinceTime < 0) {
			sinceTime = 0;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsNewMoment);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("since_time", sinceTime);
		
		OnSnsNewMomentObserver	observer = new OnSnsNewMomentObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 *新评论
	 * @param sinceTime 最后更新时间
	 * @param l 结果通知
	 */
	public static boolean snsNewComments(long sinceTime, OnSnsNewCommentsListener l) {
		if (UserManager.IsLoginSuccess() == false) {
			return false;
		}
		
		// Negative values are clamped to 0, the same as in snsNewMoment.
		if (sinceTime < 0) {
			sinceTime = 0;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsNewComments);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("since_time", sinceTime);
		
		OnSnsNewCommentsObserver	observer = new OnSnsNewCommentsObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
		
	}
	
	/**
	 * Fetches the comment and like lists of one moment, starting from commentId, which is sent as
	 * "0" when empty; the result goes to OnSnsGetCommentsObserver.
	 */
	public static boolean snsGetComments(String momentId, String commentId, int count, OnGetCommentsListener l) {
		if (UserManager.IsLoginSuccess() == false || TextUtils.isEmpty(momentId)) {
			return false;
		}
		
		if (TextUtils.isEmpty(commentId)) {
			commentId = "0";
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsNewComments);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		reqParams.AddParams("moment_id", momentId);
		reqParams.AddParams("comment_id", commentId);
		reqParams.AddParams("count", count);
		
		OnSnsGetCommentsObserver	observer = new OnSnsGetCommentsObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 评论
	 * @param msgId 消息id
	 * @param repost 是否需要转发
	 * @param momentId 被评论说说Id
	 * @param isComment 是评论还是赞, true 评论, false 赞
	 * @param toUser 回复给(可选)
	 * @param text 评论内容
	 * @param l 结果通知
	 */
	public static boolean snsComment(String msgId, int repost, String momentId, boolean isComment, String toUser, String text, OnSnsCommentListener l) {
		// A like (isComment false) may have empty text, but a comment with empty text is rejected
		// and returns false.
		if (!UserManager.IsLoginSuccess() || TextUtils.isEmpty(momentId) || (isComment && TextUtils.isEmpty(text))) {
			return false;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsComment);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		// msgId and repost are sent unchanged here, unlike snsPost, which defaults them.
		reqParams.AddParams("client_msgid", msgId);
		reqParams.AddParams("repost", repost);
		reqParams.AddParams("moment_id", momentId);
		reqParams.AddParams("is_comment", isComment ? 1 : 0);
		// to_user and text are sent only for comments; a like sends only moment_id and
		// is_comment=0 besides the shared fields.
		if (isComment) {
			if (TextUtils.isEmpty(toUser)) {
				toUser = "0";
			}
			reqParams.AddParams("to_user", toUser);
			reqParams.AddParams("text", text);
		}
		
		// For comments, toUser reaches the observer after the "0" default; for likes it is passed
		// unchanged and may be null.
		OnSnsCommentObserver	observer = new OnSnsCommentObserver(isComment, toUser, text, l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
	
	/**
	 * 删除说说和评论
	 * @param momentId 说说id
	 * @param commentId 评论id(可选)
	 */
	public static boolean snsDelete(String momentId, String commentId, OnSnsCommonListener l) {
		if (UserManager.IsLoginSuccess() == false || TextUtils.isEmpty(momentId)) {
			return false;
		}
		
		HttpParam	reqParams = new HttpParam(NetDef.Url.SnsDelete);
		
		reqParams.AddParams("tokenid", UserManager.tokenID());
		
		reqParams.AddParams("moment_id", momentId);
		// When commentId is empty, only moment_id is sent.
		if (!TextUtils.isEmpty(commentId)) {
			reqParams.AddParams("comment_id", commentId);
		}
		
		OnSnsCommonObserver	observer = new OnSnsCommonObserver(l);
		
		return HttpRequest.AddTask(reqParams, observer);
	}
		
	// 结果通知接口
	public interface OnSnsPostListener {
		// result, sinceTime, 新发表的说说
		void OnResult(int result, long sinceTime, MomentItem moment);
	}
	
	public interface OnSnsUploadPicListener {
		// result, resID
		void OnResult(int result, String resID);
	}
	
	public interface OnSnsTimelineListener {
		// 请求结果, sinceTime, hasMore, addMoments, deleteMoments
		// hasMore为1有人朋友圈数据更新, 添加朋友圈信息并更新sinceTime
		void OnResult(int result, long sinceTime, boolean hasMore, List<MomentItem> addMoments, List<String> delMoments);
	}
	
	public interface OnSnsUserPageListener {
		// 请求结果, 用户是否删除, sinceTime, hasMore, addMoments, deleteMoments
		// hasMore为1有人朋友圈数据更新, 添加朋友圈信息并更新sinceTime
		void OnResult(int result, boolean userDeleted, long sinceTime, boolean hasMore, List<MomentItem> addMoments, List<String> delMoments);
	}
	
	public interface OnSnsAlbumListener {
		// 请求结果, 用户是否删除, 相册图片id列表
		void OnResult(int result, boolean userDeleted, List<String> picids);
	}

	public interface OnSnsGetMomentListener {
		// 请求结果, 说说内容(可能为空)
		void OnResult(int result, MomentItem moment);
	}
	
	public interface OnSnsNewMomentListener {
		// 请求结果, 新的朋友圈数据个数
		void OnResult(int result, int newCount);
	}
	
	public interface OnSnsNewCommentsListener {
		// 请求结果, 新评论个数, 新评论列表
		void OnResult(int result, int newCount, List<CommentItem> newComments);
	}
	
	public interface OnGetCommentsListener {
		// 请求结果, 评论列表, 赞列表
		void OnResult(int result, List<CommentItem> comments, List<CommentItem> likes);
	}
	
	public interface OnSnsCommentListener {
		// 请求结果, 评论或赞条目(内容可能为空)
		void OnResult(int result, CommentItem cmtItem);
	}
	
	public interface OnSnsCommonListener {
		// 请求结果
		void OnResult(int result);
	}
	
	//------------------------------------------------------------------------//
	
	static class OnSnsPostObserver implements HttpRequest.OnHttpResultListener {
		
		/**
		 * Both the listener and the values captured at request time are kept until the single
		 * response callback uses them.
		 */
		OnSnsPostListener mListener = null;
		
		String	mContent;
		List<String> mPicIds;
			
		public OnSnsPostObserver(String des, List<String> picids, OnSnsPostListener l) {
			mContent = des;
			mPicIds = picids;
			
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			// These defaults, -1 and null, are what the listener receives when the result code is
			// not a success.
			long sinceTime = -1;
			MomentItem	moment = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					// A missing key throws and the exception is caught, so if momentid is absent,
					// the moment is already created and since_time set, and a half-filled
					// MomentItem is delivered.
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					
					moment = new MomentItem();
					
					sinceTime = dataJsonObj.getLong("since_time");
					moment.momentid = dataJsonObj.getString("momentid");
					moment.timestamp = dataJsonObj.getLong("timestamp");
					
					// describe, resource ids and user id come from the request and the current
					// login, not from the server reply.
					moment.describe = mContent;
					moment.resourceid = mPicIds;
					moment.userid = UserManager.userId();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The listener is called once per response, whether or not parsing succeeded.
			if (mListener != null)
				mListener.OnResult(result, sinceTime, moment);
		}
	}
	
	static class OnSnsUploadPicObserver implements LoadRequest.OnUploadListener {

		OnSnsUploadPicListener mListener = null;
		String 				mPicPath = null;
		
		public OnSnsUploadPicObserver(OnSnsUploadPicListener l, String picPath) {
			mListener = l;
			mPicPath = picPath;
		}
		
		@Override
		public void onResult(int result, JSONObject jsonObj) {
			// resID stays null on failure, or if picture_id is missing from a successful reply.
			String resID = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					resID = jsonObj.getString("picture_id");
					// 不拷贝图片到私有目录中
					// 直接保存到缓存
					PictureMgr.saveImage2Cache(resID, mPicPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, resID);
		}
	}
	
	static class OnSnsTimelineObserver implements HttpRequest.OnHttpResultListener {

		OnSnsTimelineListener mListener = null;
		
		public OnSnsTimelineObserver(OnSnsTimelineListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			// These values are delivered unchanged when the result is a failure or parsing stops
			// early.
			long sinceTime = -1;
			boolean	hasMore = false;
			List<MomentItem> addMoments = null;
			List<String> delMoments = null;

			try {	
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					// The return still runs the finally block, so the listener gets sinceTime -1,
					// hasMore false and null lists.
					if (dataJsonObj.has("since_time") == false)
						return;
					
					sinceTime = dataJsonObj.getLong("since_time");
					// Only more == 1 counts as true; 0, 2 or any other value gives false.
					hasMore = (dataJsonObj.getInt("more") == 1) ? true:false;
					
					if (dataJsonObj.has("add_moment_list")) {
						JSONArray jsonArray = dataJsonObj.getJSONArray("add_moment_list");
						addMoments = new ArrayList<MomentItem>();
						// Entries for which createFromJson returns null are skipped, so a
						// 5-element array can yield fewer than 5 items.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject aObj = jsonArray.getJSONObject(i);
							MomentItem aItem = MomentItem.createFromJson(aObj);
							if (aItem != null)
								addMoments.add(aItem);
						}
					}
					
					// delMoments is null when the key is absent and an empty list when the array
					// is empty, and callers can tell the two apart.
					if (dataJsonObj.has("del_moment_list")) {
						JSONArray jsonArray = dataJsonObj.getJSONArray("del_moment_list");
						delMoments = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							delMoments.add(jsonArray.getString(i));
						}
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block makes the callback happen on success, on an early return and
				// after an exception; in the last case, values parsed before the throw are passed
				// on.
				if (mListener != null)
					mListener.OnResult(result, sinceTime, hasMore, addMoments, delMoments);
			}
		}
		
	}
	
	static class OnSnsUserPageObserver implements HttpRequest.OnHttpResultListener {

		OnSnsUserPageListener mListener = null;
		
		public OnSnsUserPageObserver(OnSnsUserPageListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			long sinceTime = -1;
			boolean	hasMore = false;
			boolean userDeleted = false;
			List<MomentItem> addMoments = null;
			List<String> delMoments = null;

			try {	
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					// A reply without user_deleted returns early; the finally block still reports
					// userDeleted false and sinceTime -1.
					if (dataJsonObj.has("user_deleted") == false)
						return;
					
					userDeleted = (dataJsonObj.getInt("user_deleted") == 1) ? true:false;
					// For a deleted user, the listener gets userDeleted true with sinceTime -1,
					// hasMore false and null lists.
					if (userDeleted || dataJsonObj.has("since_time") == false)
						return;
					
					sinceTime = dataJsonObj.getLong("since_time");
					// Only a value of 1 sets hasMore; parsing below mirrors OnSnsTimelineObserver.
					hasMore = (dataJsonObj.getInt("more") == 1) ? true:false;
					
					if (dataJsonObj.has("add_moment_list")) {
						JSONArray jsonArray = dataJsonObj.getJSONArray("add_moment_list");
						addMoments = new ArrayList<MomentItem>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject aObj = jsonArray.getJSONObject(i);
							MomentItem aItem = MomentItem.createFromJson(aObj);
							if (aItem != null)
								addMoments.add(aItem);
						}
					}
					
					if (dataJsonObj.has("del_moment_list")) {
						JSONArray jsonArray = dataJsonObj.getJSONArray("del_moment_list");
						delMoments = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							delMoments.add(jsonArray.getString(i));
						}
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null)
					mListener.OnResult(result, userDeleted, sinceTime, hasMore, addMoments, delMoments);
			}
		}
		
	}
	
	static class OnSnsAlbumObserver implements HttpRequest.OnHttpResultListener {

		OnSnsAlbumListener mListener = null;
		
		public OnSnsAlbumObserver(OnSnsAlbumListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			boolean userDeleted = false;
			List<String> picIds = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					
					// Without user_deleted, the listener gets userDeleted false and picIds null.
					if (dataJsonObj.has("user_deleted")) {
						
						userDeleted = (dataJsonObj.getInt("user_deleted") == 1) ? true:false;
						
						if (!userDeleted) {
							// picture_list must be present when the user is not deleted; if it is
							// missing, the throw is caught and picIds stays null.
							JSONArray jsonArray = dataJsonObj.getJSONArray("picture_list");
							picIds = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								picIds.add(jsonArray.getString(i));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, userDeleted, picIds);
		}	
	}
	
	static class OnSnsGetMomentObserver implements HttpRequest.OnHttpResultListener {

		OnSnsGetMomentListener mListener = null;
		
		public OnSnsGetMomentObserver(OnSnsGetMomentListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			// aMoment remains null on failure, and on success it is whatever createFromJson
			// returns for the data object.
			MomentItem aMoment = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					
					aMoment = MomentItem.createFromJson(dataJsonObj);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, aMoment);
		}
	}
	
	static class OnSnsNewMomentObserver implements HttpRequest.OnHttpResultListener {

		OnSnsNewMomentListener mListener = null;
		
		public OnSnsNewMomentObserver(OnSnsNewMomentListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			int newCount = 0;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					// The count is read from the top-level "new" key, not from a "data" object.
					newCount = jsonObj.getInt("new");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, newCount);
		}
		
	}
	
	static class OnSnsNewCommentsObserver implements HttpRequest.OnHttpResultListener {

		OnSnsNewCommentsListener mListener = null;
		
		public OnSnsNewCommentsObserver(OnSnsNewCommentsListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			int newCount = 0;
			List<CommentItem> newComments = null;
			try {
				if (NetUtil.IsSuccess(result)) {
					// count is read at the top level; the list passed on is empty when count > 0
					// and null otherwise.
					newCount = jsonObj.getInt("count");
					if (newCount > 0) {
						newComments = new ArrayList<CommentItem>();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, newCount, newComments);
		}
	}

	static class OnSnsGetCommentsObserver implements HttpRequest.OnHttpResultListener {

		OnGetCommentsListener mListener = null;
		
		public OnSnsGetCommentsObserver(OnGetCommentsListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			List<CommentItem> comments = null;
			List<CommentItem> likes = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					
					// comments is created before the array is read, so a missing "comment" key
					// leaves comments as an empty list and likes as null.
					comments = new ArrayList<CommentItem>();
					JSONArray jsonArray = dataJsonObj.getJSONArray("comment");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject aObj = jsonArray.getJSONObject(i);
						
						CommentItem	aItem = CommentItem.createFromJson(aObj);
						if (aItem != null)
							comments.add(aItem);
					}
					
					// The like array is parsed the same way as comments; null items from
					// createFromJson are dropped.
					likes = new ArrayList<CommentItem>();
					jsonArray = dataJsonObj.getJSONArray("like");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject aObj = jsonArray.getJSONObject(i);
						
						CommentItem	aItem = CommentItem.createFromJson(aObj);
						if (aItem != null)
							likes.add(aItem);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, comments, likes);
		}
	}

	static class OnSnsCommentObserver implements HttpRequest.OnHttpResultListener {

		OnSnsCommentListener mListener = null;
		
		boolean	mIsComment;
		String	mToUser;
		String 	mContent;
		
		public OnSnsCommentObserver(boolean is, String user, String text, OnSnsCommentListener l) {
			mIsComment = is;
			mToUser = user;
			mContent = text;
			
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			CommentItem cmtItem = null;
			
			try {
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");		
					
					// The constructor receives the inverse of mIsComment, so a like passes true
					// and a comment passes false.
					cmtItem = new CommentItem(!mIsComment);
					cmtItem.userid = UserManager.userId();
					
					// For a like, text and replyid hold the raw arguments from snsComment, since
					// no defaults were applied.
					cmtItem.text = mContent;
					cmtItem.replyid = mToUser;
					// If commentid or timestamp is missing, the throw is caught after userid, text
					// and replyid are set, and that partial item is passed on.
					cmtItem.commentid = dataJsonObj.getString("commentid");
					cmtItem.timestamp = dataJsonObj.getLong("timestamp");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mListener != null)
				mListener.OnResult(result, cmtItem);
		}
	}
	
	static class OnSnsCommonObserver implements HttpRequest.OnHttpResultListener {

		OnSnsCommonListener mListener = null;
		
		public OnSnsCommonObserver(OnSnsCommonListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			// The response body is ignored, and only the result code is forwarded.
			if (mListener != null)
				mListener.OnResult(result);
		}
	}
}
