/*
 * Room list, create, update and delete calls. Each needs a logged-in user and sends the token id.
 * Create and update each have a plain form and an upload form that also sends a background file,
 * and both forms build the same parameters. The list call parses rooms through its own observer.
 * The other calls hand the raw reply JSON to OnRoomCommonListener without parsing it. Unlike the
 * chat requests, this class does not use HttpResult's callbacks.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.data.RoomItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.UploadParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomRequest {
	
	public interface OnGetListListener {
		/**
		 * cnt is the size of the parsed list, or 0 when it is null; it is not a count read from
		 * the reply.
		 */
		public void onResult(int retCode, List<RoomItem> list, int cnt);
	}
	
	/**
	 * 获取房间列表接口
	 * 
	 * <pre>
	 * 
	 * 请求参数：
	 * tokenid       用户登录id
	 * room_id       可选，用来获取房间下的摄像机列表
	 * 
	 * </pre>
	 * @param roomId 房间id
	 */
	public static boolean getRoomList(int roomId, OnGetListListener l) {
		boolean ret = false;
		if(UserManager.IsLoginSuccess()) {
			
			HttpParam reqParams = new HttpParam(NetDef.Url.ROOM_GET_LIST);
			reqParams.AddParams("tokenid", UserManager.tokenID());
			
			// A roomId of zero or less leaves room_id out of the request entirely.
			if(roomId > 0) {
				reqParams.AddParams("room_id", roomId);
			}
			
			ret = HttpRequest.AddTask(reqParams, new OnGetListObserver(l));
		}
		return ret;
	}

	static class OnGetListObserver implements HttpRequest.OnHttpResultListener {
		
		OnGetListListener  mListener = null;
		public OnGetListObserver(OnGetListListener l) {
			mListener = l;
		}
		
		@Override
		public void onHttpResult(int errCode, JSONObject jsonObj) {
			
			List<RoomItem> list = null;
			
			try {
				
				if(NetUtil.IsSuccess(errCode)) {
					
					// The list is created before "data" is read, so a success without "data" gives
					// an empty list with cnt 0, while a failed request gives null with cnt 0. A
					// malformed element stops the loop and keeps the rooms read before it.
					list      = new ArrayList<RoomItem>();
					JSONArray array = jsonObj.getJSONArray("data");
					for(int i=0; i<array.length(); i++) {
						JSONObject roomObj = array.getJSONObject(i);
						RoomItem item = RoomItem.createFromJson(roomObj);
						if(item != null)
						list.add(item);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				if(mListener != null) mListener.onResult(errCode, list, (list==null) ? 0 : list.size());
			}
		}
	}
	
	
	public interface OnRoomCommonListener {
		public void onResult(int retCode, JSONObject object);
	}
	
	/**
	 * 创建房间接口
	 */
	public static boolean roomCreateWithoutPic(RoomItem roomItem, final OnRoomCommonListener l) {
		boolean ret = false;
		if(!UserManager.IsLoginSuccess()) 
			return ret;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.ROOM_CREATE);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		// roomItem and its roomType must be non-null, since they are dereferenced here without a
		// check.
		reqParams.AddParams("type", roomItem.roomType.type);
		
		// An empty nickname falls back to the room type's name, so create always sends a name.
		if(!TextUtils.isEmpty(roomItem.nickName)) {
			reqParams.AddParams("name", roomItem.nickName);
		} else {
			reqParams.AddParams("name", roomItem.roomType.typeName);
		}
		// physical_ids is sent only for a non-empty list, as the ids joined by
		// RoomItem.getIDsWithHorLine.
		if(roomItem.deviceIdList != null && roomItem.deviceIdList.size()>0) {
			
			reqParams.AddParams("physical_ids",RoomItem.getIDsWithHorLine(roomItem.deviceIdList));
		}
		
		ret = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int errCode, JSONObject jsonObj) {
				
				if(l != null) l.onResult(errCode, jsonObj);
			}
		});
		
		return ret;
	}
	
	public static boolean roomCreateWithPic(RoomItem roomItem, final OnRoomCommonListener l) {
		boolean ret = false;
		if(!UserManager.IsLoginSuccess()) 
			return ret;
		
		UploadParam reqParams = new UploadParam(NetDef.Url.ROOM_CREATE);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("type", roomItem.roomType.type);
		if(!TextUtils.isEmpty(roomItem.nickName)) {
			reqParams.AddParams("name", roomItem.nickName);
		} else {
			reqParams.AddParams("name", roomItem.roomType.typeName);
		}
		if(roomItem.deviceIdList != null && roomItem.deviceIdList.size()>0) {
			reqParams.AddParams("physical_ids",RoomItem.getIDsWithHorLine(roomItem.deviceIdList));
		}
		// backgroundPath is passed as is, with no empty check of the kind sendImage makes.
		reqParams.setUploadFile("background", roomItem.backgroundPath, 3);
		LoadRequest.AddUploadTask(reqParams, new LoadRequest.OnUploadListener() {
			
			@Override
			public void onResult(int errCode, JSONObject jsonObj) {
				
				if(l != null) l.onResult(errCode, jsonObj);
			}
		});
		// The result of AddUploadTask is not kept, so true means only that the user was logged in.
		ret = true;
		return ret;
	}
	
	/**
	 * 删除房间
	 */
	public static boolean deleteRoom(int roomId, final OnRoomCommonListener l) {
		boolean ret = false;
		if(!UserManager.IsLoginSuccess()) 
			return ret;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.ROOM_REMOVE);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("room_id", roomId);
		
		ret = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int errCode, JSONObject jsonObj) {
				if(l != null) l.onResult(errCode, jsonObj);
			}
		});
		
		return ret;
	}
	
	/**
	 * 更新房间接口
	 * 
	 * <pre>
	 * room_id     房间id
	 * del_devices 需要删除的摄像机id
	 * add_devices 需要添加的摄像机id
	 * </pre>
	 */
	public static boolean updateWithoutPic(RoomItem roomItem, final OnRoomCommonListener l) {
		boolean ret = false;
		if(!UserManager.IsLoginSuccess()) 
			return ret;
		
		HttpParam reqParams = new HttpParam(NetDef.Url.ROOM_UPDATE);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		// roomId is sent as is, unlike getRoomList, which drops values of zero or less.
		reqParams.AddParams("room_id", roomItem.roomId);
		reqParams.AddParams("type", roomItem.roomType.type);
		
		// Unlike create, an empty nickname sends no name at all, not the type name.
		if(!TextUtils.isEmpty(roomItem.nickName)) {
			reqParams.AddParams("name", roomItem.nickName);
		} 
		
		// Device changes are sent only for non-empty lists, so an update with neither list sends
		// just the id, type and any name.
		if(roomItem.needAddIdList != null && roomItem.needAddIdList.size()>0) {
			
			reqParams.AddParams("add_devices",RoomItem.getIDsWithHorLine(roomItem.needAddIdList));
		}
		
		if(roomItem.needDelIdList != null && roomItem.needDelIdList.size()>0) {
			
			reqParams.AddParams("del_devices",RoomItem.getIDsWithHorLine(roomItem.needDelIdList));
		}

		ret = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int errCode, JSONObject jsonObj) {
				
				if(l != null) l.onResult(errCode, jsonObj);
			}
		});		
		return ret;
	}
	
	public static boolean updateWithPic(RoomItem roomItem, final OnRoomCommonListener l) {
		boolean ret = false;
		if(!UserManager.IsLoginSuccess()) 
			return ret;
		
		UploadParam reqParams = new UploadParam(NetDef.Url.ROOM_UPDATE);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("room_id", roomItem.roomId);
		reqParams.AddParams("type", roomItem.roomType.type);
		
		if(!TextUtils.isEmpty(roomItem.nickName)) {
			reqParams.AddParams("name", roomItem.nickName);
		} 
		
		if(roomItem.needAddIdList != null && roomItem.needAddIdList.size()>0) {
			
			reqParams.AddParams("add_devices",RoomItem.getIDsWithHorLine(roomItem.needAddIdList));
		}
		
		if(roomItem.needDelIdList != null && roomItem.needDelIdList.size()>0) {
			
			reqParams.AddParams("del_devices",RoomItem.getIDsWithHorLine(roomItem.needDelIdList));
		}
		
		// The same background upload as roomCreateWithPic, again with no path check.
		reqParams.setUploadFile("background", roomItem.backgroundPath, 3);
		LoadRequest.AddUploadTask(reqParams, new LoadRequest.OnUploadListener() {
			
			@Override
			public void onResult(int errCode, JSONObject jsonObj) {
				
				if(l != null) l.onResult(errCode, jsonObj);
			}
		});
		// As in roomCreateWithPic, true reflects only the login check, not whether the upload was
		// queued.
		ret = true;
		return ret;
	}
}
