/*
 * Runs HTTP file downloads and multipart POST uploads as queued tasks on one lazily created
 * LoadRequest instance. The static Add* methods go through getInstance and addTask, which wrap the
 * request in a task object and hand it to optimalThread().addFirst. Each task's onRun does the
 * blocking network work, and its onCallback passes the outcome to the caller's listener. Tasks
 * share only a volatile cancel flag, which onRun checks between steps and on every buffer. Codes
 * used here are -2 for a socket timeout, -3 for other exceptions, -5 when a run ends before a
 * result is set, and the HTTP code for a non-200 download.
 */
package com.cydedex.net;

import android.text.TextUtils;

import com.cydedex.support.util.Utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载或上传</br>
 */
public class LoadRequest extends AsyncRequest {

	/** 附加参与post请求中 */
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CONTENT_TYPE = "multipart/form-data";
	private static final String CHARSET = "UTF-8";
	/**
	 * Created once per class load and shared by every upload; the same value must appear in the
	 * Content-Type header and between every part of the body.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString();


	/** 图片类型 */
	private static final String IMAGE_CONTENT_TYPE = "image/jpeg";

	/** 音频类型 */
	private static final String AUDIO_CONTENT_TYPE = "audio/wav";

	/** 默认未知类型 */
	private static final String FILE_CONTENT_TYPE = "application/octet-stream";

	/** sync 异步处理句柄 */
	protected static volatile LoadRequest sInstance = null;


	/**
	 * A caller passing one of the Process subtypes also receives onProcess with the total size, or
	 * -1 while it is unknown, and the bytes moved so far.
	 */
	public interface OnProcessDownloadListener extends OnDownloadListener {
		public void onProcess(long total, long current);
	}

	public interface OnProcessUploadListener extends OnUploadListener {
		public void onProcess(long total, long current);

	}

	public interface OnUploadListener {
		public void onResult(int result, JSONObject aJson);
	}


	public interface OnDownloadListener {
		public void onResult(int result, File aFile);
	}

	/**
	 * 添加一个下载当请求
	 * @param url 下载地址(必须不能为空)
	 * @param aListener 添加回调
	 * @return 如果添加成功，返回一个任务句柄{@link TaskHandle},取消时使用
	 */
	public static TaskHandle AddDownloadTask(String url, OnDownloadListener aListener) {
		return AddDownloadTask(url, null, aListener);
	}

	/**
	 * 添加一个下载当请求
	 * @param url 下载地址(必须不能为空)
	 * @param file 保存本地的文件
	 * @param aListener 添加回调
	 * @return 如果添加成功，返回一个任务句柄{@link TaskHandle},取消时使用
	 */
	public static TaskHandle AddDownloadTask(String url, String file, OnDownloadListener aListener) {
		return getInstance().addTask(url, file, aListener);
	}

	/**
	 * 添加一个上传请求
	 */
	public static TaskHandle AddUploadTask(UploadParam params, OnUploadListener aListener) {
		return getInstance().addTask(params, aListener);
	}

	/**
	 * 添加一个下载当请求
	 * @param url 下载地址(必须不能为空)
	 * @param file 保存本地的文件
	 * @param listener 添加回调，此回调能获取进度
	 * @return 如果添加成功，返回一个任务句柄{@link TaskHandle},取消时使用
	 */
	public static TaskHandle AddProcessDownloadTask(String url, String file, OnProcessDownloadListener listener) {
		return getInstance().addTask(url, file, listener);
	}


	/**
	 * 添加一个上传请求
	 * @param aListener 添加回调，此回调能获取进度
	 */
	public static TaskHandle AddProcessUploadTask(UploadParam aParams, OnProcessUploadListener aListener) {
		return getInstance().addTask(aParams, aListener);
	}

	/**
	 * Double-checked locking: the volatile field makes the constructed instance visible to other
	 * threads, and the local copy avoids a second volatile read on the fast path.
	 */
	protected static LoadRequest getInstance() {

		LoadRequest local = sInstance;
		if (local == null) {
			synchronized (LoadRequest.class) {
				local = sInstance;
				if (local == null) {
					local = new LoadRequest();
					sInstance = local;
				}
			}
		}

		return local;
	}

