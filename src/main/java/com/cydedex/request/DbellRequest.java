/*
 * Builds the doorbell requests: listing, registering, deleting and choosing voice messages,
 * switching the chime, and moving voice message files up and down. Each HTTP call puts the session
 * token from UserManager and its own fields into an HttpParam. It queues that with
 * HttpRequest.AddTask, returns AddTask's boolean, and wraps the caller's listener in a HttpResult
 * callback. Adding a voice message takes two requests: addVoiceMessage uploads the file, and on
 * success it calls addMediaFile with the returned id. Downloads go through a per-id path from
 * FileUtils.getMediaCache, which getCacheMessage also checks without downloading.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.data.DeviceItem;
import com.cydedex.data.VoiceMessage;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.net.UploadParam;
import com.cydedex.support.util.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class DbellRequest extends DeviceRequest{

	/**
	 * Download callback; filePath is the local file's absolute path, or null when no file came
	 * back.
	 */
	public interface OnDownMessageListener{
		public void onResult(int rspCode, String filePath);
	}

	/**
	 * 获取留言
	 * @param physicalId
	 * @param listener
	 * @return
	 */
	public static boolean getVoiceList(String physicalId, HttpResult.OnCommonListListener<VoiceMessage> listener)
	{
		HttpParam reqParams = new HttpParam(NetDef.Url.GetMediaFile);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("physical_id",physicalId);
		reqParams.AddParams("dev_type",3);
		reqParams.AddParams("media_type",0);
		// Items in the reply are parsed into VoiceMessage objects by OnCommonListCallback before
		// they reach listener.
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonListCallback<VoiceMessage>(VoiceMessage.class,listener));
	}

	/**
	 * 设置语音留言
	 * @param physicalId
	 * @param undoVoiceMessage
	 * @param listener
	 * @return
     */
	public static boolean useVoiceMessage(String physicalId, int undoVoiceMessage, HttpResult.OnCommonListener listener)
	{
		HttpParam reqParams = new HttpParam(NetDef.Url.SetVoiceMessage);
		reqParams.AddParams("tokenid",UserManager.tokenID());
		reqParams.AddParams("physical_id",physicalId);
		// The int is sent unchanged under use_voice_message; no range check is made here.
		reqParams.AddParams("use_voice_message",undoVoiceMessage);
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonCallback(listener));
	}
	
	/**
	 * 设置留言
	 * @param device
	 * @param mediaId
	 * @param listener
	 * @return
	 */
	public static boolean setVoiceMessage(DeviceItem device,String mediaId, HttpResult.OnCommonListener listener)
	{
		HttpParam reqParams = new HttpParam(NetDef.Url.SetMediaFile);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		// device has no null check here, so a null device throws NullPointerException before
		// anything is queued, unlike delVoiceMessages.
		reqParams.AddParams("physical_id",device.physical_id);
		reqParams.AddParams("dev_type", device.type());
		reqParams.AddParams("list", mediaId);
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonCallback(listener));
	}
	
	/**
	 * 留言删除
	 * @param device
	 * @param ids
	 * @param listener
	 * @return
	 */
	public static boolean delVoiceMessages(DeviceItem device,String ids, HttpResult.OnCommonListener listener)
	{
		// The guard returns false without queuing and without calling listener, so false means no
		// callback will come.
		if(device == null || TextUtils.isEmpty(ids)) return false;
		HttpParam reqParams = new HttpParam(NetDef.Url.DelMediaFile);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("physical_id", device.physical_id);
		reqParams.AddParams("dev_type", device.type());
		reqParams.AddParams("ids", ids);
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonCallback(listener));
	}
	
	/**
	 * 添加留言
	 * @param device
	 * @param mid
	 * @param name
	 * @param listener
	 * @return
	 */
	public static boolean addMediaFile(DeviceItem device,String mid,String name,
			HttpResult.OnSerializeItemListener<VoiceMessage> listener)
	{
		// Second step of adding a message: registers a file that is already uploaded, by its mid
		// and name; the reply is parsed into one VoiceMessage.
		HttpParam reqParams = new HttpParam(NetDef.Url.AddMediaFile);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("physical_id", device.physical_id);
		reqParams.AddParams("dev_type",device.type());
		reqParams.AddParams("media_type", 0);
		reqParams.AddParams("mid", mid);
		reqParams.AddParams("name", name);
		return HttpRequest.AddTask(reqParams,new HttpResult.OnSerializeItemCallback<VoiceMessage>(VoiceMessage.class,listener));
	}
	
	/**
	 * 添加留言
	 * @param device
	 * @param name
	 * @param path
	 * @param listener
	 * @return
	 */
	public static TaskHandle addVoiceMessage(final DeviceItem device,final String name,String path, 
			final HttpResult.OnSerializeItemListener<VoiceMessage> listener)
	{
		// Missing input returns null instead of a handle, and listener never fires.
		if(device == null || TextUtils.isEmpty(name) 
				|| TextUtils.isEmpty(path)) return null;
		UploadParam params = new UploadParam(NetDef.Url.UploadMediaFile());
		params.AddParams("tokenid", UserManager.tokenID());
		params.setUploadFile("media",path, 0);
		return LoadRequest.AddUploadTask(params, new LoadRequest.OnUploadListener(){

			@Override
			public void onResult(int result, JSONObject jsonObj)
			{
				try
				{
					// On success nothing is delivered yet: the server id "mid" is read and
					// addMediaFile sends the registration, whose callback reaches listener.
					// listener therefore fires once, either from addMediaFile or from the failure
					// branch here.
					if(NetUtil.IsSuccess(result))
					{
						String mid = jsonObj.getString("mid");
						addMediaFile(device,mid,name,listener);
					}
					else if(listener != null)
					{
						listener.onResult(result, null);
					}
				}
				catch (Exception e){e.printStackTrace();
					if(listener != null){
						listener.onResult(result, null);
					}
				}
			}
		});
	}

	public static TaskHandle downVoiceMessage(String mid,OnDownMessageListener listener)
	{
		// An empty id returns null without calling listener.
		if(TextUtils.isEmpty(mid)) return null;
		String cachePath = FileUtils.getMediaCache(mid);
		File cacheFile = new File(cachePath);
		// Cache hit: listener is called synchronously inside this call with code 0 and the cached
		// path, and FINISHED_HANDLE is returned instead of a real task.
		if(cacheFile.exists())
		{
			if(listener != null){
				listener.onResult(0, cachePath);
			}
			return TaskHandle.FINISHED_HANDLE;
		}
		// Cache miss: the cache path is passed as the download's target filename.
		return downVoiceMessage(mid, cachePath, listener);
	}

	/**
	 * 下载语音留言
	 * @param mid
	 * @param filename
	 * @param listener
	 * @return
	 */
	public static TaskHandle downVoiceMessage(String mid,String filename,
			final OnDownMessageListener listener)
	{
		// Adapts the download callback: the File becomes its absolute path, a null file gives a
		// null path, and rspCode passes through unchanged.
		TaskHandle taskHandle = LoadRequest.AddDownloadTask(mid, filename, new LoadRequest.OnDownloadListener(){
			public void onResult(int rspCode, File file)
			{
				if(listener != null)
				{
					listener.onResult(rspCode, file == null ? null : file.getAbsolutePath());
				}
			}
			
		});
		return taskHandle;
	}

	public static String getCacheMessage(String mid)
	{
		// Returns the cached path only when that file already exists; an empty mid or an absent
		// file gives null. No download is started.
		if(!TextUtils.isEmpty(mid))
		{
			String cachePath = FileUtils.getMediaCache(mid);
			File cacheFile = new File(cachePath);
			if(cacheFile.exists())
			{
				return cachePath;
			}
		}
		return null;
	}
	
	/**
	 * 开关门铃
	 * @param sn
	 * @param chime
	 * @param listener
	 * @return
	 */
	public static boolean setChime(String sn,int chime, HttpResult.OnCommonListener listener)
	{
		HttpParam reqParams = new HttpParam(NetDef.Url.SetChime);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		// sn is sent as physical_id.
		reqParams.AddParams("physical_id", sn);
		reqParams.AddParams("chime", chime);
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonCallback(listener));
	}
	
	/**
	 * 开关智能门铃
	 * @param sn
	 * @param chime_schedule
	 * @param listener
	 * @return
	 */
	public static boolean setChimeSchedule(String sn,int chime_schedule,HttpResult.OnCommonListener listener)
	{
		HttpParam reqParams = new HttpParam(NetDef.Url.ChimeScheduleSwitch);
		reqParams.AddParams("tokenid", UserManager.tokenID());
		reqParams.AddParams("physical_id",sn);
		reqParams.AddParams("chime_schedule", chime_schedule);
		return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonCallback(listener));
	}

}
