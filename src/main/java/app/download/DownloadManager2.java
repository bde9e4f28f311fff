/*
 * Tracks cloud-disk downloads by file id: each request becomes a FileItem kept in the downloads
 * map, written through FileTaskDao and registered with DownloadTaskManager under its download URL
 * together with a TaskCallback. The callbacks update the item's state or trans value, persist it,
 * and call scheduleNext, which clears the running flag and starts a waiting state-0 item, so each
 * scheduling pass starts at most one. init must run first because it sets taskManager and dbHelper
 * and reloads saved download items, turning unfinished ones into state 2. Paused time is
 * accumulated in DecodePrefs under keyPrefix plus the id and read back when the same id is
 * downloaded again.
 */
package app.download;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import account.DaoTaskRunner;
import account.LoginManager;

import app.files.FileItem;
import app.files.FileTaskDao;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import app.util2.StorageUtils;

public class DownloadManager2 implements TaskChangeListener {
    // 单例
    public static DownloadManager2 instance;
    
    private DownloadTaskManager  taskManager;
    
    private FileTaskDao dbHelper;
    
    /**
     * Every known download item keyed by file id; callbacks, scheduling and getAllTasks read it,
     * while DownloadTaskManager keys the same tasks by download URL instead.
     */
    private HashMap downloads  = new HashMap<>();
    /**
     * True from the moment startNextPending hands a state-0 item to the task manager until a
     * callback calls scheduleNext; while true, startNextPending does nothing.
     */
    private boolean running;
    /**
     * Prefix of the DecodePrefs key holding a file's accumulated paused duration, e.g. id 42 uses
     * cloudMemory_download_42.
     */
    private final String   keyPrefix = "cloudMemory_download_";
	/**
	 * Bound to one file id; each event looks the item up in downloads again instead of holding a
	 * reference to it.
	 */
	private class TaskCallback implements DownloadCallback {
	    
	    private String downloadId;
	    public TaskCallback(String downloadId){
	    	this.downloadId = downloadId;
	    }
		/**
		 * Only updates the in-memory trans value, narrowed to int; nothing is written to the
		 * database here.
		 */
		public void onProgress(long progress) {
			Logger.logDebugMessage("dddddddddddddddd?onProgress>" + progress + 
					"    >" + downloadId);
			
			FileItem item = getTask(downloadId);
			if(item != null) {
		        item.setTrans((int)progress);
			}
	    }

		public void onCancel() {
			Logger.logDebugMessage("dddddddddddddddd?onCancel>" + downloadId);
			// An id no longer in downloads is ignored: no state change, no database write and no
			// rescheduling.
			if (downloads.get(downloadId) != null) {
				
				FileItem item = getTask(downloadId);			
	            item.setState(9);//cancel	
	            
	            dbHelper.updateState(item, null);
	            
	            scheduleNext(); 
			}
	    }

		public void onFinished() {
			
			Logger.logDebugMessage("dddddddddddddddd?onFinished>" + downloadId);
	    	FileItem item = getTask(downloadId);
	    	// State 3 is the same value saveCompletedFile gives a file that is already on disk.
	    	item.setState(3);
	    	
			dbHelper.updateState(item, null);
	    	
	    	scheduleNext();
	    	
	    	
	    }

		public void onPause() {
			
			Logger.logDebugMessage("dddddddddddddddd?onPause>" + downloadId);
			FileItem item = getTask(downloadId);
			// Only items in state 0 or 1 are paused; an unknown id or any other state leaves
			// everything unchanged and does not reschedule.
			if(item != null && (item.getState() == 0 || item.getState() == 1)) {	
				item.setState(2);
				
				// Times are in seconds, and the time since createTime is added to the stored
				// duration: createTime 1000, handleTime 1060 and a previous duration of 30 give
				// 90.
				item.setHandleTime(System.currentTimeMillis() / 1000);
				long duration = item.getHandleTime() - item.getCreateTime();
				duration += item.getDuration();

				item.setDuration(duration);
				dbHelper.updateState(item, null);
				
				// Saved so a later startDownload for the same id starts from this duration.
				DecodePrefs.putDecodeLong(keyPrefix + downloadId, duration);
				
                scheduleNext();
			}
		}
	 }
	
    /**
     * Clearing running first is required; otherwise startNextPending would return without starting
     * anything.
     */
    private void scheduleNext() {
        running = false;
        startNextPending();
    }
    
    //把下载的文件赋值到下载目录
    private void saveCompletedFile(String id, String name, File file){
    	
        // The copy lands in the source file's directory under the new name, e.g. a(1).txt next to
        // a.txt.
        File newFile = new File(file.getParentFile().getAbsoluteFile(),name);
        
        String path = newFile.getAbsolutePath();
        
        CommonUtils.copyFile(file.getAbsolutePath(), path);

        FileItem fileItem = new FileItem();

        fileItem.setId(id);
        fileItem.setName(name);
        // The MIME type comes from the extension of the new path; when no type maps to it,
        // getMimeTypeFromExtension gives null.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        fileItem.setMime(mimeTypeMap.getMimeTypeFromExtension(ext));
        fileItem.setSize(newFile.length());
        fileItem.setState(3);

        String hash = FileNameUtil.getFileHash(path);
        fileItem.setHash(hash);
        fileItem.setIsDownload(true);
        fileItem.setPath(path);
        // lastModified is in milliseconds, so dividing by 1000 stores seconds like the other time
        // fields.
        fileItem.setCreateTime(newFile.lastModified() / 1000);

        // Stored in downloads but never added to taskManager, so it has no download task behind
        // it.
        downloads.put(id, fileItem);
        // 保存进数据库
        saveTask(id, fileItem);
    }
    
