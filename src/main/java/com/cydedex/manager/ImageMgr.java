/*
 * Shows device camera snapshots in ImageViews for the logged-in user, keeping one instance per
 * user id and a per-user ImageTable of image URLs. setImage resolves groups and doorbells to a
 * concrete device, picks a URL for the requested size, then loads it from the file cache or
 * downloads it. The view's tag holds the image key, so callbacks that arrive after a view has been
 * reused are dropped. ImageProfile maps each key to the last file path that downloaded, which
 * serves as a fallback while a new download runs or when no URL is known. refreshImages fetches
 * the image list from the server and merges it into the table.
 */
package com.cydedex.manager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.cydedex.CydedexApp;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ImageItem;
import com.cydedex.database.ImageTable;
import com.cydedex.database.UserDatabase;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.ImageProfile;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 摄像头图片管理</br>
 * 1、缓存管理</br>
 * 
 */
public class ImageMgr {
	
	/**
	 * Size selectors used by getUrl and getKey; each maps to a different URL field name.
	 */
	public static final int TYPE_DEF = 0;
	public static final int TYPE_BIG = 1;
	public static final int TYPE_SMALL = 2;
	
	/**
	 * Pairs the user id with its instance, so switching users builds a fresh ImageMgr with a new
	 * loader and table reference.
	 */
	protected static Pair<String, ImageMgr> gCurrInstance = null;
	
	private ImageLoader mImageLoader = null;
	private ImageTable mImageTable = null;
	
	private ImageMgr() {
		mImageLoader = new ImageLoader();
	}

	/* 获取当前实例 */
	public static ImageMgr getCurrInstance() {
		// Returns null when no user is logged in, so callers must check the result.
		String currUser = UserManager.userId();
		if (TextUtils.isEmpty(currUser)) {
			return null;
		}

		if (gCurrInstance == null || !currUser.equals(gCurrInstance.first)) {
			gCurrInstance = new Pair<String, ImageMgr>(currUser, new ImageMgr());
		}

		return gCurrInstance.second;
	}

	/** 设置摄像头图片 */
	public static void setDeviceImage(ImageView view, DeviceItem item, int index) {
		ImageMgr mgr = getCurrInstance();
		if (mgr != null) {
			mgr.setImage(view, item, index);
		}
	}

	/** 显示设备图片 */
	public void setImage(ImageView view, DeviceItem item, int chidx) {
		setImage(view, item, chidx, TYPE_DEF);
	}

	private void setImage(ImageView view, DeviceItem item, int chidx, int type) {
		if (item.isGroup()) {
			DeviceGroup group = (DeviceGroup) item;
			// A group is shown by its member at chidx, and that member's image is then taken from
			// its channel 0.
			item = group.getDevice(chidx);
			chidx = 0;
		} else if (item.type() == 8) {
			// 门铃显示其绑定设备的图片
			DbellItem dbell = (DbellItem) item;
			item = dbell.getBindDevice();
			chidx = 0;
			if (item == null) {
				// Clearing the tag makes any pending callback for this view ignore its bitmap,
				// because callbacks compare their key against the tag.
				view.setTag(null);
				return;
			}
		}

		// 根据当前指定的type，获取对应类型的图片URL
		String url = getUrl(item, chidx, type);
		
		// Example: device P1, channel 2, TYPE_SMALL gives "IdP1-Ch2-t2". The tag is set before
		// loading so only the latest request for this view can update it.
		String tag = getKey(item.physical_id, chidx, type);
		view.setTag(tag);
		if (!TextUtils.isEmpty(url)) {
			// 1、加载指定类型的图片
			String cache = FileUtils.getImageCache(url);
			// A cached file for this exact URL is loaded without downloading again.
			if (new File(cache).exists()) {
				mImageLoader.loadImage(cache, new OnLoadCallback(view, tag));
			} else {
				// Otherwise the last downloaded file for this key is shown first as a placeholder,
				// and the download still runs.
				String fileCache = ImageProfile.readString(tag, null);
				if (fileCache != null && new File(fileCache).exists()) {
					mImageLoader.loadImage(fileCache, new OnLoadCallback(view, tag));
				}
				
				// 下载设备指定类型的图片
				mImageLoader.downloadFromUrl(url, cache, new OnDownCallback(view, tag, cache));
			}
		} else {
			// 2、URL为空时，显示本地已缓存的该类型图片
			String cacheDef = ImageProfile.readString(tag, null);
			if (cacheDef != null && new File(cacheDef).exists()) {
				mImageLoader.loadImage(cacheDef, new OnLoadCallback(view, tag));
			}
		}
	}

