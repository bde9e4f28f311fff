/*
 * Keeps the current user's list of video clips in memory and in step with server requests.
 * getInstance hands out one manager per user id and replaces it when the id changes, so a new user
 * starts with an empty list and a zero paging offset. Loads go through VideoClipRequest with an
 * OnGetClipsObserver. On success the observer replaces or merges the list and advances mNextStart
 * by DEF_LOAD_COUNTS. Delete and rename change the local list only after the server reports
 * success.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.data.VideoClipItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.VideoClipRequest;

import java.util.ArrayList;
import java.util.List;

public class VideoClipMgr {
	/**
	 * Page size sent with every list request, and the amount added to the offset after each
	 * successful page.
	 */
	public static final int DEF_LOAD_COUNTS = 20;

	protected static Pair<String, VideoClipMgr> gCurrInstance = null;

	/**
	 * Offset used by the next loadMoreClips call; only a successful page moves it.
	 */
	private int mNextStart = 0;

	private List<VideoClipItem> clipItemList = null;

	private VideoClipMgr() {
		if (clipItemList == null) {
			clipItemList = new ArrayList<VideoClipItem>();
		}
	}

	/**
	 * Returns null when no user id is set, so callers must check the result; while the id stays
	 * the same, the cached manager is reused.
	 */
	public static VideoClipMgr getInstance() {
		String currUser = UserManager.userId();
		if (TextUtils.isEmpty(currUser))
			return null;

		if (gCurrInstance == null || !currUser.equals(gCurrInstance.first)) {
			gCurrInstance = new Pair<String, VideoClipMgr>(currUser,
					new VideoClipMgr());
		}

		return gCurrInstance.second;
	}

	public List<VideoClipItem> getItemList() {
		return clipItemList;
	}

	public void clearItemList() {
		clipItemList.clear();
	}

	/**
	 * 获取最新的clip列表数据
	 */
	public boolean refreshClips(OnLoadClipsListener l) {
		return loadClips(0, l);
	}

	/**
	 * 获取前一页的事件列表
	 */
	public boolean loadMoreClips(OnLoadClipsListener l) {
		return loadClips(mNextStart, l);
	}

	/**
	 * 向网络请求下一页的视频列表
	 * 
	 * @param start
	 * @param l
	 * @return
	 */
	private boolean loadClips(int start, final OnLoadClipsListener l) {
		return VideoClipRequest.getClipList(start, DEF_LOAD_COUNTS,
				new OnGetClipsObserver(start, l));
	}

	class OnGetClipsObserver implements VideoClipRequest.OnGetClipListListener {

		int mStart = 0;
		OnLoadClipsListener mListener;

		public OnGetClipsObserver(int start, OnLoadClipsListener l) {
			mStart = start;
			mListener = l;
		}

		@Override
		public void onResult(int ret, int addition, List<VideoClipItem> lst) {
			if (NetUtil.IsSuccess(ret)) {
				if (mStart == 0) { // 第一页，直接设置
					clipItemList = lst;
				} else { // 否则合并数据
					if (lst != null && lst.size() > 0) {
						// The list whose first clip_id is larger is taken as the newer one. An
						// empty clipItemList is treated as the older one.
						if (!clipItemList.isEmpty() && clipItemList.get(0).clip_id >= lst.get(0).clip_id) {
							clipItemList = mergeClipList(clipItemList,
									lst);
						} else {
							clipItemList = mergeClipList(lst,
									clipItemList);
						}
					}
				}
				// Example: a successful page at start 20 sets mStart and mNextStart to 40, even if
				// that page held fewer than 20 clips.
				mStart += DEF_LOAD_COUNTS;
				mNextStart = mStart;
			}
			// 剩余未加载的数量
			addition = mStart < addition ? addition - mStart : 0;

			// addition now holds the count still unloaded. With a server total of 45 and mStart
			// 40, it is 5. On failure mStart keeps the original start, so a failed request from
			// start 20 with a total of 45 gives 25.
			if (mListener != null) {
				mListener.onResult(ret, addition);
			}
		}
	}

	public boolean delClip(final long clipId, final OnCommonClipsListener l) {
		return VideoClipRequest.delClip(clipId, new VideoClipRequest.OnCommonListener() {
			@Override
			public void onResult(int ret) {
				if (NetUtil.IsSuccess(ret)) {
					// Removing inside the for-each works only because the loop breaks at once;
					// going on iterating after remove would throw ConcurrentModificationException.
					for (VideoClipItem clipItem : clipItemList) {
						if (clipItem.clip_id == clipId) {
							clipItemList.remove(clipItem);
							break;
						}
					}
				}

				// The listener is called on success and on failure alike, so it must not be null.
				l.onResult(ret);
			}
		});
	}

	public boolean modifyName(final long clipId, final String clipName, final OnCommonClipsListener l) {
		return VideoClipRequest.modifyClipName(clipId, clipName,
				new VideoClipRequest.OnCommonListener() {
					@Override
					public void onResult(int ret) {
						if (NetUtil.IsSuccess(ret)) {
							for (VideoClipItem clipItem : clipItemList) {
								if (clipItem.clip_id == clipId) {
									clipItem.clip_name = clipName;
									break;
								}
							}
						}

						l.onResult(ret);
					}
				});
	}

	/**
	 * Appends to lstNewer, in place, each older clip whose id is below the id of lstNewer's last
	 * element, so overlapping clips are dropped. Example: newer ids 30,29,28 and older ids
	 * 29,28,27,26 give 30,29,28,27,26. lstNewer must not be empty.
	 */
	private List<VideoClipItem> mergeClipList(List<VideoClipItem> lstNewer,
			List<VideoClipItem> lstOlder) {
		// 只追加比较新列表中最后一项更旧的clip
		long lastNewClipId = lstNewer.get(lstNewer.size() - 1).clip_id;
		for (VideoClipItem clipItem : lstOlder) {
			if (clipItem.clip_id < lastNewClipId) {
				lstNewer.add(clipItem);
			}
		}
		return lstNewer;
	}

	public interface OnCommonClipsListener {
		void onResult(int ret);
	}

	public interface OnLoadClipsListener {
		/**
		 * @param ret
		 *            请求结果
		 * @param addition
		 *            还未加载的数量
		 */
		void onResult(int ret, int addition);
	}
}