    /**
     * Inserts (id) before the last dot and, while that name exists, retries with id + 1 from the
     * original name: a.txt becomes a(1).txt, then a(2).txt if a(1).txt exists.
     */
    private String uniqueFileName(String dir,String name,int id){
    	String destName = name;
		int dot = name.lastIndexOf(".");
		// 没有扩展名时追加在末尾
		if (dot < 0) {
			dot = name.length();
		}
		StringBuffer b = new StringBuffer(name);
		b.insert(dot, "("+id+")");
		destName = b.toString();
		File f = new File(dir, destName);
		if (f.exists()) {
			return uniqueFileName(dir,name,id + 1);
		}
		return destName;
    }
    
    //保存新建的任务
    private void saveTask(final String id,final FileItem item) {

    	// 转义单引号，避免拼接SQL被注入
    	String safeId = id == null ? null : id.replace("'", "''");
    	// Looks up the cloud_memory table by id; the DAO's updateState is called when a row exists
    	// and its removeTask otherwise.
    	final StringBuffer sql = new StringBuffer("select * from ").append(
                "cloud_memory").append(" where id='").append(
                        safeId + "'");
    	
    	dbHelper.queryByServer(sql.toString(), 
        		new DaoTaskRunner.ListCallback() {
    					@Override
    					public void onResult(List tasks) {
    						
    						if (tasks != null && tasks.size() > 0) {
    							
    							dbHelper.updateState(item, null);
    						}else {
    							
    							dbHelper.removeTask(item, null);
    						}
    					}
        		});
    }
    
    //开始下载任务
    private void startDownload(String filePath,String name,String id) {
    	
        // Restores any paused duration saved by onPause for this id, or 0 for a new one.
        long duration = DecodePrefs.getDecodeLong(keyPrefix + id, 0);
        //下载地址	
        String downloadUrl = buildDownloadUrl(id);
        
        FileItem fileItem = new FileItem();
        fileItem.setId(id);
        fileItem.setName(name);
        
        fileItem.setState(0);//准备
        fileItem.setIsDownload(true);
        fileItem.setDuration(duration);   
        
        fileItem.setDownloadUrl(downloadUrl);
        
        // Replaces any earlier item with the same id in downloads.
        downloads.put(id, fileItem);
        
        saveTask(id, fileItem);
        
        // The task manager keys this task by downloadUrl, not by id.
        taskManager.addTask(downloadUrl, filePath, name, fileItem, new TaskCallback(id),this);
        //进入下载队列
        startNextPending();
    	
    }
    
    /**
     * Double-checked lazy creation; the returned manager still needs init before use.
     */
    public static DownloadManager2 getInstance() {
    	   
    	   if (instance == null) {
    		   synchronized (DownloadManager2.class) {
    			   if (instance == null) {
    				   instance = new DownloadManager2();
    			   }
    		   }
    	   }
    	   return instance;
    }
    
    //添加下载任务到下载列表
    public void addDownloadFromJson(String id,String data) {
    	  	
    	// data is JSON whose name, size and hash fields are read through RequestParams.
    	RequestParams params = new Gson().fromJson(data, RequestParams.class);
    	
    	String dirPath = StorageUtils.getDirPath("/evdavel/cloudMemory/");
    	// Names that resolve outside the download directory, such as ../x, are logged and dropped
    	// without creating a task.
    	if (!isInsideDir(dirPath, params.getName())) {
    		Logger.logDebugMessage("invalid download file name>" + id);
    		return;
    	}
    	File f = new File(dirPath,params.getName());
		
		if (f.exists()) {
			
			// The existing file is never overwritten: both outcomes below use a numbered name such
			// as a(1).txt.
			String newName = uniqueFileName(dirPath,params.getName(),1);
			
			// An existing file with the same size and upper-case hash counts as already downloaded
			// and is registered as a copy. A size that is not a number makes parseLong throw.
			if(f.length() == Long.parseLong(params.getSize()) && 
					FileNameUtil.getFileHash(f.getAbsolutePath()).toUpperCase().equals(params.getHash())){
				
				// The existing file is copied under newName and recorded as completed, so no
				// network download happens.
				saveCompletedFile(id,newName,f);
				
				return;
			}
			startDownload(dirPath,newName,id);
			
		}else {
			
			startDownload(dirPath,params.getName(),id);
		}

    }
  
