/*
 * Keeps each signed-in user's feed of moments, with their comments and likes, by pairing
 * MomentRequest server calls with a local MomentTable cache. Timeline and user-page loads fetch
 * from the server and record a paging cursor per key in minMomentIdMap: the id of the last moment
 * in the most recent page. When a history fetch fails, the next page is read from the table
 * starting at that cursor instead. Posts upload their pictures one at a time, then send the
 * moment. A successful post, comment, like or delete updates the table first, then calls the
 * caller's listener, then notifies the registered observers. getCurrInstance ties one instance to
 * the current user id, and newSinceTime, taken from server replies, is sent with posts and with
 * polls for new items.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.data.CommentItem;
import com.cydedex.data.EssayItem;
import com.cydedex.data.MomentItem;
import com.cydedex.database.MomentTable;
import com.cydedex.database.UserDatabase;
import com.cydedex.net.NetUtil;
import com.cydedex.request.MomentRequest;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MomentMgr {
	
	/**
	 * Pairs a user id with that user's manager. It is replaced whenever the current user id
	 * differs, so cursors, newSinceTime and observers are never carried over from one user to
	 * another.
	 */
	protected static Pair<String, MomentMgr> gCurrInstance = null;
	
    /**
     * Every access is synchronized on the set itself, including the copy made in each notify
     * method.
     */
    protected Set<OnDataChangedObserver> mObservers = new HashSet<OnDataChangedObserver>();
    
    private static final String MOMENTS_KEY = "all_moments";
    /**
     * Key is MOMENTS_KEY for the main timeline or a user id for a user page; value is the id of
     * the last moment of the latest page loaded under that key.
     */
    private Map<String, String> minMomentIdMap = new HashMap<String, String>();
    /**
     * Starts at 0 and is set from the timeline reply or from a user-page reply where the user was
     * not deleted; sent with posts and new-moment or new-comment polls.
     */
    private long newSinceTime = 0L;
    private static final int DEF_LOAD_COUNTS = 20;
    
    protected MomentTable mMomentTable = null;

    /**
     * Tokens passed to observers: TOKEN_ADD for a new post or comment, TOKEN_DEL for a deleted
     * moment or comment.
     */
    public static final int TOKEN_ADD = 0;
    public static final int TOKEN_DEL = 1;
    public static final int TOKEN_UPDATE = 2;
    
	/**
	 * Private, so instances come only from getCurrInstance.
	 */
	private MomentMgr(){
		
	}
	
    public interface OnDataChangedObserver {
        public void onChanged(int token, MomentItem item);
        public void onChanged(int token, String momentId, CommentItem comment);
    }

    public void addObserver(OnDataChangedObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(OnDataChangedObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void clearObserver() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * Copies the observers under the lock and calls them after releasing it, so a callback can add
     * or remove observers without a ConcurrentModificationException.
     */
    public void notifyAllObserver(int token, MomentItem item) {
        if (mObservers.size() > 0) {
            Set<OnDataChangedObserver> obs = new HashSet<OnDataChangedObserver>();
            synchronized (mObservers) {
                for (OnDataChangedObserver observer : mObservers) {
                    obs.add(observer);
                }
            }
            for (OnDataChangedObserver observer : obs) {
                observer.onChanged(token, item);
            }
        }
    }

    public void notifyAllObserver(int token, String momentId, CommentItem comment) {
        if (mObservers.size() > 0) {
            Set<OnDataChangedObserver> obs = new HashSet<OnDataChangedObserver>();
            synchronized (mObservers) {
                for (OnDataChangedObserver observer : mObservers) {
                    obs.add(observer);
                }
            }
            for (OnDataChangedObserver observer : obs) {
                observer.onChanged(token, momentId, comment);
            }
        }
    }

	/**
	 * Returns null when the user id is empty. Otherwise it returns the cached manager if it
	 * belongs to this user, or builds a fresh one. The method is not synchronized.
	 */
	public static MomentMgr getCurrInstance() {
    	String currUser = UserManager.userId();
		MomentMgr instance = null;
        if (TextUtils.isEmpty(currUser)) {
        }
        else {
            if (gCurrInstance == null || !currUser.equals(gCurrInstance.first)) {
            	gCurrInstance = new Pair<String, MomentMgr>(currUser, new MomentMgr());
            }
            instance = gCurrInstance.second;
        }
        return instance;
	}

    /**
     * Opens the current user's database on every call and fetches the table again when none is
     * held or the held one was closed.
     */
    protected MomentTable getTable() {
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        if (mMomentTable == null || mMomentTable.isClosed()) {
            mMomentTable = MomentTable.getCurrInstance();
        }
        return mMomentTable;
    }
    
    /**
     * Takes the id of the list's last item as the new cursor; a null or empty page leaves the
     * previous cursor in place.
     */
    private void updateMinMomentId(String k, List<MomentItem> c) {
    	if(c != null && c.size() > 0) {
    		updateMinMomentId(k, c.get(c.size()-1).momentid);
    	}
    }
    
    private void updateMinMomentId(String k, String cursor) {
    	minMomentIdMap.put(k, cursor);
    }
    
    /**
     * A missing key reads as "0", the same value the fresh-load methods store and the refresh
     * requests send.
     */
    private String getMinMomentId(String k) {
    	String cursor = minMomentIdMap.get(k);
    	
    	if(cursor == null){
    		cursor = "0";
    	}
    	
    	return cursor;
    }
    
    public void delTableOldList() {
    	getTable().startDelOldList();
    }
    
    public interface OnInitMomentsListener {
    	public void onResult(List<MomentItem> momentList);
    }
    
    /**
     * Resets the timeline cursor, then reads the first DEF_LOAD_COUNTS rows from the table with no
     * cursor and no user filter. The cursor advances only when a listener is given.
     */
    public void getInitMoments(final OnInitMomentsListener listener) {
    	updateMinMomentId(MOMENTS_KEY, "0");
    	getTable().startQueryList(null, null, DEF_LOAD_COUNTS, new MomentTable.OnQueryListListener(){

			@Override
			public void onResult(boolean ok, List<MomentItem> momentList) {
				if(listener != null) {
					updateMinMomentId(MOMENTS_KEY, momentList);
					listener.onResult(momentList);
				}
			}});
    }
    
    public interface OnGetMomentsListener {
    	public void onResult(int result, List<MomentItem> momentList);
    }
    
    /**
     * Asks for the newest page with cursor "0". The observer's isGetNewest flag is true, so a
     * failure is passed to the caller rather than replaced by cached rows.
     */
    public void refreshMoments(OnGetMomentsListener listener) {
    	MomentRequest.snsTimeline("0", "0", DEF_LOAD_COUNTS, new OnGetMomentObserver(listener, true));
    }
    
    public void getHistoryMoments(OnGetMomentsListener listener) {
    	MomentRequest.snsTimeline("0", getMinMomentId(MOMENTS_KEY), DEF_LOAD_COUNTS, new OnGetMomentObserver(listener, false));
    }
    
    /**
     * A successful reply is merged into the table even with no listener. A failed history request
     * reads the next page from the table instead. Every other case, including a failed refresh,
     * advances the cursor, stores sinceTime, and passes on the server list. Example: a history
     * fetch at cursor "m40" that fails queries the table from "m40".
     */
    class OnGetMomentObserver implements MomentRequest.OnSnsTimelineListener {
    	
    	OnGetMomentsListener mListener;
    	boolean isGetNewest;
    	
    	public OnGetMomentObserver(OnGetMomentsListener listenerRef, boolean getNewest) {
    		mListener = listenerRef;
    		isGetNewest = getNewest;
    	}
    	
		@Override
		public void OnResult(int result, long sinceTime, boolean hasMore,
				List<MomentItem> addMoments, List<String> delMoments) {
			
			if (NetUtil.IsSuccess(result)) {
				getTable().startMergeList(addMoments, delMoments, null);
			}
			if(mListener != null){
				if((!NetUtil.IsSuccess(result)) && !isGetNewest){
					getHistoryMomentFromTable(result,mListener);
				}
				else{
					updateMinMomentId(MOMENTS_KEY, addMoments);
					EssayItem.setServerTime(newSinceTime = sinceTime);
					mListener.onResult(result, addMoments);
				}
			}
		}
    }
    
    /**
     * The cached page goes out with the network result code, so the caller sees the failure
     * together with the cached data; an empty result is sent as null and keeps the cursor.
     */
    private void getHistoryMomentFromTable(final int netReqResult, final OnGetMomentsListener listener) {
    	getTable().startQueryList(getMinMomentId(MOMENTS_KEY), null, DEF_LOAD_COUNTS, new MomentTable.OnQueryListListener(){

			@Override
			public void onResult(boolean ok, List<MomentItem> momentList) {
				if(listener != null){
					if(momentList != null && momentList.size() > 0){
						updateMinMomentId(MOMENTS_KEY, momentList);
						listener.onResult(netReqResult, momentList);
					}
					else{
						listener.onResult(netReqResult, null);
					}
				}
			}});
	}

    /**
     * Same steps as getInitMoments but keyed and filtered by userId, so each user page pages
     * separately from the timeline.
     */
    public void getInitUserPage(final String userId, final OnInitMomentsListener listener) {
    	updateMinMomentId(userId, "0");
    	getTable().startQueryList(null, userId, DEF_LOAD_COUNTS, new MomentTable.OnQueryListListener(){

			@Override
			public void onResult(boolean ok, List<MomentItem> momentList) {
				if(listener != null) {
					updateMinMomentId(userId, momentList);
					listener.onResult(momentList);
				}
			}});
    }
    
    public interface OnGetUserPageListener {
    	public void onResult(int result, boolean deleted, List<MomentItem> momentList);
    }
    
    public void refreshUserPage(String userId, OnGetUserPageListener listener) {
    	MomentRequest.snsUserPage(userId, 0, 0, "0", "0", DEF_LOAD_COUNTS, new OnGetUserPageObserver(true, userId, listener));
    }

    /**
     * The request uses the cursor supplied by the caller. The cursor stored under userId is still
     * updated by the observer and used by the table fallback.
     */
    public void getHistoryUserPage(String userId, String minMomentId, OnGetUserPageListener listener) {
    	MomentRequest.snsUserPage(userId, 0, 0, "0", minMomentId, DEF_LOAD_COUNTS, new OnGetUserPageObserver(false, userId, listener));
    }
    
    /**
     * When the server reports the user deleted, that user's moments are removed from the table and
     * newSinceTime is left alone. Server results are not merged into the table here.
     */
    class OnGetUserPageObserver implements MomentRequest.OnSnsUserPageListener {

    	boolean isGetNewest;
    	String userId;
    	OnGetUserPageListener mListener;
    	
    	public OnGetUserPageObserver(boolean getNewest, String uid, OnGetUserPageListener listenerRef) {
    		isGetNewest = getNewest;
    		userId = uid;
    		mListener = listenerRef;
    	}
    	
		@Override
		public void OnResult(int result, boolean deleted, long nextSinceTime,
				boolean hasMore, List<MomentItem> addMoments, List<String> delMoments) {
			
			if (deleted) {
                getTable().startDelFriendMoments(userId);
            }
			
			if(mListener != null){
				if((!NetUtil.IsSuccess(result)) && !isGetNewest){
					getHistoryUserPageFromTable(result, userId, mListener);
				}
				else{
					updateMinMomentId(userId, addMoments);
					if(!deleted) {
						EssayItem.setServerTime(newSinceTime = nextSinceTime);
					}
					mListener.onResult(result, deleted, addMoments);
				}
			}
		}
    }

    /**
     * The table fallback always reports deleted as false.
     */
    private void getHistoryUserPageFromTable(final int netReqResult,final String userId, final OnGetUserPageListener listener) {
    	getTable().startQueryList(getMinMomentId(userId), userId, DEF_LOAD_COUNTS, new MomentTable.OnQueryListListener(){

			@Override
			public void onResult(boolean ok, List<MomentItem> momentList) {
				if(listener != null){
					if(momentList != null && momentList.size() > 0){
						updateMinMomentId(userId, momentList);
						listener.onResult(netReqResult, false, momentList);
					}
					else{
						listener.onResult(netReqResult, false, null);
					}
				}
			}});
	}

    public interface OnPostMomentListener {
    	public void onResult(int result, MomentItem post);
    }
    
    /**
     * With no pictures it posts at once; otherwise it starts the upload chain with the first path.
     */
    public void postMoment(String content, List<String> pics, OnPostMomentListener listener) {
    	if(Utils.isEmpty(pics)) {
    		innerPostMoment(content, null, listener);
    	} else {
    		MomentRequest.snsUploadPicture(pics.get(0), new OnUploadPicsObserver(pics, content, listener));
    	}
    }
    
    /**
     * Uploads pictures in sequence: each returned id is appended, and the next path is indexed by
     * the number of ids so far. Example: with three paths, the second id triggers the upload at
     * index 2, and the third id posts the moment with all three ids in order. An empty id ends the
     * chain and reports null to the listener.
     */
    class OnUploadPicsObserver implements MomentRequest.OnSnsUploadPicListener {

    	List<String> picIds;
    	OnPostMomentListener mListener;
    	
    	List<String> picPaths;
    	String content;
    	
        MomentItem newMoment = new MomentItem();
        
        public OnUploadPicsObserver(List<String> pics, String cont, OnPostMomentListener listenerRef) {
        	picIds = new ArrayList<String>();
        	mListener = listenerRef;
        	picPaths = pics;
			content = cont;
        }
        
		@Override
		public void OnResult(int result, String pic) {
			
			if(TextUtils.isEmpty(pic)) {
				if(mListener != null){
					mListener.onResult(result, null);
				}
			} else {
				picIds.add(pic);
				if(picIds.size() < picPaths.size()){
					MomentRequest.snsUploadPicture(picPaths.get(picIds.size()), this);
				}else{
					innerPostMoment(content, picIds, mListener);
				}
			}
		}
    	
    }
    
    private void innerPostMoment(String content, List<String>pics, final OnPostMomentListener listener) {
        // The current time in milliseconds serves as the client message id.
        final String clientMsgId = String.valueOf(System.currentTimeMillis());
        MomentRequest.snsPost(clientMsgId, 0, newSinceTime, content, pics, new MomentRequest.OnSnsPostListener() {

            @Override
            public void OnResult(int result, long sinceTime, MomentItem post) {
                if (NetUtil.IsSuccess(result) && post != null) {
                    getTable().startInsertMoment(post, null);
                    // When the timeline has no cursor yet, the new post's id becomes the cursor.
                    if(getMinMomentId(MOMENTS_KEY).equals("0")){
                    	updateMinMomentId(MOMENTS_KEY, post.momentid);
                    }
                }
                if (listener != null) {
                    listener.onResult(result, post);
                }
                // Observers are notified only after the caller's listener has run, and only for a
                // successful, non-null post.
                if (NetUtil.IsSuccess(result) && post != null) {
                    notifyAllObserver(TOKEN_ADD, post);
                }
            }
        });
    }

    public interface OnPostCommentListener {
    	public void onResult(int result, String momentId, CommentItem comment);
    }

    public void postComment(String momentId, String content, String toUserId, OnPostCommentListener listener) {
    	postComment(momentId, content, toUserId, true, listener);
    }

    /**
     * A like goes through the comment path as a non-comment, with no content and no target user.
     */
    public void postLike(String momentId, OnPostCommentListener listener) {
    	postComment(momentId, null, null, false, listener);
    }

    /**
     * On success the comment is saved to the table before the listener and observers run, so both
     * see it already stored.
     */
    private void postComment(final String momId, final String content, String toUserId, boolean isComment, final OnPostCommentListener listener) {
        final String clientMsgId = String.valueOf(System.currentTimeMillis());
        MomentRequest.snsComment(clientMsgId, 0, momId, isComment, toUserId, content, new MomentRequest.OnSnsCommentListener() {

            @Override
            public void OnResult(int result, CommentItem comment) {
                if (NetUtil.IsSuccess(result) && comment != null) {
                    getTable().startAddComment(momId, comment, null);
                }
                if(listener != null) {
                	listener.onResult(result, momId, comment);
                }
                if (NetUtil.IsSuccess(result) && comment != null) {
                    notifyAllObserver(TOKEN_ADD, momId, comment);
                }
            }
        });
    }

    public interface OnPostCommonListener {
    	public void onResult(int result);
    }
    
    /**
     * comment must be non-null because its commentid is read before the request is sent.
     */
    public void deleteComment(final String momId, final CommentItem comment,final OnPostCommonListener listener) {
        MomentRequest.snsDelete(momId, comment.commentid, new MomentRequest.OnSnsCommonListener() {

            @Override
            public void OnResult(int result) {
                if (NetUtil.IsSuccess(result)) {
                    getTable().startDeleteComment(momId, comment, null);
                }
                if (listener != null) {
                    listener.onResult(result);
                }
                if (NetUtil.IsSuccess(result)) {
                    notifyAllObserver(TOKEN_DEL, momId, comment);
                }
            }
        });
    }

    public static void getAlbum(String userId, MomentRequest.OnSnsAlbumListener listener) {
        MomentRequest.snsAlbum(userId, listener);
    }
    
    public void getMoment(String id, MomentRequest.OnSnsGetMomentListener listener) {
        MomentRequest.snsGetMoment(id, listener);
    }

    public void newMoment(MomentRequest.OnSnsNewMomentListener listener) {
        MomentRequest.snsNewMoment(newSinceTime, listener);
    }

    public void newComments(MomentRequest.OnSnsNewCommentsListener listener) {
        MomentRequest.snsNewComments(newSinceTime, listener);
    }

    /**
     * Pages comments from the id of the last loaded one, or from null when none are loaded. The
     * listener must be non-null because the wrapper calls it without a check.
     */
    public void getComments(MomentItem moment, final MomentRequest.OnGetCommentsListener listener) {
        String cursor = null;
        if (!Utils.isEmpty(moment.comment)) {
            cursor = moment.comment.get(moment.comment.size() - 1).commentid;
        }
        MomentRequest.snsGetComments(moment.momentid, cursor, DEF_LOAD_COUNTS, new MomentRequest.OnGetCommentsListener() {

            @Override
            public void OnResult(int result, List<CommentItem> comments, List<CommentItem> likes) {
            	
                listener.OnResult(result, comments, likes);
            }
        });
    }
    
    public void deleteMoment(final String id,final MomentRequest.OnSnsCommonListener listener) {
        MomentRequest.snsDelete(id, null, new MomentRequest.OnSnsCommonListener() {

            @Override
            public void OnResult(int result) {
                if (NetUtil.IsSuccess(result)) {
                    getTable().startDeleteMoment(id, null);
                }
                if (listener != null) {
                    listener.OnResult(result);
                }
                if (NetUtil.IsSuccess(result)) {
                    // Observers get a MomentItem built only from the id, which is enough to find
                    // the removed moment.
                    MomentItem item = new MomentItem(id);
                    notifyAllObserver(TOKEN_DEL, item);
                }
            }
        });
    }
}
