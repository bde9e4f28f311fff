/*
 * Tracks file upload tasks in memory and in a database table of FileItem rows, and drives their
 * transfer through CloudDiskApi. syncTasks sends a batch to the server and keeps each task in
 * pendingByHash until the response, matched by hash, supplies its id. Each matched task then moves
 * into tasksById and is persisted through runTask. startUpload registers a TaskHandle in
 * runningRequests, and pauseTask, stopTask and removeTask stop or cancel that handle, set the
 * item's state and persist it. Progress callbacks and server state reports update the same
 * FileItem objects held in tasksById.
 */
package app.download2;

import android.database.sqlite.SQLiteDatabase;

import account.DaoTaskRunner;
import app.api.CloudDiskApi;
import app.database.DatabaseHelper;
import app.files.FileItem;
import app.files.FileListResponse;
import app.http.ErrorCodes;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.TaskHandle;
import app.util2.CommonUtils;

import com.google.gson.Gson;
import com.cydedex.support.util.Logger;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DownloadTaskManager extends DaoTaskRunner
{

	/**
	 * Operation codes handed to runTask with a payload: null for loading, the SQL string for a
	 * query, and a FileItem for the add and delete codes.
	 */
	private static final int			TASK_FUNC_LOAD_TASKS			= 1;

	private static final int			TASK_FUNC_QUERY_BY_SQL			= 2;

	private static final int			TASK_FUNC_ADD_TASK				= 3;

	//完成/删除任务
	private static final int			TASK_FUNC_DELETE_TASK			= 4;

	private static final int			TASK_FUNC_ADD_TASKS				= 5;

	//正在下载任务列表;
	private HashMap<String, TaskHandle>	runningRequests				= new HashMap<String, TaskHandle>();

	//下载数据库任务列表;
	private HashMap<String, FileItem>	tasksById					= new HashMap<String, FileItem>();

	//正在请求地址的列表,要下载的列表;
	private HashMap<String, FileItem>	pendingByHash				= new HashMap<String, FileItem>();

	/**
	 * Created lazily by getInstance; the class lock makes concurrent first calls share one
	 * instance.
	 */
	protected static DownloadTaskManager	instance;

	private DownloadTaskManager()
	{
		super();
	}

	public static DownloadTaskManager getInstance()
	{
		if (instance == null) {
			synchronized (DownloadTaskManager.class) {
				if (instance == null) {
					instance = new DownloadTaskManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by a caller are seen by every
	 * method here.
	 */
	public HashMap<String, FileItem> getTasks()
	{
		return tasksById;
	}

	/**
	 * An old version of 29 or lower drops and recreates the FileItem table, discarding every
	 * stored row.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion <= 29) {
			AbstractDao dao = getDao();
			if (dao != null) {
				dao.dropTable(db);
				dao.createTable(db);
			}
		}
	}

	@Override
	protected BaseDao getDao()
	{
		// Uses the dao field inherited from DaoTaskRunner when it is set; otherwise asks Ndao for
		// one bound to FileItem and DatabaseHelper.
		if (dao != null) {
			return dao;
		}
		return Ndao.getBaseDao(FileItem.class, DatabaseHelper.getInstance());
	}

	/**
	 * Only rows whose isIsUpload flag is set go into tasksById, but the callback receives the full
	 * loaded list, which may be null or empty. Always returns true.
	 */
	public boolean loadUploadedTasks(final ListCallback callback)
	{
		runTask(TASK_FUNC_LOAD_TASKS, null, new ResultCallback() {
			@Override
			public void onTaskDone(boolean result, Object data)
			{
				List<FileItem> tasks = (List<FileItem>) data;
				if (result && !CommonUtils.isListEmpty(tasks)) {
					for (FileItem item : tasks) {
						if (tasksById != null && item.isIsUpload()) {
							tasksById.put(item.getId(), item);
						}
					}
				}
				if (callback != null) {
					callback.onResult(tasks);
				}
			}
		});
		return true;
	}

	/**
	 * The item enters tasksById before runTask is called, so lookups by id find it right away. The
	 * callback fires only when the write succeeds, and then always with code 0.
	 */
	private boolean addTask(final FileItem task, final TokenResultCallback callback)
	{
		tasksById.put(task.getId(), task);

		runTask(TASK_FUNC_ADD_TASKS, task, new ResultCallback() {
			@Override
			public void onTaskDone(boolean result, Object data)
			{
				if (callback != null) {
					if (result) {
						callback.onTokenResult(result ? 0 : -1, task);
					}
				}
			}
		});
		return true;
	}

	/**
	 * Persists the item's current fields through the add code; the outcome is not reported to
	 * anyone.
	 */
	private boolean notifyTaskChanged(FileItem task, final EmptyCallback callback)
	{
		runTask(TASK_FUNC_ADD_TASK, task, new ResultCallback() {
			@Override
			public void onTaskDone(boolean result, Object data)
			{
			}
		});
		return true;
	}

	/**
	 * The callback is told only about a successful delete; a failure produces no call.
	 */
	private boolean notifyTaskRemoved(FileItem task, final BooleanResultCallback callBack)
	{
		runTask(TASK_FUNC_DELETE_TASK, task, new ResultCallback() {
			@Override
			public void onTaskDone(boolean result, Object data)
			{
				if (callBack != null && result) {
					callBack.onResult(result);
				}
			}
		});
		return true;
	}

	/**
	 * Each task is keyed by hash before the request is sent. With duplicate hashes only the last
	 * task is kept and matched. Tasks whose hash never appears in the response stay in
	 * pendingByHash. Returns what addFilesToFolder returns.
	 */
	public boolean syncTasks(final String token, final String path, List<FileItem> tasks, final SyncCallback syncCallback,
			final TaskCallback taskCallback)
	{
		for (FileItem task : tasks) {
			pendingByHash.put(task.getHash(), task);
		}

		String taskSet = new Gson().toJson(tasks);
		return CloudDiskApi.addFilesToFolder(token, path, taskSet, new OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject resultObj)
			{
				List<FileItem> addedTasks = null;
				if (ErrorCodes.isSuccess(result)) {
					FileListResponse listResult = new Gson().fromJson(resultObj.toString(), FileListResponse.class);
					if (listResult != null) {
						List<FileItem> data = listResult.getData();
						if (!CommonUtils.isListEmpty(data)) {
							for (FileItem task : data) {
								// The server already has this file: the task takes the server's id
								// and limits, its transferred size is set to its full size, its
								// state becomes 3 (the value isDownloaded tests), and state 3 is
								// then reported to the server.
								if (task.getExists()) {
									String hash = task.getHash();
									FileItem otherTask = pendingByHash.get(hash);

									if (otherTask != null) {
										otherTask.setId(task.getId());
										otherTask.setLimit(task.getLimit());
										otherTask.setLimitSize(task.getLimitSize());
										otherTask.setLimitData(task.getLimitData());
										otherTask.setTrans(otherTask.getSize());
										otherTask.setState(3);

										addTask(otherTask, null);
										pendingByHash.remove(hash);
										final String id = otherTask.getId();

										updateTaskStateOnServer(otherTask.getServer(), otherTask.getId(), 3, new OnHttpResultListener() {
											@Override
											public void onHttpResult(int result, JSONObject resultObj)
											{
												if (taskCallback != null) {
													taskCallback.onTaskResult(result, id, 3);
												}

											}
										});
									}
								}
								else {
									// The file still has to be uploaded: the task takes the
									// server's id and limits and is collected into addedTasks for
									// syncCallback.
									String hash = task.getHash();
									FileItem otherTask = pendingByHash.get(hash);
									if (otherTask != null) {
										otherTask.setId(task.getId());
										otherTask.setLimit(task.getLimit());
										otherTask.setLimitSize(task.getLimitSize());
										otherTask.setLimitData(task.getLimitData());
										if (addedTasks == null) {
											addedTasks = new ArrayList<FileItem>();
										}
										addedTasks.add(otherTask);

										addTask(otherTask, null);
										pendingByHash.remove(hash);
									}
								}
							}
						}
					}
				}
				// addedTasks stays null when the request fails or when no returned file still
				// needs uploading.
				if (syncCallback != null) {
					syncCallback.onResult(result, addedTasks);
				}
			}
		});
	}

	public boolean queryWithSql(String sql, final ListCallback callback)
	{
		runTask(TASK_FUNC_QUERY_BY_SQL, sql, new ResultCallback() {
			@Override
			public void onTaskDone(boolean result, Object data)
			{
				List<FileItem> items = (List<FileItem>) data;
				if (callback != null) {
					callback.onResult(items);
				}
			}
		});
		return true;
	}

	/**
	 * Builds a comma-separated list of quoted hashes, so ["ab", "c'd"] becomes 'ab','c''d'; an
	 * empty list gives "In ()". Any exception while building the query is printed, and the method
	 * still returns true.
	 */
	public boolean queryByHashes(List<String> hashs, ListCallback callback)
	{
		StringBuilder whereStr = new StringBuilder("");
		// quotes inside a hash are doubled so they stay within the SQL string literal
		for (int i = 0; i < hashs.size(); i++) {
			if (i != hashs.size() - 1) {
				whereStr.append("'");
				whereStr.append(String.valueOf(hashs.get(i)).replace("'", "''"));
				whereStr.append("'");
				whereStr.append(",");
			}
			else {
				whereStr.append("'");
				whereStr.append(String.valueOf(hashs.get(i)).replace("'", "''"));
				whereStr.append("'");
			}
		}
		try {
			queryWithSql(String.format("select * FROM %s WHERE %s In (%s);", getDao().getTableName(),
					"hash", whereStr.toString()), callback);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * True only while a handle is registered for the id, which lasts from startUpload until pause,
	 * stop or remove.
	 */
	public boolean isRunning(String taskId)
	{
		if (!CommonUtils.isMapEmpty(runningRequests)) {
			return runningRequests.containsKey(taskId);
		}
		return false;
	}

	public boolean isDownloaded(String taskId)
	{
		return !CommonUtils.isMapEmpty(tasksById) && tasksById.get(taskId) != null && tasksById.get(taskId).getState() == 3;
	}

	/**
	 * Cancels any running transfer, then deletes the stored row and drops the item from tasksById.
	 */
	public void removeTask(String taskId)
	{
		if (!CommonUtils.isMapEmpty(runningRequests)) {
			TaskHandle request = runningRequests.get(taskId);
			if (request != null) {
				request.cancel();
			}
			runningRequests.remove(taskId);
		}

		if (!CommonUtils.isMapEmpty(tasksById)) {
			FileItem item = tasksById.get(taskId);
			notifyTaskRemoved(item, null);
			tasksById.remove(taskId);
		}
	}

	/**
	 * Every handle in runningRequests must be a FileTransfer.TransferRequest for the cast to work.
	 * If no handle is registered, duration is saved as 0. The item is marked with state 2 and
	 * persisted.
	 */
	public void pauseTask(String taskId)
	{
		long duration = 0;
		if (!CommonUtils.isMapEmpty(runningRequests)) {
			TaskHandle request = runningRequests.get(taskId);
			if (request != null) {
				request.stop();
				duration = ((FileTransfer.TransferRequest) request).getDuration();
			}
			runningRequests.remove(taskId);
		}

		if (!CommonUtils.isMapEmpty(tasksById) && tasksById.get(taskId) != null) {
			FileItem item = tasksById.get(taskId);
			item.setDuration(duration);
			item.setState(2);
			notifyTaskChanged(item, null);
		}
	}

	/**
	 * Same as pauseTask, except that the handle is cancelled rather than stopped and the state
	 * saved is 9.
	 */
	public void stopTask(String taskId)
	{
		long duration = 0;
		if (!CommonUtils.isMapEmpty(runningRequests)) {
			TaskHandle request = runningRequests.get(taskId);
			if (request != null) {
				request.cancel();
				duration = ((FileTransfer.TransferRequest) request).getDuration();
			}
			runningRequests.remove(taskId);
		}

		if (!CommonUtils.isMapEmpty(tasksById) && tasksById.get(taskId) != null) {
			FileItem item = tasksById.get(taskId);
			item.setDuration(duration);
			item.setState(9);
			notifyTaskChanged(item, null);
		}
	}

	/**
	 * offset and duration are passed on unchanged to uploadFile.
	 */
	public void startUpload(String baseUrl, final String taskId, String mimeType, String localPath, long offset, long duration, final FileTransfer.TransferCallback callback)
	{
		TaskHandle request = CloudDiskApi.uploadFile(baseUrl, taskId, mimeType, localPath, offset, duration, new FileTransfer.TransferCallback() {
			@Override
			public void onResult(int result, String msg, JSONObject response)
			{
				Logger.logError("result:" + result);
				ErrorCodes.isSuccess(result);
				if (callback != null) {
					callback.onResult(result, msg, response);
				}
			}

			@Override
			public void onProgress(String tag, long totalSize, long loadSize)
			{
				// Every progress report rewrites size and transferred bytes, sets state 1 and
				// persists the task found by its tag. Tags that are not in tasksById are ignored.
				Logger.logDebugMessage("totalSize:" + totalSize + ",loadSize:" + loadSize);
				FileItem task = tasksById.get(tag);
				if (task != null) {
					task.setSize(totalSize);
					task.setTrans(loadSize);
					task.setState(1);
					notifyTaskChanged(task, null);
				}
			}
		});

		if (runningRequests != null) {
			// The handle is registered only after uploadFile returns; isRunning stays true until
			// pause, stop or remove clears it.
			runningRequests.put(taskId, request);
		}
	}

	public interface SyncCallback
	{
		public void onResult(int result, List<FileItem> successTasks);
	}

	public interface TaskCallback
	{
		public void onTaskResult(int result, String taskId, int state);
	}

	/**
	 * On success the local task, if present, gets the reported state and is persisted. The
	 * listener is called whether or not the request succeeds.
	 */
	public boolean updateTaskStateOnServer(String token, final String id, final int state, final OnHttpResultListener listener)
	{
		return CloudDiskApi.reportUploadState(token, id, state, new OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject resultObj)
			{
				if (ErrorCodes.isSuccess(result)) {
					if (3 == state) {
						FileItem task = tasksById.get(id);
						if (task != null) {
							task.setState(state);
							notifyTaskChanged(task, null);
						}
					}
					else {
						FileItem task = tasksById.get(id);
						if (task != null) {
							task.setState(state);
							notifyTaskChanged(task, null);
						}
					}
				}
				if (listener != null) {
					listener.onHttpResult(result, resultObj);
				}
			}
		});
	}
}