    //判断文件是否位于目录内
    private static boolean isInsideDir(String dir, String name) {
    	try {
    		// Canonical paths resolve .. and symbolic links before the comparison.
    		String base = new File(dir).getCanonicalPath();
    		String target = new File(dir, name).getCanonicalPath();
    		// Appending the separator keeps a sibling such as /data/cloudMemory2 from matching the
    		// base /data/cloudMemory.
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.startsWith(prefix);
    	} catch (IOException e) {
    		// Any failure to resolve the paths counts as outside.
    		return false;
    	}
    }
  
    //启动下一个等待中的任务
    public void startNextPending() {
    	
    	// HashMap iteration order is unspecified, so which of several state-0 items is started
    	// first is not defined.
    	if(!running)
        for (Map.Entry<String, FileItem> entry : (Set<Map.Entry<String, FileItem>>) downloads.entrySet()) {
        	  
        	FileItem item = entry.getValue(); 
        	
        	if (item.getState() == 0) { 
        		
        		// Passes the item's URL to taskManager.cancel, which in DownloadTaskManager calls
        		// start() on the DownloadTask stored under that URL.
        		taskManager.cancel(item.getDownloadUrl());
        		
        		// Set only when a state-0 item was found; with none, running stays false.
        		running = true;
        		break;
        	}
        }            

    }
        
    /**
     * Must run before any method that uses taskManager or dbHelper; the saved items arrive later
     * through the DAO callback.
     */
    public  void init() {
        // 重置下载中标志
        running = false;
        taskManager = DownloadTaskManager.getInstance(); 
        dbHelper = FileTaskDao.getInstance();

        dbHelper.queryAll(new DaoTaskRunner.ListCallback() {
            public void onResult(List objects) {
                Iterator it = objects.iterator();
                while (it.hasNext()) {
                    FileItem task = ( FileItem) it.next();
                    // Only download items are loaded; other rows from queryAll are ignored.
                    if (task.isIsDownload()) {
                    	
                    	//未完成的下载先置为2暂停
                        if (task.getState() == 1 || task.getState() == 0) {
                        	
                            task.setState(2);
                            
                        }
                        String strId = task.getId();
                        downloads.put(strId, task);
                        
                        // Restored items are registered but not started, because startNextPending
                        // picks only state 0 and the loop above leaves no loaded item in that
                        // state.
                        taskManager.addTask(task.getDownloadUrl(), task.getPath(), task.getName(), task, new TaskCallback(strId),DownloadManager2.this);
                       
                    }
                }
            }
        });    	
    	
    }
    
    /**
     * Returns a new list in HashMap order; changing it does not change downloads.
     */
    public List getAllTasks() {
        List tasks = new ArrayList();
        for (Map.Entry<String, FileItem> entry : (Set<Map.Entry<String, FileItem>>) downloads.entrySet()) {
        	
            tasks.add(entry.getValue());
        }
        return tasks;
    }

	@Override
	public void onTaskChanged(FileItem fileItem) {

		// Every change a task reports is written straight to the database.
		dbHelper.updateState(fileItem, null);
	}

	/**
	 * This and hasTask take a download URL, the task manager's key, whereas containsTask and
	 * getTask take a file id.
	 */
	public boolean isTaskRunning(String downloadUrl) {
		
		return taskManager.isRunning(downloadUrl);
	}

	public boolean hasTask(String downloadUrl) {

		return taskManager.containsTask(downloadUrl);
	}
	
	public boolean containsTask(String id) {
		
		return downloads.get(id) != null;
	}

	/**
	 * The task manager looks strId up among its URL keys and ignores it when absent.
	 */
	public void pauseTask(String strId) {
		
		taskManager.pause(strId);
	}
	
	public  FileItem getTask( String id) {
        return (FileItem) downloads.get(id);
    }
	
	public void pauseAll() {
		
		taskManager.pauseAll();
	}

	/**
	 * taskManager.start calls cancel() on the DownloadTask found under strId.
	 */
	public void startTask(String strId) {
		
		taskManager.start(strId);
	}

	public String getDownloadUrl(String downloadId) {
		
		// Throws NullPointerException for an unknown id, since getTask then returns null.
		return getTask(downloadId).getDownloadUrl();
	}
	public void removeTask(final String id) {
		
		    FileItem item = (FileItem)downloads.get(id);
		
			// The item leaves downloads only when the DAO callback runs, whatever success is; its
			// task stays in the task manager.
			dbHelper.updateTask(item,new DaoTaskRunner.BooleanResultCallback() {
					@Override
					public void onResult(boolean success) {

							downloads.remove(id);
					}
			});	
			
			// The saved paused duration is cleared right away, before the DAO callback.
			DecodePrefs.removeDecodeValue(keyPrefix + id);		
	}
	
	/**
	 * Example: id 42 gives the cloud-disk host followed by /clouddisk/download?file_id=42&tokenid=
	 * and the current token.
	 */
	public String buildDownloadUrl(String id) {

		StringBuilder url = new StringBuilder(
				UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK))
				.append("/clouddisk/download").append("?file_id=")
				.append(id);
		
		// 日志中不输出token
		Logger.logDebugMessage("rrrrrrrrrrrrr>" + url.toString());
		url.append("&tokenid=")
				.append(LoginManager.getToken());
		return url.toString();
	}
}
