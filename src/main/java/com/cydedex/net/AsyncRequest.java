/*
 * Schedules background work onto a small pool of WorkThread objects and supplies helpers for JSON
 * result strings and for reading streams. postTask goes through a lazily created shared instance
 * with a single thread; subclasses such as HttpRequest hold their own pool. optimalThread puts a
 * new WorkThread in the first empty or stopped slot, and otherwise picks the least loaded thread.
 * stopWorkThread empties the pool, so the next call rebuilds it.
 */
package com.cydedex.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 异步操作类
 * 
 * 实现了异步请求的线程调度
 * */
public class AsyncRequest {

	public static final int BUFF_SIZE = 2048;
	public static final String ENCODIND = "UTF-8";
	public static final int MAX_THREAD_COUNT = 5;

	// ///////////////////////////////////////////

	public static final TaskHandle postTask(int what, Object cookie, AbsTask task) {
		return getWorkThread().addLast(what, cookie, task );
	}

	public static final WorkThread getWorkThread(){

		return getWorkInstance().optimalThread();
	}
	
	public static final AsyncRequest getWorkInstance(){
		if( sWorkInstance == null ){
			synchronized (AsyncRequest.class) {
				if( sWorkInstance == null ){
					sWorkInstance = new AsyncRequest(1);
				}
			}
		}
		return sWorkInstance;
	}
	
	
	
	// ///////////////////////////////////////////
	private static AsyncRequest sWorkInstance = null;
	
	private WorkThread[] mThreadPool = null;
	private final int mThreadCount;
	
	/**
	 * Clamps the thread count to 1..MAX_THREAD_COUNT, so 0 becomes 1 and 9 becomes 5.
	 */
	public AsyncRequest(int count) {
        if( count < 1){
        	count = 1;
        }else if( MAX_THREAD_COUNT < count ){
        	count = MAX_THREAD_COUNT;
        }
    	mThreadCount = count;
	}	
	
	public AsyncRequest(){
		this( 2 );
	}
	
	public WorkThread optimalThread() {
		if( mThreadPool == null ){
			mThreadPool = new WorkThread[mThreadCount];
			for (int i = 0; i < mThreadCount; i++) {
				mThreadPool[i] = null;
			}
		}
		
		WorkThread ret = null;
		// Example with running threads holding 3, 1 and 0 tasks: ret moves to the second thread,
		// then to the third, and the third is returned. The zero check tests the best thread so
		// far before the current one, so the scan stops early only once an idle thread has already
		// been chosen.
		for (int i = 0; i < mThreadPool.length; i++) {

			WorkThread work = mThreadPool[i];
			
			if( work == null || !work.isRunning() ){
				mThreadPool[i] = new WorkThread();
				ret = mThreadPool[i];
				break;
			}

			if (ret == null) {
				ret = work;
			}
			
			if( ret.taskCount() == 0 ){
				break;
			}
			
			if( work.taskCount() < ret.taskCount() ){
				ret = work;
			}
		} // for
		
		return ret;
		
	}
	
	public void stopWorkThread(){
		if( mThreadPool != null ){
			for (int i = 0; i < mThreadPool.length; i++) {
				WorkThread work = mThreadPool[i];
				if( work != null ){
					work.clearTask();
					work.Stop();
					mThreadPool[i] = null;					
				}
			}
			// Dropping the array makes the next optimalThread call build fresh slots.
			mThreadPool = null;
		}
	}
	
	/**
	 * Produces {"result":"<code>"} with the code as a string, or null if building the JSON fails.
	 */
	public static final String resultOfError(int result){
        JSONObject jsonObj = null;
        String strResult = null;
		try{
			jsonObj = new JSONObject();
			jsonObj.put("result", ""+result);
			strResult = jsonObj.toString();
		}catch ( Exception ex ){
			// ignore
		}
        return strResult;
	}
	
	public static final String resultOfSuccess(){
        JSONObject jsonObj = null;
        String strResult = null;
		try{
			jsonObj = new JSONObject();
			jsonObj.put("result", "ok");
			strResult = jsonObj.toString();
		}catch ( Exception ex ){
			// ignore
		}
        return strResult;
	}	

	/**
	 * Reads the stream to its end in BUFF_SIZE chunks and decodes the bytes as UTF-8; returns null
	 * on IOException. Only the buffer is closed here; the caller owns and closes inStream.
	 */
	public static final String inStreamToString(InputStream inStream) {
		String strResult = null;
		ByteArrayOutputStream outStream = null;
		try {
			byte[] buff = new byte[BUFF_SIZE];
			int len;
			outStream = new ByteArrayOutputStream();

			while ((len = inStream.read(buff)) != -1) {
				outStream.write(buff, 0, len);
			}
			byte[] data = outStream.toByteArray();
			strResult = new String(data, ENCODIND);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSafely(outStream);
		}
		return strResult;
	}

	///////////////////////
	public static final void closeSafely(Closeable file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
