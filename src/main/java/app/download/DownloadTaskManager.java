/*
 * Holds one DownloadTask per download URL and forwards pause, start and cancel requests to them by
 * that key. DownloadManager2 adds tasks here with a callback and a change listener, then drives
 * them through the same URL keys.
 */
package app.download;

import android.text.TextUtils;

import app.files.FileItem;
import app.util2.DownloadRequest;
import app.util2.StorageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadTaskManager {
    // 单例
    private static DownloadTaskManager instance;
    
    /**
     * Keyed by download URL; addTask replaces an existing entry for the same URL.
     */
    private Map tasks = new HashMap<>();
    
    public static DownloadTaskManager getInstance() {
 	   
 	   if (instance == null) {
 		   synchronized (DownloadTaskManager.class) {
 			   if (instance == null) {
 				   instance = new DownloadTaskManager();
 			   }
 		   }
 	   }
 	   return instance;
    }
    
    public void pauseAll() {
    	
    	 Set<Map.Entry<String, DownloadTask>> sets = tasks.entrySet();         
         for(Map.Entry<String,DownloadTask> entry: sets){       
        	 entry.getValue().pause();
         }  	
    }
    
    /**
     * Reflects only the last listed id that is present: isRunning(a, b) with a running and b
     * present but idle returns false; when no id is present the result is false.
     */
    public boolean isRunning(String... ids) {
    	boolean isRunning = false;
        for (String id: ids) {
            if(tasks.containsKey(id)){
        	
        		isRunning = ((DownloadTask)tasks.get(id)).isRunning();
            }
        }
    	
    	return isRunning;
    }
    
    public void addTask(String downloadUrl, String directory, String fileName, FileItem fileItem, DownloadCallback callback,TaskChangeListener taskChangeListener) {
   	        
    	// An empty or null directory falls back to the default cloudMemory folder.
    	if(TextUtils.isEmpty(directory)) {
    		
    		directory = StorageUtils.getDirPath("/evdavel/cloudMemory/");
    	}
    	DownloadRequest request = new DownloadRequest(downloadUrl, directory, fileName);
	    tasks.put(downloadUrl, new DownloadTask(request,fileItem, callback,taskChangeListener));
    	
    }
    
    public boolean containsTask(String downloadUrl) {
    	
    	return tasks.get(downloadUrl) != null;
    }
    
    /**
     * For each id found, calls cancel() on its task; unknown ids are skipped.
     */
    public void start(String... ids) {
        for (String id: ids) {
            if(tasks.containsKey(id))
              ((DownloadTask)tasks.get(id)).cancel();
        }
    }

    public void pause(String... ids) {

        for (String id: ids) {
            if(tasks.containsKey(id))
                ((DownloadTask)tasks.get(id)).pause();
        }
    }

    /**
     * For each id found, calls start() on its task; unknown ids are skipped.
     */
    public void cancel(String... ids) {
    	 
        for (String id: ids) {
            if(tasks.containsKey(id))
                ((DownloadTask)tasks.get(id)).start();
        }
    }

}
