/*
 * Loads bitmaps from local files on a shared worker queue or downloads them from URLs into a file
 * cache, then keeps decoded results in a soft-reference LRU map. That map is static and shared by
 * every instance; each instance's size limits go into the cache key and are passed to
 * Utils.decodeFile. Downloads are tracked as task handles in mPendingTasks so cancelPendingTasks
 * can stop them, and each finished download removes its own handle. Static helpers copy or
 * re-encode an image into an MD5-named file in a photo directory and ask the media scanner to
 * index it.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cydedex.CydedexApp;
import com.cydedex.net.AsyncRequest;
import com.cydedex.net.AsyncTask;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.support.helper.ImageProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap Loader and Cache
 */
public class ImageLoader
{
	public static final String TAG = "ImageLoader";
	/**
	 * Interface definition for a callback to be invoked when image load finishes
	 */
	public interface OnLoadListener
	{
		/**
		 * Called when the image load complete
		 * 
		 * @param bm Bitmap Loaded, or null
		 */
		void onResult(Bitmap bm);
	}

	/**
	 * Interface definition for a callback to be invoked when image save finishes
	 */
	public interface OnSaveListener
	{
		/**
		 * Called when the image save complete
		 * 
		 * @param result true if succeed
		 */
		void onResult(boolean result);
	}
	
	/**
	 * Interface definition for a callback to be invoked when image download finishes
	 */
	public interface OnDownListener
	{
		/**
		 * Called when the image down complete
		 * 
		 * @param result response code
		 * @param bitmap Bitmap downloaded, or null
		 */
		void onResult(int result, Bitmap bitmap);
	}
	
	/**
	 *  Callback invoked when a download task finishes
	 */
	class DownloadCallback implements LoadRequest.OnDownloadListener
	{
		private TaskHandle mTask = null;

		final String mSavePath;
		final OnDownListener mListener;

		public DownloadCallback(String savePath, OnDownListener l)
		{
			mSavePath = savePath;
			mListener = l;
		}

		public void setTaskHandle(TaskHandle task)
		{
			mTask = task;
		}
		
