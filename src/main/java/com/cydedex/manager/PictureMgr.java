/*
 * Fetches pictures by identifier through a three-stage fallback: a file already in the local cache
 * directory, then a download from a URL remembered from an earlier server reply, then a server
 * request that fills that URL map and retries the download stage. Cached files are named by
 * identifier plus a size suffix chosen by flag (0 small, 1 middle, 2 big, 3 original), and flag 0
 * uses its own 90x90 loader. The static URL map is shared by every call and is written only when a
 * server reply arrives. Results come back asynchronously through OnGetImageListener together with
 * the identifier. saveImage2Cache writes the original, small and big variants so that later local
 * lookups find them.
 */
package com.cydedex.manager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cydedex.data.PictureItem;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.ImageProfile;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureMgr
{
	public static final int SMALL_IMAGE_WIDTH = 90;
	public static final int SMALL_IMAGE_HEIGHT = 90;
	
	/**
	 * Maps picture_id to the item from the server reply. picUrl reads it: a missing key means the
	 * URL is still unknown.
	 */
	private static final HashMap<String, PictureItem> gUrlCache = new HashMap<String, PictureItem>();
	private static ImageLoader mLoaderSmall = null;
	private static ImageLoader mLoaderOther = null;
	
   	public interface OnGetImageListener
	{
		public void onResult(int result, String uid, Bitmap bitmap);
	}
   	
   	/**
   	 * The identifier is stored as the view's tag, so a result that arrives after the view was
   	 * given another identifier is dropped. Returns false for an empty uid or a null view.
   	 */
   	public static boolean setViewImage(final String uid, final int flag, final ImageView view){
    	boolean ret = false;
    	if(!TextUtils.isEmpty(uid) && view != null){
    		view.setTag(uid);
    		ret = getPicture(uid, flag, new PictureMgr.OnGetImageListener() {
    			
    			@Override
    			public void onResult(int result, String uid, Bitmap bitmap) {
    				// Compares against the view's current tag, not the tag captured at call time.
    				if(uid.equals(view.getTag()) && bitmap != null && NetUtil.IsSuccess(result))
    					view.setImageBitmap(bitmap);
    			}
    		});
    	}
    	return ret;
    }
   	/**
   	 * 获取图片
   	 * @param uid		图片标识
   	 * @param listener	获取结果响应
   	 * @return			是否已开始加载或请求图片，图片异步返回
   	 */
   	public static boolean getPicture(String uid, OnGetImageListener listener)
	{
		// The flag comes from the profile setting and falls back to 3 (original) when the setting
		// is absent.
		int flag = ImageProfile.readInt("default_image_load_type", 3);
		return getPicture(uid, flag, listener);
	}
	
	/**
   	 * 获取图片
   	 * @param uid		图片标识
   	 * @param flag		0:小图	1:中等图	2:大图	3:原图
   	 * @param listener	获取结果响应
   	 * @return			是否已开始加载或请求图片，图片异步返回
   	 */
	public static boolean getPicture(String uid, int flag, OnGetImageListener listener)
	{
		// The order matters: the net stage needs a URL that only a finished request can supply, so
		// the request is the last resort.
		if(loadLocalPicture(uid, flag, listener)){
			return true;
	    }
		if(loadNetPicture(uid, flag, listener)){
			return true;
		}
		return requestPicture(uid, flag, listener);
	}
	
	/**
	 * 获取一堆图片
	 * @param uids			图片标识
	 * @param flag			0:小图	1:中等图	2:大图	3:原图
	 * @param listener		获取结果响应
	 * @return				列表为空返回false；需要网络请求时返回请求结果，否则返回true
	 */
	public static boolean getPictures(List<String> uids, int flag, OnGetImageListener listener)
	{
		if(Utils.isEmpty(uids)){
			return false;
		}
		
		// Two passes: identifiers not found locally are collected, then those without a known URL
		// are batched into one server request instead of one request each. Returns true when every
		// identifier was handled locally or by download.
		List<String> downs = null;
		for(String url : uids){
			if(loadLocalPicture(url, flag, listener)){
				continue;
		    }
			if(downs == null){
				downs = new ArrayList<String>();
			}
			downs.add(url);
		}
		if(downs != null){
			List<String> reqs = null;
			for(String url : downs){
				if(loadNetPicture(url, flag, listener)){
					continue;
				}
				if(reqs == null){
					reqs = new ArrayList<String>();
				}
				reqs.add(url);
			}
			if(reqs != null){
				return requestPictures(reqs, flag, listener);
			}
		}
		return true;
	}
	
	/**
	 * 加载本地图片
	 * @param uid			图片标识
	 * @param flag			0:小图	1:中等图	2:大图	3:原图
	 * @param listener		获取结果响应
	 * @return				本地缓存存在返回true，否则返回false
	 */
	public static boolean loadLocalPicture(final String uid, int flag, OnGetImageListener listener){
		//是否在本地缓存
	    String locPath = cacheDir() + picName(uid, flag);
	    File locFile = new File(locPath);
	    // Only the file's existence is checked. The listener always gets result code 0 with
	    // whatever bitmap the loader yields.
	    if(locFile.exists()){
	    	final OnGetImageListener l = listener;
	    	getLoader(flag).loadImage(locPath, new ImageLoader.OnLoadListener() {
				
				@Override
				public void onResult(Bitmap bm) {
					if(l != null){
						l.onResult(0, uid, bm);
					}
				}
			});
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * 加载网络图片
	 * @param uid			图片标识
	 * @param flag			0:小图	1:中等图	2:大图	3:原图
	 * @param listener		获取结果响应
	 * @return				已知图片地址并开始下载返回true，否则返回false
	 */
	public static boolean loadNetPicture(final String uid, int flag, final OnGetImageListener listener){
		boolean ret = false;
		//是否在网络缓存
		String netUrl = picUrl(uid, flag);
	    // A null URL means it is not yet known, so false is returned and the caller moves on to a
	    // server request.
	    if(netUrl != null){
	    	// An empty URL is treated as settled: the listener gets code 0 and a null bitmap, and
	    	// true stops any further request.
	    	if(netUrl.length() == 0){
	    		if(listener != null){
	    			listener.onResult(0, uid, null);
	    		}
	    		ret = true;
	    	} else {
	    		String savePath = cacheDir() + picName(uid, flag);
	    		// The download target is the same cache path that loadLocalPicture checks, so a
	    		// later call for this identifier and flag can be served locally.
	    		ret = getLoader(flag).downloadFromUrl(netUrl, savePath, new ImageLoader.OnDownListener() {
					@Override
					public void onResult(int retCode, Bitmap bm) {
						if(listener != null){
							listener.onResult(retCode, uid, bm);
						}
					}
				});
	    	}
	    }
	    return ret;
	}
	
	/**
	 * 请求下载图片
	 * @param uid			图片标识
	 * @param flag			0:小图	1:中等图	2:大图	3:原图
	 * @param listener		获取结果响应
	 * @return				请求是否已加入任务队列，图片异步返回
	 */
	public static boolean requestPicture(String uid, int flag, OnGetImageListener listener){
		HttpParam reqParams = new HttpParam(NetDef.Url.GetPicture());
		reqParams.AddParams("tokenid", UserManager.tokenID());
		// The identifier is sent under an array-style key; requestPictures repeats the same key
		// once per identifier.
		reqParams.AddParams("pictureid_list[]", uid);
    	return HttpRequest.AddTask(reqParams, new OnDownPicturesObserver(uid, flag, listener));
	}
	
	/**
	 * 请求下载图片
	 * @param uids		图片标识
	 * @param flag			0:小图	1:中等图	2:大图	3:原图
	 * @param listener		获取结果响应
	 * @return				请求是否已加入任务队列，图片异步返回
	 */
	public static boolean requestPictures(List<String> uids, int flag, OnGetImageListener listener){
		HttpParam reqParams = new HttpParam(NetDef.Url.GetPicture());
		reqParams.AddParams("tokenid", UserManager.tokenID());
		for(String url : uids){
			reqParams.AddParams("pictureid_list[]", url);
		}
    	return HttpRequest.AddTask(reqParams, new OnDownPicturesObserver(uids, flag, listener));
	}
	
	/**
	 * Remembers the identifiers and flag of one request, so that a successful reply can feed every
	 * identifier back into the download stage.
	 */
	static class OnDownPicturesObserver implements HttpRequest.OnHttpResultListener{
		OnGetImageListener mListener = null;
		List<String> mIds = null;
		int mType = 0;
		public OnDownPicturesObserver(String id, int flag, OnGetImageListener listener) {
			mType = flag;
			mListener = listener;
			mIds = new ArrayList<String>();
			mIds.add(id);
		}
		
		public OnDownPicturesObserver(List<String> ids, int flag, OnGetImageListener listener) {
			mType = flag;
			mListener = listener;
			mIds = ids;
		}
		@Override
		public void onHttpResult(int retCode, JSONObject obj) {
			try {
				if(NetUtil.IsSuccess(retCode)){
					JSONArray jData = obj.getJSONArray("data");
					for(int i=0; i<jData.length(); i++){
						JSONObject jPic = jData.getJSONObject(i);
						PictureItem picture = PictureItem.createFromJson(jPic);
						if(picture != null){
							gUrlCache.put(picture.picture_id, picture);
						}
					}
					// Runs only after every item in the reply has been put into the URL map, so
					// loadNetPicture can find the URLs now.
					for(String uid : mIds){
						loadNetPicture(uid, mType, mListener);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Inside finally, so a failure code reports each identifier with a null bitmap. An
				// exception on a success code is only printed.
				if(!NetUtil.IsSuccess(retCode)){
					if(mListener != null){
						for(String uid : mIds){
							mListener.onResult(retCode, uid, null);
						}
					}
				}
			}
		}

	}

    
    /**
     * 获取图片加载类
     * @param flag	0：小图加载类	其他：其他图片加载类
     * @return		图片加载类
     */
    public static ImageLoader getLoader(int flag){
    	ImageLoader loader = null;

		// Each loader is created on first use and then reused: flag 0 gets the 90x90 loader, and
		// every other flag, including 1, 2 and 3, shares the other one.
		if(flag == 0){
			if(mLoaderSmall == null){
				mLoaderSmall = new ImageLoader(SMALL_IMAGE_WIDTH, SMALL_IMAGE_HEIGHT);
			}
			loader = mLoaderSmall;
		} else {
			if(mLoaderOther == null){
				mLoaderOther = new ImageLoader();
			}			
			loader = mLoaderOther;
		}
		return loader;
    }
    private static String cacheDir(){
    	return FileUtils.getPath("/evdavel/image/");
    }
    
    /**
     * The default is "_small", so any flag outside 0–3 maps to the small file name. For example,
     * uid "a" with flag 2 gives "a_big".
     */
    private static String picName(String uid, int flag){
		String add = "_small";
		if(flag == 0){
			add = "_small";
		}
		else if(flag == 2){
			add = "_big";
		}
		else if(flag == 3){
			add = "_orig";
		}
		else if(flag == 1){
			add = "_middle";
		}
		return uid + add;
    }
    
    /**
     * Only flags 0, 2 and 3 pick a specific URL. Flag 1 and any other value fall back to
     * small_url, even though picName gives flag 1 a "_middle" file name.
     */
    private static String picUrl(String uid, int flag){
    	String url = null;
    	if(gUrlCache.containsKey(uid)){
    		PictureItem item = gUrlCache.get(uid);
    		url = item.small_url;
    		if(flag == 0){
        		url = item.small_url;
        	} else if(flag == 2){
        		url = item.big_url;
        	} else if(flag == 3){
        		url = item.url;
        	}
    	}
    	
    	return url;
    }
    

   
    /**
	 * 保存图片到缓存
	 * @param uid		图片标识
	 * @param srcPath	保存的图片文件
	 * @return			是否开始保存
	 */
	public static boolean saveImage2Cache(final String uid, String srcPath){
		// Returns false when uid is empty or the source file is missing. Otherwise it decodes
		// asynchronously and returns true at once.
		final File file = new File(srcPath);
		if(TextUtils.isEmpty(uid) || !file.exists()){
			return false;
		}
		ImageLoader loader = getLoader(3);
		loader.loadImage(srcPath, new ImageLoader.OnLoadListener() {
			@Override
			public void onResult(Bitmap bm) {
				// A source file that already sits in the cache directory is renamed to the
				// original-size name. The Bitmap overload then sees that file and does not write
				// the original again.
				if(cacheDir().equals(FileUtils.getFolderPath(srcPath))){
					file.renameTo(new File(cacheDir(), picName(uid, 3)));
				}
				saveImage2Cache(uid, bm);
				// Evicts the source path from the loader's memory, since the picture is now cached
				// under its identifier.
				getLoader(3).removeFromCache(srcPath);
			}
		});
		return true;
	}
	
	/**
	 * 保存图片缓存
	 * @param uid		图片标识
	 * @param bmp		保存的图片位图
	 * @return			是否保存成功
	 */
	public static boolean saveImage2Cache(String uid, Bitmap bmp){
		boolean ret = false;
		if(!TextUtils.isEmpty(uid) && bmp != null){
			String cachePath = cacheDir() + picName(uid, 3);
			File cacheFile = new File(cachePath);
			// Each variant is written only if its file is absent, so existing cache files are
			// never overwritten.
			if(!cacheFile.exists()){
				Utils.savePic(cachePath, bmp, Bitmap.CompressFormat.JPEG);
			}
			
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// The width-to-height ratio keeps the proportions when one side is capped below.
			float rate = w / ((float)h);
			
			/**
			 * 小图缓存
			 */
			cachePath = cacheDir() + picName(uid, 0);
			cacheFile = new File(cachePath);
			if(!cacheFile.exists()){
				int nSmallWidth = w;
		    	int nSmallHeight = h;
		    	// Wider images are capped at 320 wide, all others at 180 high. For example,
		    	// 1280x720 gives rate 1.78 and 320x180; 600x900 gives 120x180; 500x500 gives
		    	// 180x180; 300x200 keeps its size.
		    	if(h < w){
		    		if(320 < w){
		    			nSmallWidth = 320;
		    			nSmallHeight = (int)(nSmallWidth / rate);
		    		}
		    	} else {
		    		if(180 < h){
		    			nSmallHeight = 180;
		    			nSmallWidth = (int)(nSmallHeight * rate);
		    		}
		    	}
				Utils.savePic(cachePath, Utils.zoomPic(bmp, nSmallWidth, nSmallHeight), Bitmap.CompressFormat.JPEG);
			}
			
			/**
			 * 大图缓存
			 */
			cachePath = cacheDir() + picName(uid, 2);
			cacheFile = new File(cachePath);
			if(!cacheFile.exists()){
				int nBigWidth = w;
		    	int nBigHeight = h;
		    	// The same rule with limits 640 and 360, so 1280x720 becomes 640x360.
		    	if(h < w){
		    		if(640 < w){
		    			nBigWidth = 640;
		    			nBigHeight = (int)(nBigWidth / rate);
		    		}
		    	} else {
		    		if(360 < h){
		    			nBigHeight = 360;
		    			nBigWidth = (int)(nBigHeight * rate);
		    		}
		    	}
				Utils.savePic(cachePath, Utils.zoomPic(bmp, nBigWidth, nBigHeight), Bitmap.CompressFormat.JPEG);
			}
			// Set to true once the inputs are valid; it does not depend on what savePic reports.
			ret = true;
		}
		
		return ret;
	}
}