	/**
	 * 停止文件加载
	 */
	public static void stopAllTask() {
		LoadRequest local;
		// The instance is swapped out under the same lock getInstance uses, so the next Add* call
		// builds a new instance; the old worker is stopped outside the lock.
		synchronized (LoadRequest.class) {
			local = sInstance;
			sInstance = null;
		}
		if (local != null) {
			local.stopWorkThread();
		}
	}



	/**
	 * down file task
	 */
	protected TaskHandle addTask(String url, String file, OnDownloadListener aListener) {
		// A null or empty url queues nothing and returns a null handle.
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		return optimalThread().addFirst(0, url, new DownloadTaskImpl(file, aListener));
	}


	/**
	 * upload file
	 */
	protected TaskHandle addTask(UploadParam params, OnUploadListener aListener) {
		if (params == null) {
			return null;
		}

		return optimalThread().addFirst(0, params, new UploadTaskImpl(aListener));
	}


	private LoadRequest() {
	}

	/**
	 * cancel only raises the flag; a running onRun notices it at its next check, which during a
	 * transfer comes after at most one 2048-byte buffer.
	 */
	abstract static class LoadTask implements RunTask {
		volatile boolean mIsCancelled = false;

		@Override
		public boolean cancel() {
			mIsCancelled = true;
			return true;
		}

		public boolean isCancelled() {
			return mIsCancelled;
		}
	}


	class DownloadTaskImpl extends LoadTask {

		final String mSavePath;
		final OnDownloadListener mLoadListener;
		final OnProcessDownloadListener mProcessListener;
		final boolean mQueryFileSize;

		/**
		 * Stays -1 unless a progress listener asked for the size; getContentLength also gives -1
		 * when the server sends no length.
		 */
		protected long mTotalSize = -1;


		public DownloadTaskImpl(String aPath, OnDownloadListener aListener) {
			mSavePath = aPath;
			mLoadListener = aListener;
			if (mLoadListener instanceof OnProcessDownloadListener) {
				mProcessListener = (OnProcessDownloadListener) mLoadListener;
			} else {
				mProcessListener = null;
			}
			mQueryFileSize = mProcessListener != null;
		}

		public Object onRun(int what, Object args) {
			DownloadResult ret = new DownloadResult();

			FileOutputStream fileOut = null;
			BufferedInputStream bufIn = null;

			InputStream is = null;
			HttpURLConnection mHttpConn = null;

			// The do/while(false) lets every early break fall through to the stream cleanup below.
			do {

				if (isCancelled()) {
					break;
				}

				try {
					String url = (String) args;
					URL mUrl = new URL(url);
					mHttpConn = (HttpURLConnection) mUrl.openConnection();

					mHttpConn.setReadTimeout(60000);
					mHttpConn.setConnectTimeout(8000);
					// Blocks until the response headers arrive, within the 8 s connect and 60 s
					// read timeouts set above.
					int responseCode = mHttpConn.getResponseCode();
					if (isCancelled()) {
						break;
					}
					// For example a 404 reply leaves result 404 and file null, and no local file
					// is created.
					if (responseCode != 200) {
						ret.result = responseCode;
						break;
					}

					is = mHttpConn.getInputStream();

					bufIn = new BufferedInputStream(is);

					if (isCancelled() || bufIn == null) {
						break;
					}

					//创建本地文件
					ret.file = createLocalFile(mSavePath);

					if (isCancelled() || ret.file == null) {
						break;
					}

					// Only a progress listener needs the total, so the length is read only in that
					// case.
					if (mQueryFileSize) {
						mTotalSize = mHttpConn.getContentLength();
					}

					fileOut = new FileOutputStream(ret.file);

					byte[] buffer = new byte[2048];
					int size;

					long loadSize = 0;
					while (true) {

						if (isCancelled()) {
							break;
						}

						if ((size = bufIn.read(buffer)) == -1) {
							break;
						}

						fileOut.write(buffer, 0, size);

						loadSize += size;

						notifyProcessListener(loadSize);
					}


					// A cancel during the transfer deletes the partial file and reports a null
					// file with result still -5.
					if (isCancelled()) {
						if (ret.file.exists()) {
							ret.file.delete();
						}

						ret.file = null;

						break;
					}


					fileOut.flush();

					// When the server gave no length, the total becomes the bytes read, so the
					// listener gets a final call such as (5000, 5000).
					if (0 < loadSize && mTotalSize < 0) {
						mTotalSize = loadSize;
						notifyProcessListener(loadSize);
					}

					ret.result = 0;
				} catch (SocketTimeoutException ste) {
					ste.printStackTrace();
					ret.result = -2;
					ret.file = null;
				} catch (Exception e) {
					e.printStackTrace();
					ret.result = -3;
					ret.file = null;
				}

			} while (false);
			/*
			 * 关闭文件流
			 */
			closeSafely(bufIn);
			closeSafely(fileOut);
			if (mHttpConn != null) {
				mHttpConn.disconnect();
			}

			return ret;
		}