	public boolean refreshImages(String devlist, final OnRefreshImagesListener listener) {
		// Returns false when there is no table; getTable also opens the user database.
		if(getTable() == null)	return false;
		return DeviceRequest.getImagesList(devlist, new OnRefreshImagesObserver(listener));
	}

	/**
	 * 获取图片URL的路径地址
	 */
	public String getUrl(DeviceItem item, int nCh, int type) {
		// A table entry takes priority; without one, the device's own URL is used with kind 1, 2
		// or 3 for default, big and small. An unknown type yields null, so setImage falls back to
		// the cached file.
		ImageItem imgItem = getImageItem(item.physical_id);
		
		
		String url = null;
		switch (type) {
		case TYPE_BIG:
			url = (imgItem != null) ? imgItem.getUrl(nCh, "big_url") : item.getImageUrl(nCh, "2");
			break;
		case TYPE_SMALL:
			url = (imgItem != null) ? imgItem.getUrl(nCh, "small_url") : item.getImageUrl(nCh, "3");
			break;
		case TYPE_DEF:
			url = (imgItem != null) ? imgItem.getUrl(nCh, "url") : item.getImageUrl(nCh, "1");
			break;
		default:
			break;
		}
		return url;
	}

	public ImageItem getImageItem(String phyId) {
		if(getTable() == null)	return null;
		return getTable().getImage(phyId);
	}

	/**
	 * 列表的回调监听类
	 */
	class OnRefreshImagesObserver implements HttpResult.OnCommonListListener<ImageItem> {
		OnRefreshImagesListener mListener = null;

		public OnRefreshImagesObserver(OnRefreshImagesListener listener) {
			mListener = listener;
		}

		@Override
		public void onResult(int result, List<ImageItem> data) {
			// A success code with null data is treated as failure.
			if (NetUtil.IsSuccess(result) && data != null) {
				updateImageTable(data);
			} else if (mListener != null) {
				mListener.onResult(result, false, null);
			}
		}
		
		public void updateImageTable(final List<ImageItem> lst){
			getTable().startMergeList(lst, new ImageTable.OnMergeListListener() {
				@Override
				public void onResult(final boolean isChanged) {
					// An unchanged merge is reported with a null list, so listeners get lstDevice
					// only when isChanged is true.
					if (!isChanged && mListener != null) {
						mListener.onResult(0, isChanged, null);
						return;
					}
					getTable().startQueryList(new ImageTable.OnQueryListListener() {
						@Override
						public void onResult(List<ImageItem> lstDevice) {
							if (mListener != null) 
								mListener.onResult(0, isChanged, lstDevice);
						}
					});
				}
			});
		}
	}

	/**
	 * 图片列表的更新结果回调接口
	 */
	public interface OnRefreshImagesListener {
		public void onResult(final int result, final boolean isChanged, final List<ImageItem> lstDevice);
	}

	/**
	 * 图片下载回调函数
	 */
	static class OnDownCallback implements ImageLoader.OnDownListener {
		
		final ImageView mView;
		final String mKey;
		final String mPath;
		
		public OnDownCallback(ImageView view, String key, String path) {
			mView = view;
			mKey = key;
			mPath = path;
		}
		
		
		@Override
		public void onResult(int result, Bitmap bitmap) {
			if (bitmap != null) {
				// The path is recorded even if the view has moved on, so later setImage calls can
				// use it as a fallback.
				ImageProfile.writeString(mKey, mPath);
				// The tag check stops a reused view from showing another device's image.
				if (mKey.equals(mView.getTag())) {
					mView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	/**
	 * 图片加载回调
	 */
	static class OnLoadCallback implements ImageLoader.OnLoadListener {
		final ImageView mView;
		final String mKey;
		
		public OnLoadCallback(ImageView view, String key) {
			mView = view;
			mKey = key;
		}
		
		
		@Override
		public void onResult(Bitmap bitmap) {
			if (bitmap != null && mKey.equals(mView.getTag())) {
				mView.setImageBitmap(bitmap);
			}
		}
	}


	public ImageTable getTable() {
		// Opens the user database on every call, then reuses the cached table unless it is null or
		// closed.
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		if (mImageTable == null || mImageTable.isClosed()) {
			mImageTable = ImageTable.getCurrInstance();
		}
		return mImageTable;
	}
	
	private static String getKey(String deviceId, int ch, int type) {
		return "Id" + deviceId + "-Ch" + ch + "-t" + type;
	}
}