		/**
		 * The decoded bitmap is cached under mSavePath, the local file path, so a later
		 * loadFromUrl that finds the file and calls loadImage(cachePath) hits the same key. The
		 * listener, if any, is called with null when the download failed, no file came back or
		 * decoding threw.
		 */
		@Override
		public void onResult(int result, File file)
		{
			if(mTask != null && mPendingTasks.contains(mTask))
			{
				mPendingTasks.remove(mTask);
			}
			
			Bitmap bitmap = null;
			if(NetUtil.IsSuccess(result) && file != null)
			{
				try
				{
					String path = file.getAbsolutePath();
					bitmap = Utils.decodeFile(path, mMaxWidth, mMaxHeight);
					addToCache(mSavePath, bitmap);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(mListener != null) mListener.onResult(result, bitmap);
		}
	}

	protected static final int MAX_CAPACITY = 12;

	/**
	 * Created once and returned to every instance as mSoftCache, so clearCache on any loader
	 * empties it for all of them.
	 */
	private static HashMap<String, SoftReference<Bitmap>> gDefSoftCache = null;
	
	private HashMap<String, SoftReference<Bitmap>> mSoftCache = null;
	
	/**
	 * 正在加载的多个请求
	 */
	final HashSet<TaskHandle> mPendingTasks = new HashSet<TaskHandle>();
	
	private int mMaxWidth;
	private int mMaxHeight;
	
	/**
	 * Limits apply only when both are positive; otherwise both stay 0 and cacheKey uses the bare
	 * path.
	 */
	public ImageLoader(int maxw, int maxh)
	{
		mSoftCache = softReferenceCache();
		if(maxw > 0 && maxh > 0)
		{
			mMaxWidth = maxw;
			mMaxHeight = maxh;
		}
	}
	
	public ImageLoader()
	{
		this(-1, -1);
	}

	public void cancelPendingTasks()
	{
		for(TaskHandle task : mPendingTasks)
		{
			task.cancel();
		}
		mPendingTasks.clear();
	}

	public boolean loadImage(String path, OnLoadListener l)
	{
		return loadImage(path, false, l);
	}
	
	/**
	 * A cache hit calls the listener at once on the calling thread; a miss queues a LoadImageTask
	 * at the front of the worker queue with the path as cookie, and the listener runs later from
	 * onCallback. Avoiding the cache skips only the lookup, since the new bitmap still replaces
	 * the entry. Returns false only for an empty path with a listener, after calling it with null.
	 */
	public boolean loadImage(String path, boolean isNeedAvoidCache , final OnLoadListener l)
	{
		boolean result = false;
		Bitmap bitmap = null;
		if(!isNeedAvoidCache){
			bitmap = getFromCache(path);
		}
		if(bitmap == null)
		{
			if(!TextUtils.isEmpty(path)){
				AsyncRequest.getWorkThread().addFirst(0, path, new LoadImageTask(l));
			}else if(l != null){
				l.onResult(bitmap);
				return result;
			}
		}
		else if(l != null)
		{
			l.onResult(bitmap);
		}
		return true;
	}
	
	public void setViewImage(final String path, final ImageView view)
	{
		setViewImage(path, false, view);
	}
	public void setViewImage(final String path, boolean isNeedAvoidCache,final ImageView view)
	{
		if(TextUtils.isEmpty(path))	return;
		if(view == null) return;
		
		// The tag holds the latest path asked of this view, so a view reused for another path
		// before this load ends keeps the newer image; a null bitmap leaves the view unchanged.
		view.setTag(path);
		loadImage(path, isNeedAvoidCache, new OnLoadListener() {
			@Override
			public void onResult(Bitmap bm)
			{
				if(path.equals(view.getTag()) && bm != null)
				{
					view.setImageBitmap(bm);
				}
			}
		});
	}

	/**
	 * 加载网络图片
	 *
	 * @param url
	 * @param view
	 */
	public void setViewNetImage(final String url, final ImageView view){
		if(TextUtils.isEmpty(url))	return;
		if(view == null) return;

		view.setTag(url);
		loadFromUrl(url, new OnLoadListener() {
			@Override
			public void onResult(Bitmap bm)
			{
				if(url.equals(view.getTag()) && bm != null)
				{
					view.setImageBitmap(bm);
				}
			}
		});
	}

	public boolean loadFromCache(String key, OnLoadListener l)
	{
		if(TextUtils.isEmpty(key)) return false;

		return false;
	}
	
	public boolean loadFromUrl(String url, final OnLoadListener l)
	{
		boolean result = false;
		if(TextUtils.isEmpty(url)) return result;

		// Once the file for this URL exists it is loaded like any local file; otherwise it is
		// downloaded there first, and the response code is dropped before the listener.
		String cachePath = FileUtils.getImageCache(url);
		File file = new File(cachePath);
		if(file.exists())
		{
			result = loadImage(cachePath, l);
		}
		else
		{
			result = downloadFromUrl(url, cachePath, new OnDownListener()
			{
				@Override
				public void onResult(int result, Bitmap bm)
				{
					if(l != null) l.onResult(bm);
				}
			});
		}

		return result;
	}
	
	public boolean downloadFromUrl(String url, String savePath, final OnDownListener l)
	{
		// Off WiFi with the "load_image_not_wifi" preference (default true) set to false, the
		// listener gets -1 and null synchronously and false is returned, so l must not be null
		// then. Otherwise true means a download task was queued and tracked.
		boolean result = false;
		//判断网络是否WIFI
		boolean isWifi = Utils.isWiFi(CydedexApp.getAppContext());
		//不是wifi则判断是否加载图片
		if(!isWifi){
			boolean isAllowLoadImage = ImageProfile.readBool("load_image_not_wifi", true);
			//则不允许加载图片
			if(!isAllowLoadImage){
				l.onResult(-1,null);
				return result;
			}
		}

		DownloadCallback callBack = new DownloadCallback(savePath,l);
		TaskHandle task = LoadRequest.AddDownloadTask(url, savePath, callBack);
		if(task != null)
		{
			mPendingTasks.add(task);
			callBack.setTaskHandle(task);
		}
		result = (task == null) ? false : true;

		return result;
	}

	class LoadImageTask implements AsyncTask
	{
		String mPath = null;
		OnLoadListener mListener;
		public LoadImageTask(OnLoadListener l)
		{
			mListener = l;
		}
		
		@Override
		public Object onRun(int token, Object cookie)
		{
			// The cookie is the path given to addFirst; storing it lets onCallback cache under the
			// key getFromCache looks up.
			mPath = (String)cookie;
			return loadFromSDCard(mPath);
		}

		@Override
		public void onCallback(Object result)
		{
			Bitmap bmResult = (Bitmap)result;
			addToCache(mPath, bmResult);
			if(mListener != null) mListener.onResult(bmResult);
		}
		
		private Bitmap loadFromSDCard(String url)
		{
			String abPath = url;
			File file = new File(abPath);
			if(!file.exists()) return null;
			
			return Utils.decodeFile(abPath, mMaxWidth, mMaxHeight);
		}
	}
	
	@Override
	protected void finalize()
		throws Throwable
	{
		cancelPendingTasks();
		super.finalize();
	}

	public void addToCache(String url, Bitmap value)
	{
		if(value == null) return;
		if(TextUtils.isEmpty(url)) return;

		// If ScreenUtil reports a 1080 by 1920 screen, the limit is 2073600 / 12 * 2 = 345600
		// pixels, so a 500x600 bitmap (300000) is cached and a 600x600 one (360000) is not.
		if((value.getHeight() * value.getWidth()) >= maxCacheBitmap()){
			return;
		}
		String key = cacheKey(url);
		if(mSoftCache.containsKey(key)) mSoftCache.remove(key);
		mSoftCache.put(key, new SoftReference<Bitmap>(value));
	}
	
	public Bitmap getFromCache(String url)
	{
		Bitmap result = null;
		String key = cacheKey(url);
		// A hit is re-inserted with a fresh SoftReference as the most recently used entry; a
		// cleared or recycled bitmap drops the entry and counts as a miss.
		SoftReference<Bitmap> ref = mSoftCache.get(key);
		if(ref != null)
		{
			mSoftCache.remove(key);
			result = ref.get();
			if (result != null && !result.isRecycled())
				mSoftCache.put(key, new SoftReference<Bitmap>(result));
			else
				result = null;
		}

		return result;
	}

	public void removeFromCache(String url)
	{
		String key = cacheKey(url);
		if(!TextUtils.isEmpty(key) && mSoftCache.containsKey(key))
		{
			mSoftCache.remove(key);
		}
	}

	public void clearCache()
	{
		if(mSoftCache != null)
		{
			mSoftCache.clear();
		}
		if(gDefSoftCache != null)
		{
			gDefSoftCache.clear();
		}
	}
	
	private String cacheKey(String url)
	{
		// With limits 200 and 300, a.jpg becomes a.jpg[200*300], so one file decoded at different
		// limits gets separate entries.
		return (mMaxWidth > 0 && mMaxHeight > 0) ? (url + "[" + mMaxWidth + "*" + mMaxHeight + "]") : url;
	}
	
	private static HashMap<String, SoftReference<Bitmap>> softReferenceCache()
	{
		if(gDefSoftCache == null)
		{
			// Access order makes get and put move a key to the end, and removeEldestEntry evicts
			// the least recently used entry once a put pushes the size past 12.
			gDefSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(6, 0.75f, true)
			{
				private static final long serialVersionUID = 1L;
				
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest)
				{
					return size() > MAX_CAPACITY;
				}
			};	
		}

		return gDefSoftCache;
	}
	
