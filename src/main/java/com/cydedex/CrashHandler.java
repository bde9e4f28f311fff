/*
 * Replaces the process's default uncaught-exception handler with one shared instance that
 * remembers the previous default. On a crash it gathers the app version and the Build fields into
 * mInfos. It then starts a thread that uploads a shortened stack trace through RecordApi and
 * writes the full report to a file, fires the restart action, and after a 1.5 second pause exits
 * the app through ActivityStack. None of this applies unless initUncaughtExceptionHandler has run
 * before the crash.
 */
package com.cydedex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import app.api.RecordApi;
import app.util2.StorageUtils;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.support.util.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler extends Exception implements Thread.UncaughtExceptionHandler {
	private static final long serialVersionUID = 1L;
	
	public static final byte TYPE_NETWORK = 1;
	public static final byte TYPE_SOCKET = 2;
	public static final byte TYPE_HTTP_CODE = 3;
	public static final byte TYPE_HTTP_ERROR = 4;
	public static final byte TYPE_XML = 5;
	public static final byte TYPE_IO = 6;
	public static final byte TYPE_RUN = 7;
	public static final byte TYPE_JSON = 8;

	private static final boolean PRINT = true;
	/**
	 * Filled by collectDeviceInfo and read by saveExceptionLog; a repeated crash overwrites the
	 * same keys rather than adding new ones.
	 */
	private Map<String, String> mInfos = new HashMap<String, String>();
	private Context mContext;
	/**
	 * Captured in the constructor, so it holds whatever default handler existed when the singleton
	 * was first created, before this instance replaced it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static CrashHandler mExceptionHandler;

	private CrashHandler(Context context) {
		super();
		this.mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * A failed version lookup is ignored. Each Build field is added under its own name, and a
	 * field whose read or toString throws, such as one holding null, is skipped without stopping
	 * the loop.
	 */
	private void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
			    String versionCode = pi.versionCode + "";
				mInfos.put("versionName", versionName);
				mInfos.put("versionCode", versionCode);
			}
		} catch (Exception e) {
		}
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				String name = field.getName();
				String value = field.get(null).toString();
				mInfos.put(name, value);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the instance lazily; the context from the first call is kept, and contexts passed on
	 * later calls are ignored.
	 */
	public static CrashHandler getAppExceptionHandler(Context context) {
		if(mExceptionHandler == null) {
			mExceptionHandler = new CrashHandler(context);
		}
		return mExceptionHandler;
	}

	/**
	 * Returns false only for a null throwable. Otherwise it returns true right after starting the
	 * worker thread and sending the restart, without waiting for the upload or the file write.
	 */
	private boolean handleException(final Throwable throwable) {
		if (throwable == null) {
			return false;
		}
		collectDeviceInfo(mContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this plain worker thread a Looper of its own, since it starts without one;
				// loop is never called on it.
				Looper.prepare();
                sendCrashLog2PM(throwable);
				saveExceptionLog(throwable);
			}
		}).start();
		restartApp();
		return true;
	}

	public static void initUncaughtExceptionHandler(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(getAppExceptionHandler(context));
	}
	
	public static void restartApp() {
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity; the PendingIntent uses request code 11 and no
		// flags.
		Intent restartIntent = new Intent(BrandConfig.restartAction);
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartPendingIntent = PendingIntent.getActivity(CydedexApp.getContext(), 11, restartIntent, 0);
		try {
			restartPendingIntent.send();
		} catch (PendingIntent.CanceledException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Writes key=value lines and then the trace, with each cause printed again on its own after
	 * the full trace. The file is named "crash-", the formatted time, "-", the millisecond
	 * timestamp and ".log". The name is returned even when external storage is not mounted and
	 * nothing is written, and null is returned when writing fails.
	 */
	private String saveExceptionLog(Throwable throwable) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : mInfos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}
		
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		for (Throwable cause = throwable.getCause(); cause != null; cause = cause
				.getCause()) {
			cause.printStackTrace(printWriter);
		}
		printWriter.close();
		sb.append(writer.toString());
		Logger.logInfoMessage("crash info = " + sb.toString());
		try {
			long timestamp = System.currentTimeMillis();
			SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String time = formatTime.format(new Date());
			String fileName = "crash" +"-" + time + "-" + timestamp + ".log";
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {	
				String path = StorageUtils.getDirPath("/primarycam/crash/");
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					fos.write(sb.toString().getBytes());
					fos.flush();
				} finally {
					fos.close();
				}
			}
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void sendCrashLog2PM(Throwable ex){
		try {
			// 解析异常信息
			Writer info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);
			ex.printStackTrace(printWriter);
			for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
			{
				cause.printStackTrace(printWriter);
			}
		
			printWriter.close();
			String result = info.toString();
			JSONArray array = new JSONArray();
			JSONObject obj = new  JSONObject();
			//the max length of the exception info should little then 2048
			if(result.length()>2048) {
				obj.put("exception", result.substring(0, 2000));
			}
			else {
				obj.put("exception", result);
			}
			array.put(obj);
			//submit the crash info
			RecordApi.submitRecordsDefault("APP_CRASHES", null, "crash", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// For a non-null throwable handleException returns true, so the else branch sleeps 1.5
		// seconds, giving the worker thread time to work, and then exits the app even if the sleep
		// is interrupted. The previous default handler is reached only for a null throwable.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			} finally {
				ActivityStack.exitApp(CydedexApp.getInstance());
			}
		}
	}
}
