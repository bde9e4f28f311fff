/*
 * Singleton that coordinates moments, their comments and likes across the remote MomentApi, a
 * local table driven through DaoTaskRunner tasks, and registered MomentObservers. On a successful
 * network result it follows a fixed order: queue the database update, then call the caller's
 * listener, then notify observers. Paging is tracked per user id in lastIds, where the momentid of
 * a page's last item becomes the cursor for the next local query. When a remote page load fails
 * outside a refresh, PageLoadListener falls back to the local table. Publishing with files first
 * uploads each file in turn, then publishes the collected ids.
 */
package account;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.api.MomentApi;
import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import app.util2.CommonUtils;

import com.cydedex.data.CommentItem;
import com.cydedex.data.EssayItem;
import com.cydedex.data.MomentItem;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MomentManager extends DaoTaskRunner {
	/**
	 * Created lazily by the double-checked locking in getInstance.
	 */
	private static MomentManager instance;

	private MomentManager() {}

	public interface MomentListener {
		public void onMoment(int code, MomentItem item);
	}

	public interface CommentListener {
		public void onComment(int code, String momentId, CommentItem commentItem);
	}

	public interface MomentListListener {
		public void onMomentList(int code, boolean isReset, List<MomentItem> items);
	}

	public static void loadPictures(final String userid, MomentApi.PicturesListener picturesListener) {
		MomentApi.fetchFriendPictures(userid, picturesListener);
	}

	/**
	 * 提交动态(keys为已上传的文件id)
	 * @param describe
	 * @param keys
	 * @param listener
	 */
	private void publishMoment(final String describe, List<String> keys, final MomentListener listener) {
		// The moment id sent is the client clock in milliseconds. serverTime is the last value
		// stored by a non-reset page sync, or 0 if none has arrived.
		MomentApi.publishMoment(String.valueOf(System.currentTimeMillis()), 0, serverTime, describe, keys, new MomentApi.MomentDetailListener() {			
			@Override
			public void onMomentDetail(int code, long momentId, MomentItem item) {
				if (ErrorCodes.isSuccess(code) && item != null){
					runTask(5, item, null);
					// The new moment's id is stored only when no cursor exists for "all_moments"
					// (getLastId returned "0"), so an existing paging position is not moved.
					String lastId = getLastId("all_moments");
					if (lastId.equals("0")) {
						putLastId("all_moments", item.momentid);
					}
				}
				if (listener != null) {
					listener.onMoment(code, item);
				}
				if (ErrorCodes.isSuccess(code) && item != null) {
					notifyMomentChanged(0, item);				
				}
			}
		});
	}

	/**
	 * Raw set guarded by synchronizing on the set itself in addObserver, removeObserver and both
	 * notify methods.
	 */
	protected Set observers = new HashSet<MomentObserver>();
	/**
	 * Maps a user id, or the key "all_moments", to the momentid used as the exclusive upper bound
	 * of the next local page.
	 */
	private Map lastIds = new HashMap<String, String>();
	/**
	 * Written only by non-reset page syncs in PageLoadListener and read by publishMoment.
	 */
	private long serverTime = 0L;

	/**
	 * 动态获取消息监听接口
	 */
	public interface MomentObserver {
		/**
		 * 动态增删回调
		 * @param opcode 操作类型(0：添加，1：删除)
		 * @param item
		 */
		void onMomentChanged(int opcode, MomentItem item);
		void onCommentChanged(int opcode, String momentId, CommentItem commentItem);

	}

	/**
	 * 取出记录的最后一条MomentId，没有记录时返回"0"
	 * @param uid
	 */
	private String getLastId(String uid) {
		String id = (String) lastIds.get(uid);
		if (id != null) {
			return id;
		}
		// "0" is a non-empty string, so buildQuery still adds a momentid bound when it receives
		// this default.
		return "0";
	}

	/**
	 * 拼接本地分页查询语句
	 * @param lastId 分页的起始MomentId
	 * @param uid
	 * @param limit 条数，不大于0时取20
	 */
	private String buildQuery(String lastId, String uid, int limit) {
		// Returns null when no DAO is available. Otherwise four where-clause shapes are possible:
		// with lastId "105" and uid "7" the result is "where momentid<'105' and userid='7'"; with
		// uid only, "where userid='7'"; with lastId only, "where momentid<'105'"; with neither, an
		// empty clause.
		AbstractDao dao = getDao();
		if (dao != null) {
			String select = String.format("select * from %s", dao.getTableName());
			String where;
			if (!TextUtils.isEmpty(uid)) {
				if (!TextUtils.isEmpty(lastId)) {
					where = String.format("where %s<%s and %s=%s", "momentid", quote(lastId), "userid", quote(uid));
				}
				else {
					where = String.format("where %s=%s", "userid", quote(uid));
				}
			}
			else {
				where = !TextUtils.isEmpty(lastId) ? String.format("where %s<%s", "momentid", quote(lastId)) : "";
			}
			// Example: limit 0 ends the query with "ORDER BY momentid DESC limit 20 ;".
			int count = limit <= 0 ? 20 : limit;
			// Descending order puts the smallest momentid of a page in its last row, which
			// saveLastId stores, so the next page starts below it.
			return select + " " + where + "  " + String.format("ORDER BY momentid DESC") + " "
					+ String.format("limit %d ;", Integer.valueOf(count));
		}
		return null;
	}

	private static String quote(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles any embedded quote; null
		// becomes the bare SQL NULL keyword.
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * 更新最新的记录的id信息
	 * @param uid
	 * @param id 对应的MomentId
	 */
	private void putLastId(String uid, String id) {
		lastIds.put(uid, id);
	}

	public static MomentManager getInstance(){
		if (instance == null) {
			synchronized (MomentManager.class) {
				if (instance == null) {
					instance = new MomentManager();
				}
			}
		}
		return instance;
	}

	public interface ResultCallback {
		public void onResult(List<MomentItem> items);
	}

	/**
	 * 取出最新的动态记录
	 * @param errorCode
	 * @param uid
	 * @param listener
	 */
	private void queryMoments(final int errorCode, final String uid, final MomentListListener listener) {
		// Local fallback page that continues from the stored cursor for this user, up to 20 rows.
		String lastId = getLastId(uid);
		String sql = buildQuery(lastId, uid, 20);		
		runTask(2, sql, new DaoTaskRunner.ResultCallback() {			
			@Override
			public void onTaskDone(boolean success, Object result) {
				if (listener != null) {
					List items = (List) result;
					// When rows exist, the cursor advances and the listener still receives the
					// original error code, so it can show cached items while knowing the network
					// call failed.
					if (items != null && items.size() > 0) {
						saveLastId(uid, items);
						listener.onMomentList(errorCode, false, items);
					}
					else { //当以一个错误码回调，但数据库中无数据时，这里还是走错误接口
						listener.onMomentList(errorCode, false, null);
					}					
				}
			}
		});
	}

	private void saveLastId(String uid, List<MomentItem> items) {
		// An empty or null list leaves the cursor unchanged.
		if (items != null && items.size() > 0) {
			putLastId(uid, items.get(items.size() - 1).momentid);
		}		
	}

	private void sendComment(String momentId, String text, String toUserId, boolean isComment, final CommentListener listener){
		// isComment is false for likes; likeMoment passes null text and a null target user.
		MomentApi.publishComment(String.valueOf(System.currentTimeMillis()), 0, momentId, isComment, toUserId, text, new MomentApi.CommentListener() {
			@Override
			public void onComment(int code, CommentItem commentItem) {
				if (ErrorCodes.isSuccess(code) && commentItem != null) {
					// In the onSpecialOperation numbering 1 means add, while observers below
					// receive 0 for the same addition.
					Object[] params = {1, momentId, commentItem};
					runTask(14, params, null);
				}
				if (listener != null) {
					listener.onComment(code, momentId, commentItem);
				}
				if (ErrorCodes.isSuccess(code) && commentItem != null) {
					notifyCommentChanged(0, momentId, commentItem);				
				}
			}
		});
	}

	/**
	 * 通知动态评论变化
	 * @param opcode 操作类型(0：添加，1：删除)
	 * @param momentId
	 * @param commentItem
	 */
	public void notifyCommentChanged(int opcode, String momentId, CommentItem commentItem) {
		if (observers.size() > 0) {
			// Observers are copied under the lock and called outside it, so a callback that adds
			// or removes observers does not disturb this iteration.
			Set<MomentObserver> snapshot = new HashSet<MomentObserver>();
			synchronized (observers) {
				Iterator iterator = observers.iterator();
				while (iterator.hasNext()) {
					MomentObserver o = (MomentObserver) iterator.next();
					snapshot.add(o);
				}
			}
			Iterator<MomentObserver> iterator = snapshot.iterator();
			while (iterator.hasNext()) {
				MomentObserver o = iterator.next();
				o.onCommentChanged(opcode, momentId, commentItem);
			}
		}
	}

	/**
	 * 世界主页刷新定义
	 */
	class PageLoadListener implements MomentApi.MomentSyncListener {
		/**
		 * True for refreshMoments and false for loadMomentsFrom; it decides whether a failed load
		 * falls back to the local table.
		 */
		boolean refresh;
		String userId;
		MomentListListener listener;

		public PageLoadListener(boolean refresh, String userId, MomentListListener listener) {
			this.refresh = refresh;
			this.userId = userId;
			this.listener = listener;
		}

		@Override
		public void onMomentSync(int errorCode, boolean isReset, long serverTime, boolean more, List momentList, List keyList) {
			// A reset deletes all of this user's local rows. The delete is queued even when no
			// listener is attached.
			if (isReset) {//清空数据将数据叠加进去
				AbstractDao dao = getDao();
				if (dao != null) {
					String sql = "delete from "+dao.getTableName()+" where userid="+quote(userId);
					runTask(4, sql, null);
				}
			}
			if (listener == null) {
				return;
			}
			// On success or during a refresh, the network list goes to the listener and its last
			// item becomes the cursor. A failed page load that is not a refresh is answered from
			// the local table instead.
			if (ErrorCodes.isSuccess(errorCode) || refresh) { //刷新从网络取到的数据，刷过去的数据直接丢弃
				saveLastId(userId, momentList);
				if (!isReset) {
					// One chained assignment stores the server time both in this manager and in
					// EssayItem, and only for non-reset syncs.
					EssayItem.setServerTime(MomentManager.this.serverTime = serverTime);
				}
				listener.onMomentList(errorCode, isReset, momentList);
			}
			else {
				queryMoments(errorCode, userId, listener);
			}
		}
	}

	/**
	 * 通知动态增删
	 * @param opcode 操作类型(0：添加，1：删除)
	 * @param item 操作的对象
	 */
	public void notifyMomentChanged(int opcode, MomentItem item) {
		if (observers.size() > 0) {
			Set<MomentObserver> snapshot = new HashSet<MomentObserver>();
			synchronized (observers) {
				Iterator iterator = observers.iterator();
				while (iterator.hasNext()) {
					MomentObserver o = (MomentObserver) iterator.next();
					snapshot.add(o);
				}
			}
			Iterator<MomentObserver> iterator = snapshot.iterator();
			while (iterator.hasNext()) {
				MomentObserver o = iterator.next();
				o.onMomentChanged(opcode, item);
			}
		}
	}

	/**
	 * 更新URI文件列表，并下载上传的信息
	 */
	public void uploadAndPublishMoment(String describe, List<String> uriList, MomentListener listener) {
		if (CommonUtils.isListEmpty(uriList)) {
			publishMoment(describe, null, listener);
		}
		else {
			// Only the first file is uploaded here; CommentIdsLoader chains the rest.
			MomentApi.uploadMomentFile(uriList.get(0), new CommentIdsLoader(uriList, describe, listener));
		}
	}
	
	class CommentIdsLoader implements MomentApi.UploadListener {
		/**
		 * The remaining fields hold the chain's state: loadedIds collects returned ids in upload
		 * order, and idList holds the uris.
		 */
		MomentItem unusedMoment = new MomentItem();
		List<String> loadedIds = new ArrayList<String>(); 
		MomentListener callback;
		List<String> idList;
		String describe;

		public CommentIdsLoader(List<String> ids, String describe, MomentListener cb) {
			this.callback = cb;
			this.idList = ids;
			this.describe = describe;
		}

		@Override
		public void onUploaded(int errorCode, String id) {
			// An empty id stops the chain; ids already uploaded are not published.
			if (TextUtils.isEmpty(id)) { //上传失败
				if (callback != null) {
					callback.onMoment(errorCode, null);
				}
				return;
			}
			//递归上传
			loadedIds.add(id);
			// With three uris, the first id makes the size 1, so uri index 1 uploads next. After
			// the third id the size equals 3 and publishMoment receives all three ids.
			if (loadedIds.size() < idList.size()) {
				MomentApi.uploadMomentFile(idList.get(loadedIds.size()), this);
			}
			else { //递归结束:上传完毕
				publishMoment(describe, loadedIds, callback);
			}			
		}
	}

	/**
	 * 获取当前动态的评论列表
	 *@param item
	 *@param listener
	 */
	public void loadMoreComments(final MomentItem item, final MomentApi.CommentsListener listener) {

		String commentId = null;
		if (!CommonUtils.isListEmpty(item.comment)) {
			// The last loaded comment's id serves as the paging cursor. It stays null when the
			// moment has no comments, asking for the first 20.
			commentId = item.comment.get(item.comment.size() - 1).commentid;
		}

		MomentApi.fetchCommentList(item.momentid, commentId, 20, new MomentApi.CommentsListener() {			
			@Override
			public void onComments(int errorCode, List commentsList, List repliesList) {
				listener.onComments(errorCode, commentsList, repliesList);
			}
		});
	}

	/**
	 * 分页加载，每次最多加载20条
	 * @param userid 用户id
	 * @param redirect  指定分页的起始id
	 * @param listener
	 */
	public void loadMomentsFrom(final String userid, final String redirect, final MomentListListener listener){
		// redirect is passed through as the server-side page start, and PageLoadListener is built
		// with refresh false.
		MomentApi.fetchFriendMoments(userid, 0L, 0L, "0", redirect, 20, new PageLoadListener(false, userid, listener));
	}

	/**
	 * 刷新动态列表
	 * @param userid 用户id
	 * @param listener
	 */
	public void refreshMoments(final String userid, final MomentListListener listener) {
		// A redirect of "0" with refresh true means even a failed response goes straight to the
		// listener, with no local fallback.
		MomentApi.fetchFriendMoments(userid, 0L, 0L, "0", "0", 20, new PageLoadListener(true, userid, listener));
	}

	/**
	 * 获取动态的评论回复的后续列表
	 * @param momentId 
	 * @param text
	 * @param toUserId
	 * @param listener
	 */
	public void postComment(String momentId, String text, String toUserId, CommentListener listener) {
		sendComment(momentId, text,  toUserId, true, listener);
	}

	public void addObserver(MomentObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	/**
	 * 返回最新的记录
	 * @param uid
	 * @param callback
	 */
	public void loadInitialMoments(final String uid, final ResultCallback callback) {
		// The cursor is reset before querying with a null lastId, so the newest 20 rows return. If
		// the result is empty, the cursor stays "0".
		putLastId(uid, "0");
		String sql = buildQuery(null, uid, 20);
		runTask(2, sql, new DaoTaskRunner.ResultCallback() {			
			@Override
			public void onTaskDone(boolean success, Object result) {					
				if (callback != null) {
					List items = (List) result;
					saveLastId(uid, items);
					callback.onResult(items);
				}
			}
		});
	}

	public void onUpgrade(SQLiteDatabase db, int from, int to){
		// Any upgrade from version 26 or below drops and recreates the table, discarding all
		// cached moments.
		if (from <= 26) {
			AbstractDao dao = getDao();
			if (dao != null) {
				dao.dropTable(db);
				dao.createTable(db);
			}
		}
	}

	@Override
	protected BaseDao getDao() {
		// When the inherited dao field is null, a DAO is obtained from Ndao on each call; this
		// method does not assign the field.
		if (this.dao != null) {
			return this.dao;
		}
		return Ndao.getBaseDao(MomentItem.class, DatabaseHelper.getInstance());
	}

	/**
	 * 更新本地动态的评论(1：添加，2：删除)
	 * @param dao
	 * @param result {操作类型, momentId, CommentItem}
	 */
	@Override
	public void onSpecialOperation(BaseDao dao, Object result) {
		// The row is found by momentid through the DAO's unique-field selection. Opcode 1 adds the
		// comment and 2 removes it. Any other value still writes the item back unchanged.
		String[] args = new String[1];
		Object[] params = (Object[]) result;
		Integer opcode = (Integer) params[0];
		args[0] = (String) params[1];
		CommentItem commentItem = (CommentItem) params[2];
		MomentItem item = (MomentItem) dao.queryItem(dao.getSelectionOfUniqueFields(), args, null);
		if (opcode.intValue() == 1) {
			item.addComment(commentItem);
		}
		else if (opcode.intValue() == 2) {
			item.delComment(commentItem);
		}
		dao.updateItem(item);
	}

	public void loadRemoteDetail(String momentId, MomentApi.MomentListener listener) {
		MomentApi.fetchMomentDetail(momentId, listener);
	}

	public void removeObserver(MomentObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	public void deleteMoment(final String momentId, final MomentApi.ResultListener listener) {
		MomentApi.deleteMomentOrComment(momentId, null, new MomentApi.ResultListener() {			
			@Override
			public void onDone(int errorCode) {
				if (ErrorCodes.isSuccess(errorCode)) {
					// The local row is removed by momentid, and observers then receive a
					// MomentItem built only from that id with opcode 1.
					String sql = String .format("delete from %s where momentid=%s", getDao().getTableName(), quote(momentId));
					runTask(7, sql, null);
				}
				if (listener != null) {
					listener.onDone(errorCode);
				}
				if (ErrorCodes.isSuccess(errorCode)) {
					MomentItem item = new MomentItem(momentId);
					notifyMomentChanged(1, item);				
				}
			}
		});

	}


	/**
	 * 加载动态的最新评论列表
	 * @param momentId
	 * @param listener
	 */
	public void likeMoment(final String momentId, final CommentListener listener) {		
		// A like is a comment request with isComment false and no text.
		sendComment(momentId, null, null, false, listener);
	}

	/**
	 * 删除动态的评论
	 * @param momentId
	 * @param commentItem
	 * @param listener
	 */
	public void deleteComment(final String momentId, final CommentItem commentItem, final OperationCallback listener) {
		MomentApi.deleteMomentOrComment(momentId, commentItem.commentid, new MomentApi.ResultListener() {			
			@Override
			public void onDone(int errorCode) {
				if (ErrorCodes.isSuccess(errorCode)) {
					// Opcode 2 deletes in the onSpecialOperation numbering, while observers
					// receive 1 for the same removal.
					Object[] params = {2, momentId, commentItem};
					runTask(14, params, null);
				}
				if (listener != null) {
					listener.onResult(errorCode);
				}
				if (ErrorCodes.isSuccess(errorCode)) {
					notifyCommentChanged(1, momentId, commentItem);				
				}				
			}
		});
	}

	public interface OperationCallback {
		void onResult(int result);
	}
}
