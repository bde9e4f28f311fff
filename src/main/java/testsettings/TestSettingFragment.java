/*
 * Debug settings page whose switches write boolean flags to DecodePrefs and whose items copy the
 * system ANR trace or open the LAN scan page. initView looks up every switch and attaches the one
 * shared checkedListener. It must run before initData, which logs the stored flags and sets each
 * switch from them. Tapping the tips text counts taps and, unless isReleaseOnline is set, reveals
 * the hidden md5 item on the tenth tap. Copying runs on a worker thread and reports back through
 * messageHandler as toasts.
 */
package testsettings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.StorageUtils;

public class TestSettingFragment extends BaseFragment implements View.OnClickListener {

	private TextTextItemView copyAnrItem;

	private LoadingSwitch closeMd5Switch;

	private LoadingSwitch loggerSwitch;

	private LoadingSwitch imageLogSwitch;

	private TextTextItemView md5Item;
	
	private TextView testTipsView;
	
	/**
	 * Counts taps on the tips text; it is reset to 0 only when the md5 item is revealed.
	 */
	private int tapCount = 0;
	
	/**
	 * Set in initView from the version name; while true, taps are still counted but nothing is
	 * shown.
	 */
	private boolean isReleaseOnline = false;

	/**
	 * One listener serves all seven switches and tells them apart by comparing the view with each
	 * field, so a new switch needs both a field and a branch here, or its changes are ignored;
	 * state 1 is stored as true.
	 */
	private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {

		@Override
		public void onCheckedChanged(View v, int id) {
			if (v == closeMd5Switch) {
				DecodePrefs.putDecodeBoolean("key_is_close_md5", id == 1);				
			} else if (v == loggerSwitch) {
				DecodePrefs.putDecodeBoolean("key_is_force_open_log", id == 1);
				// Of all the flags, only this one is followed by a Logger refresh once it is
				// stored.
				Logger.refreshDebugFlag();
			} else if (v == imageLogSwitch){
				DecodePrefs.putDecodeBoolean("key_is_open_image_log", id == 1);
			} else if(v == saveRawDataSwitch) {
				DecodePrefs.putDecodeBoolean("key_is_save_raw_data", id == 1);
			} else if(v == saveYDataSwitch) {
				DecodePrefs.putDecodeBoolean("key_is_save_y_data", id == 1);
			} else if(v == webviewDebugSwitch){
				DecodePrefs.putDecodeBoolean("key_is_webview_debug", id == 1);
			} else if(v==hideTimeStampSwitch) {
				DecodePrefs.putDecodeBoolean("key_is_hide_time_stamp", id == 1);
			}
		}
	};

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(AppResources.string.setting_test);