	private static int maxCacheBitmap()
	{
		int maxMemory = (ScreenUtil.getScreenWidth(null) * ScreenUtil.getScreenHeight(null));
		return maxMemory / MAX_CAPACITY * 2;
	}

	/**
	 * 保存到相册
	 *
	 * @param path
	 * @return
	 */
	public static boolean saveToGallery(Context context, String path){
		//判断缓存是否存在
		ImageLoader mImageLoader = new ImageLoader();
		// A cached bitmap is re-encoded through Utils.savePic; otherwise the file's bytes are
		// copied unchanged. Both write MD5(path).jpg under /evdavel/photo/, the name haveInGallery
		// checks.
		Bitmap bitmap = mImageLoader.getFromCache(path);
		// This new loader has no limits, so it finds only entries cached under the bare path by
		// loaders without limits.
		if(bitmap != null){
			return saveToGallery(context, bitmap, path);
		}else{
			File file = new File(path);
			if(!file.exists()){
				return false;
			}
			String fileName = FuncUtils.MD5(path) + ".jpg";
			String savePath = FileUtils.getPath("/evdavel/photo/");
			FileInputStream fis = null;
			FileOutputStream fos = null;
			boolean copied = false;
			try {
				fis = new FileInputStream(path);
				fos = new FileOutputStream(savePath + fileName);

				byte[] buf = new byte[2048];
				int iReadLen = 0;

				while ((iReadLen = fis.read(buf)) >= 0) {
					fos.write(buf, 0, iReadLen);
				}
				copied = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (fos != null) {
						fos.close();
					}
					// True is returned from inside finally, only after both streams closed and the
					// copy finished; an exception while closing or broadcasting is swallowed and
					// the method returns false.
					if (fos != null && copied) {
						//更新图库
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + fileName)));
						return true;
					}
				} catch (Exception e) {
				}
			}
		}

		return false;
	}

	//查找相册中是否有图片
	public static boolean haveInGallery(Context context, String fileName) {
		// Rebuilds the name saveToGallery writes, so fileName must be the same path string passed
		// there.
		String fName = FuncUtils.MD5(fileName) + ".jpg";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		File file = new File(savePath + fName);
		if(file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 保存到相册
	 *
	 * @param bitmap
	 * @param path
	 * @return
	 */
	public static boolean saveToGallery(Context context, Bitmap bitmap, String path){
		String fileName = FuncUtils.MD5(path) + ".jpg";
		String savePath = FileUtils.getPath("/evdavel/photo/");
		if(Utils.savePic(savePath + fileName, bitmap,null)){
			//更新图库
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + fileName)));
			return true;
		}else{
			return false;
		}
	}

	public static boolean isFileExist(String abPath){
		File file = new File(abPath);
		return file.exists();
	}
}