		public void onCallback(Object obj) {
			try {
				if (mLoadListener != null) {
					DownloadResult ret = (DownloadResult) obj;
					mLoadListener.onResult(ret.result, ret.file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		class DownloadResult {
			/**
			 * -5 is what the listener sees when the task is cancelled before any other result is
			 * set.
			 */
			public int result = -5;
			public File file = null;
		}

		/** 创建本地文件*/
		private File createLocalFile(String savePath) {
			File file = null;
			while (true) {

				try {
					// No save path (the two-argument AddDownloadTask) gives a new temporary file.
					file = savePath == null ? File.createTempFile("download", null) : new File(savePath);
					// An existing file at the save path is reused; the FileOutputStream opened
					// later truncates it.
					if (!file.exists()) {
						file.createNewFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
					file = null;
				}
				break;
			}

			return file;
		}

		private void notifyProcessListener(long current) {
			if (mProcessListener != null) {
				mProcessListener.onProcess(mTotalSize, current);
			}
		}

	}


	/**
	 * Static, so unlike DownloadTaskImpl it holds no reference to the LoadRequest instance.
	 */
	static class UploadTaskImpl extends LoadTask {
		public UploadTaskImpl(OnUploadListener aListener) {
			mLoadListener = aListener;
			if (mLoadListener instanceof OnProcessUploadListener) {
				mProcessListener = (OnProcessUploadListener) mLoadListener;
			} else {
				mProcessListener = null;
			}
			mQueryFileSize = mProcessListener != null;
		}

		final OnUploadListener mLoadListener;
		final OnProcessUploadListener mProcessListener;
		final boolean mQueryFileSize;

		protected long mTotalSize = -1;

		public Object onRun(int what, Object args) {

			UploadParam params = (UploadParam) args;
			// onCallback parses this string as JSON. If it does not parse, the listener gets the
			// -3 error.
			String ret = resultOfError(-5);

			DataOutputStream out = null;
			InputStream inStream = null;
			FileInputStream fis = null;

			do {

				if (isCancelled()) {
					break;
				}

				try {

					URL url = new URL(params.getUrl());
					HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setDoInput(true);
					httpConn.setDoOutput(true);
					httpConn.setUseCaches(false);

					//设置http header
					httpConn.setRequestMethod("POST");
					httpConn.setRequestProperty("Charset", CHARSET);
					httpConn.setRequestProperty("connection", "keep-alive");
					httpConn.setReadTimeout(params.readTimeout);
					httpConn.setConnectTimeout(params.connectTimeout);

					// The boundary in this header must match the one written before each part and
					// in the closing line.
					httpConn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

					out = new DataOutputStream(httpConn.getOutputStream());

					if (isCancelled() || out == null) {
						break;
					}

					// Form fields go out as parts before the file part; if there are none, the
					// file part comes first.
					writeParams(out, params);

					File file = params.getUploadFile();

					if (isCancelled() || file == null) {
						break;
					}

					// Writes only the part headers; the raw file bytes follow directly in the loop
					// below.
					writeProperty(out, params.fileKey(), file, params.fileType());

					if (mQueryFileSize) {
						mTotalSize = file.length();
					}

					long current = 0;

					fis = new FileInputStream(file);
					int count;
					//now send file stream
					byte[] buffer = new byte[2048];
					while (!isCancelled() && (count = fis.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						current += count;

						//notify progress
						notifyProcessListener(current);
					}

					/*
					 * cancelled
					 */
					if (isCancelled()) {
						break;
					}

					// An empty file stops here, so no closing boundary is written, no response is
					// read and the -5 error string is returned.
					if (current <= 0) {
						break;
					}

					// The CRLF ends the file data and "--" + BOUNDARY + "--" marks the end of the
					// multipart body.
					out.write(LINE_END.getBytes());
					String endData = PREFIX + BOUNDARY + PREFIX + LINE_END;
					out.write(endData.getBytes());
					out.flush();

					int responseCode = httpConn.getResponseCode();
					if (isCancelled()) {
						break;
					}
					if (responseCode == 200) {
						// Makes the last progress call report completion, for example (1000,
						// 1000), when fewer bytes were counted than the file length read earlier.
						if (current < mTotalSize) {
							current = mTotalSize;
							notifyProcessListener(current);
						}
						inStream = httpConn.getInputStream();
						ret = inStreamToString(inStream);
					} else {
						httpConn.disconnect();
						ret = resultOfError(responseCode);
					}

					break;
				} catch (SocketTimeoutException e1) {
					ret = resultOfError(-2);
				} catch (Exception e) {
					ret = resultOfError(-3);
				}
			} while (false);

			/*
			 * 释放资源
			 */
			closeSafely(fis);
			closeSafely(out);
			closeSafely(inStream);

			return ret;
		}

		/**
		 * The string from onRun is parsed as JSON; NetUtil.parseResult derives the result code
		 * from it.
		 */
		public void onCallback(Object obj) {
			String str = (String) obj;
			if (mLoadListener != null) {
				try {
					JSONObject jsonObj = new JSONObject(str);
					mLoadListener.onResult(NetUtil.parseResult(jsonObj), jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						// The fallback is built from resultOfError(-3); if even that fails to
						// parse, the listener is not called.
						JSONObject errObj = new JSONObject(resultOfError(-3));
						mLoadListener.onResult(NetUtil.parseResult(errObj), errObj);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		private void notifyProcessListener(long current) {
			if (mProcessListener != null) {
				mProcessListener.onProcess(mTotalSize, current);
			}
		}

		/**
		 * 将POST请求参数写入到http消息体中
		 *
		 * @param out
		 *            参数写入的目标
		 * @param params
		 *            请求参数
		 */
		private void writeParams(DataOutputStream out, HttpParam params) {

			List<HttpParam.Param> l = params.getParams();

			if (Utils.isEmpty(l)) {
				return;
			}

			// Each field becomes "--BOUNDARY", a Content-Disposition line naming the key, a blank
			// line, then the value; a field that throws is logged and skipped while the rest are
			// still written.
			StringBuffer temp;
			for (HttpParam.Param iter: l) {
				try {
					temp = new StringBuffer();
					temp.append(PREFIX).append(BOUNDARY).append(LINE_END);
					temp.append("Content-Disposition: form-data; name=\"" + iter.key + "\"" + LINE_END + LINE_END);
					temp.append(iter.value).append(LINE_END);
					// getBytes() with no argument uses the platform default charset, not the
					// CHARSET header value.
					out.write(temp.toString().getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * fileType 3 sends image/jpeg and 0 sends audio/wav, adding ".jpg" or ".wav" only when the
		 * name has no dot, so "photo" with type 3 goes out as "photo.jpg"; any other type sends
		 * application/octet-stream under the unchanged name.
		 */
		private void writeProperty(DataOutputStream out, final String name, File file, int fileType) {
			String contentType = FILE_CONTENT_TYPE;
			String fileName = file.getName();
			if (fileType == 3) {
				if (!fileName.contains(".")) {
					fileName = fileName + ".jpg";
				}

				contentType = IMAGE_CONTENT_TYPE;

			} else if (fileType == 0) {
				if (!fileName.contains(".")) {
					fileName = fileName + ".wav";
				}

				contentType = AUDIO_CONTENT_TYPE;
			}

			try {
				StringBuffer temp = new StringBuffer();
				temp.append(PREFIX).append(BOUNDARY).append(LINE_END);
				temp.append("Content-Disposition:form-data; name=\"" + name + "\"; filename=\"" + fileName
						+ "\"" + LINE_END);
				temp.append("Content-Type:" + contentType + LINE_END);
				temp.append(LINE_END);
				out.write(temp.toString().getBytes());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
