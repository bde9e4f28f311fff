package com.cydedex.support.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;

import java.io.File;

/**
 * Every method maps a URL to the same local file, the MD5 of the URL plus ".mp4" under
 * "/evdavel/photo/". This keeps download, lookup and delete agreeing on one name per URL.
 */
public class VideoLoader {

	public static final String TAG = "VideoLoader";
	
	/**
	 * get video by url
	 * @param url
	 * @return
	 */
	public static String getVideoFileLocalPath(String url) {
		String fname = FuncUtils.MD5(url) + ".mp4";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		return savePath + fname;
	}
	
	/**
	 * delete video by url
	 * @param url
	 */
	public static void deleteVideoFile(String url){
		String fname = FuncUtils.MD5(url) + ".mp4";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		File temp = new File(savePath + fname);
		if (temp.exists()) {
			temp.delete();
		}
	}
	
	/**
	 * 判断 SD 中是否包含指定url的视频
	 * @param context
	 * @param url
	 * @return
	 */
	public static boolean haveInGallery(Context context,String url) {
		String fname = FuncUtils.MD5(url) + ".mp4";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		File temp = new File(savePath + fname);
		if(temp.exists()){
			return true;
		}
		return false;
	}
	
	/**
	 * 下载视频文件到SD卡中
	 * @param context
	 * @param url
	 * @param listener
	 */
	public static TaskHandle saveToGallery(final Context context, String url,final LoadRequest.OnProcessDownloadListener listener){
		String fname = FuncUtils.MD5(url) + ".mp4";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		return LoadRequest.AddProcessDownloadTask(url, savePath + fname, new LoadRequest.OnProcessDownloadListener() {
			
			@Override
			public void onResult(int code, File obj) {
				if(NetUtil.IsSuccess(code) && null != obj){
					 // Asks the media scanner to index the new file so it appears in the gallery.
					 // This happens only on success with a file.
					 context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + fname)));
				}
				// The caller's listener gets every result, success or failure, so it must be
				// non-null.
				listener.onResult(code, obj);
			}
			
			@Override
			public void onProcess(long total, long process) {
				listener.onProcess(total, process);
			}
		});
	}
}