		Logger.logDebugMessage("KEY_IS_CLOSE_MD5 = " + DecodePrefs.getDecodeBoolean("key_is_close_md5", false));
		Logger.logDebugMessage("KEY_IS_FORCE_OPEN_LOGGER = " + DecodePrefs.getDecodeBoolean("key_is_force_open_log", false));
		Logger.logDebugMessage("KEY_IS_IMAGE_LOGGER = " + DecodePrefs.getDecodeBoolean("key_is_open_image_log", false));
		Logger.logDebugMessage("KEY_IS_SAVE_RAW_DATA = " + DecodePrefs.getDecodeBoolean("key_is_save_raw_data", false));
		Logger.logDebugMessage("KEY_IS_WEBVIEW_DEBUG = " + DecodePrefs.getDecodeBoolean("key_is_webview_debug", false));
		// Relies on initView having assigned the switch fields; every flag defaults to false, so a
		// key that was never written shows its switch off.
		closeMd5Switch.setState(DecodePrefs.getDecodeBoolean("key_is_close_md5", false) ? 1 : 0);
		loggerSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_force_open_log", false) ? 1 : 0);
		imageLogSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_open_image_log", false) ? 1 : 0);
		saveRawDataSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_save_raw_data", false) ? 1 : 0);
		saveYDataSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_save_y_data", false) ? 1 : 0);
		webviewDebugSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_webview_debug", false) ? 1 : 0);
		hideTimeStampSwitch.setState(DecodePrefs.getDecodeBoolean("key_is_hide_time_stamp", false) ? 1 : 0);
	}

	@Override
	public void onClick(View v) {
		final int vid = v.getId();
		if (vid == AppResources.id.item_copy_anr) {
			copyAnrTrace();
		} else if(vid == AppResources.id.item_lan_dev_scan) {
			openPage(LanScanFragment.class);
		} else if(vid == AppResources.id.test_tips) {
			tapCount++;
			// From the 7th tap on, each tap toasts the count; the 10th reveals the md5 item and
			// restarts the count, so the toasts come back only after another seven taps.
			if(tapCount >= 7 && !isReleaseOnline){
				AppUtils.showShortToast("按压次数：" + tapCount);
				if(tapCount >= 10){
					md5Item.setVisibility(View.VISIBLE);
					tapCount = 0;
				}
			}
		}
	}

	private void copyAnrTrace() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The file name includes the current time in milliseconds, so each copy goes to a
				// new file.
				String storePath = StorageUtils.getDirPath("/acmecam/crash/anr/");
				String targetPath = storePath + "trace_" + System.currentTimeMillis() + ".txt";

				Logger.logDebugMessage("targetPath = " + targetPath);

				FileReader streamReader = null;
				FileWriter streamWriter = null;
				try
				{
					File originalFile = new File("/data/anr/traces.txt");

					Logger.logDebugMessage("originalFile.exists() = " + originalFile.exists());
					if (originalFile.exists()) {
						Logger.logDebugMessage("originalFile.length() = " + originalFile.length());
					}

					// A missing or empty trace file copies nothing and sends no message, so the
					// user sees no toast.
					if (originalFile.exists() && originalFile.length() > 0) {

						Message message = new Message();
						message.what = 1;
						message.obj = "存在Trace文件";
						messageHandler.sendMessage(message);

						streamReader = new FileReader(originalFile);

						streamWriter = new FileWriter(targetPath);

						// Copy the characters from the trace file to the target file
						int c;
						// Copies one character at a time and logs a line for each one; FileReader
						// and FileWriter both use the default charset.
						while ((c = streamReader.read()) != -1) {
							Logger.logDebugMessage("正在copy ...");
							streamWriter.write(c);
						}

						message = new Message();
						message.what = 1;
						message.obj = "文件拷贝完成: " + targetPath;
						messageHandler.sendMessage(message);
					}
				} catch (Exception e) {
					// Any exception, whether reading the source or writing the target, is reported
					// with the target path; both streams are still closed in finally.
					e.printStackTrace();
					Message message = new Message();
					message.what = 1;
					message.obj = "文件拷贝失败: " + targetPath;
					messageHandler.sendMessage(message);
				} finally {
					if (streamReader != null) {
						try {
							streamReader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (streamWriter != null) {
						try {
							streamWriter.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Toasts are shown from handleMessage rather than from the worker thread; only what == 1 is
	 * acted on, and its obj must be a String.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				AppUtils.showLongToast((String) msg.obj);
			}
		}
	};
	
	private LoadingSwitch saveRawDataSwitch;
	private LoadingSwitch saveYDataSwitch;
	private LoadingSwitch webviewDebugSwitch;
	private LoadingSwitch hideTimeStampSwitch;
	private TextTextItemView lanScanItem;

	@Override
	protected void initView() {
		testTipsView = (TextView) findView(AppResources.id.test_tips);
		copyAnrItem = (TextTextItemView) findView(AppResources.id.item_copy_anr);
		md5Item = (TextTextItemView) findView(AppResources.id.item_md5);
		lanScanItem = (TextTextItemView) findView(AppResources.id.item_lan_dev_scan);
		closeMd5Switch = md5Item.getLoadingSwitchView();
		loggerSwitch = ((TextTextItemView) findView(AppResources.id.item_logger)).getLoadingSwitchView();
		imageLogSwitch = ((TextTextItemView) findView(AppResources.id.item_image_log)).getLoadingSwitchView();
		saveRawDataSwitch = ((TextTextItemView) findView(AppResources.id.item_save_raw_video)).getLoadingSwitchView();
		saveYDataSwitch = ((TextTextItemView) findView(AppResources.id.item_save_y_video)).getLoadingSwitchView();
		webviewDebugSwitch = ((TextTextItemView) findView(AppResources.id.item_browser_debug)).getLoadingSwitchView();
		hideTimeStampSwitch = ((TextTextItemView) findView(AppResources.id.item_hide_time_stamp)).getLoadingSwitchView();

		closeMd5Switch.setOnCheckedChangedListener(checkedListener);
		loggerSwitch.setOnCheckedChangedListener(checkedListener);
		imageLogSwitch.setOnCheckedChangedListener(checkedListener);
		saveRawDataSwitch.setOnCheckedChangedListener(checkedListener);
		saveYDataSwitch.setOnCheckedChangedListener(checkedListener);
		webviewDebugSwitch.setOnCheckedChangedListener(checkedListener);
		hideTimeStampSwitch.setOnCheckedChangedListener(checkedListener);
		
		copyAnrItem.setOnClickListener(this);
		testTipsView.setOnClickListener(this);
		lanScanItem.setOnClickListener(this);
		
		// The md5 item starts hidden, and only the tap sequence in onClick reveals it.
		md5Item.setVisibility(View.GONE);
		// The version name is split on dots and its last part tested: "1.2.3" ends in a
		// 1-character part, so isReleaseOnline becomes true, while "1.2.30415" ends in 5
		// characters and leaves it false.
		String [] verNames = CydedexApp.getVersionName().split("\\.");
		if(verNames!=null && verNames.length>0){
			isReleaseOnline = verNames[verNames.length-1].length() != 5;
			Logger.logDebugMessage("isReleaseOnLine = " + isReleaseOnline);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.layout.test_fragment_setting, null);
	}

}
