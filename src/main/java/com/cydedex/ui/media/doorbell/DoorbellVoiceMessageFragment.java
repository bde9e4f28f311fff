/*
 * Shows a doorbell device's visitor voice messages and lets the user switch the feature on or off,
 * add, delete, choose the one in use and play them. initData registers a receiver for calling
 * broadcasts and loads fresh device settings and the message list from the server. Each row wraps
 * a VoiceMessage in a VoiceMessageItem whose status decides what bindView draws and whether it
 * starts a download. The playTask field holds the one PlayVoiceMessageTask started through
 * playMessage; choosing another row cancels it and queues that row to start when it ends.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.libcore.ClientCore;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import account.DeviceManager;
import app.api.DeviceApi;
import app.api.DeviceMediaApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 访客留言
 */
@SuppressLint("ValidFragment")
public class DoorbellVoiceMessageFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Replaced by the server copy once loadVoiceMessages gets device info; its use_voice_message
	 * drives the switch and the list's visibility.
	 */
	private DeviceItem device = null;
	private LoadingSwitch loadingSwitch;
	
	private ListView recordList;
	private ImageView addButton;

	/**
	 * Rows times the per-row dimension, rounded by the +0.5f before truncation: 48.5 × 3 = 145.5,
	 * plus 0.5, gives 146.
	 */
	private int computeListHeight(int itemCount)
	{
		final int heightDp = AppResources.dimen.voicemsg_item_height;
		return (int) (getDimension(heightDp) * itemCount + 0.5f);   // 列表总高度
	}
	
	/**
	 * Passes the device through the arguments Bundle under "device_item", which onCreate reads
	 * back.
	 */
	public static DoorbellVoiceMessageFragment newInstance(DeviceItem device)
	{
		final DoorbellVoiceMessageFragment result = new DoorbellVoiceMessageFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", device);
		result.setArguments(args);
		return result;
	}
	
	/**
	 * Created in initViews with no items; setMessages and onActivityResult fill it.
	 */
	private VoiceMessageAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.layout.fragment_set_message, null);
	}

	@Override
	protected void initData(Bundle state)
	{
		setTitle(AppResources.string.txt_device_set_voice_msg);
		// Draws the switch and list from the argument device until loadVoiceMessages replaces it
		// with the server copy.
		updateSwitchState(device.use_voice_message != 0);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BrandConfig.receiveCallingAction);
		intentFilter.addAction(BrandConfig.receiveCallingActionCopy);
		// On Android O and later the flags overload is used, marking the receiver exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(updateReceiver, intentFilter);
		}
		
		loadVoiceMessages();
	}
	
	/**
	 * Stops any playing message when either calling action is broadcast, so playback ends when a
	 * call comes in.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BrandConfig.receiveCallingAction) || action.equals(BrandConfig.receiveCallingActionCopy))
			{//暂停
				stopPlayback();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initData; onDestroyView has already stopped playback by
		// this point.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onDestroyView() {
		// Cancels playback before the views go away; the task's finish callback checks isValid
		// before touching the adapter.
		stopPlayback();
		super.onDestroyView();
	}

	//请求消息列表
	private void loadVoiceMessages()
	{
		// One loading dialog covers two parallel requests; only the message-list callback
		// dismisses it.
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		
		// 查询设备信息
		DeviceApi.getDeviceListByIds(device.physical_id, new HttpRequestManager.OnHttpResultListener() {
			// On success takes the first entry of the "data" array as the fresh device; if parsing
			// throws, the old device stays and the switch is redrawn from it.
			@Override
			public void onHttpResult(int error, JSONObject data) {
				// 获取设备信息
				if (ErrorCodes.isSuccess(error))
				{
					try {
						JSONObject deviceObject = data.getJSONArray("data").getJSONObject(0);
						device = DeviceItem.createFromJson(deviceObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					updateSwitchState(device.use_voice_message != 0);
				}
				
			}
		});
		
		//查询消息列表
		DeviceMediaApi.listVoiceMessages(device.physical_id, new MomentCallbacks.ListResultListener() {
			// Ignores results once the fragment is no longer valid; otherwise sorts by
			// VoiceMessage's own ordering, rebuilds the rows and resizes the list.
			@Override
			public void onResult(int error, List list) {
				if (!isValid()) return;
				dialog.dismiss();
				if (ErrorCodes.isSuccess(error))
				{
					Collections.sort(list);
					setMessages(list);
					updateListHeight();
				}
				else
				{
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(error));
				}
			}
		});
	}
	
	/**
	 * Switching off also stops playback, hides the list while keeping its space (INVISIBLE) and
	 * disables the add button, dimming it to 30% opacity.
	 */
	private void updateSwitchState(boolean on)
	{
		if (on)
		{
			loadingSwitch.setSwitchState(1);
			
			recordList.setVisibility(View.VISIBLE);
			addButton.setEnabled(true);
			addButton.setAlpha(1);
		}
		else
		{
			stopPlayback();
			
			loadingSwitch.setSwitchState(0);
			
			recordList.setVisibility(View.INVISIBLE);
			addButton.setEnabled(false);
			addButton.setAlpha(0.3f);
		}
	}
	
	/**
	 * The playback task started by playMessage, or null when nothing is playing; onPlayFinished
	 * clears it.
	 */
	private PlayVoiceMessageTask playTask = null;
	
	/**
	 * Tapping the row that is already playing does nothing; a different row cancels the current
	 * task and waits as its pending message.
	 */
	private void playMessage(VoiceMessageItem msg)
	{
		// 首次播放
		if (playTask == null)
		{
			playTask = new PlayVoiceMessageTask(msg);
			// A new cached thread pool is created for every task started here.
			playTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
		// 由播放切换成播放下一项
		else if (playTask.message != msg)
		{
			playTask.setPendingMessage(msg);
		}
	}
	
	/**
	 * Only raises the cancel flag; the background loop sees it and ends, and onPlayFinished
	 * restores the row's status.
	 */
	private void stopPlayback()
	{
		if (playTask != null)
		{
			playTask.cancel();
		}
	}
	
	/**
	 * Plays one message file on a background thread and, when it finishes, starts any pending
	 * message.
	 */
	class PlayVoiceMessageTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Compared by identity in playMessage to tell a repeat tap from a new row.
		 */
		public final VoiceMessageItem message;
		private final File file;
		/**
		 * 1 = created, 3 = may play (set in onPreExecute), 2 = cancelled, 0 = finished; volatile
		 * because the UI thread writes it while the background loop reads it.
		 */
		private volatile int playState = 1;
		
		/**
		 * Only the latest choice is kept; cancel() leaves it set, so stopping after choosing
		 * another row still plays that row next.
		 */
		private VoiceMessageItem pendingMessage;
		
		public PlayVoiceMessageTask(VoiceMessageItem message)
		{
			this.message = message;
			this.file = new File(message.filePath);
		}
		
		/**
		 * Cancels first so the current loop ends, after which onPlayFinished hands this message to
		 * playMessage.
		 */
		public void setPendingMessage(VoiceMessageItem message)
		{
			cancel();
			this.pendingMessage = message;
		}
		
		public void cancel()
		{
			this.playState = 2;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DataInputStream inputStream = null;
			AudioTrack audioTrack = null;
			final int sampleRateInHz = 8000;// 音频采样率
			try {
				// If cancel ran before the background work began, nothing is opened or played, and
				// onPostExecute still resets the row.
				if (playState != 3) {
					return null;
				}
				inputStream = new DataInputStream(new BufferedInputStream(
						new FileInputStream(file)));
				// Minimum stream buffer for 8000 Hz mono 16-bit PCM, the format the decoded bytes
				// are written in.
				int playBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,playBufSize, AudioTrack.MODE_STREAM);
				
				// 循环向 audioTrack写入数据
				byte[] g711 = new byte[160];
				// Each input byte becomes two PCM bytes (one 16-bit sample), so 160 bytes become
				// 320, i.e. 20 ms at 8000 Hz.
				byte[] pcm = new byte[320];
				audioTrack.play();
				// Ends when cancelled or when the stream reports no bytes left; a short final read
				// of n bytes writes only n × 2 PCM bytes, e.g. 40 gives 80.
				while (playState == 3 && inputStream.available() > 0) {
					// G711解码
					int readLen = inputStream.read(g711, 0, 160);
					if (readLen <= 0) {
						break;
					}
					ClientCore.G7112PCM(g711, pcm);
					audioTrack.write(pcm, 0, readLen * 2);
				}

				// 停止播放
				audioTrack.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, so the file and AudioTrack are released even
				// if opening or decoding throws.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (audioTrack != null) {
						audioTrack.release();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread before the background work: allows playing and shows the row as
		 * playing.
		 */
		@Override
		protected void onPreExecute() {
			this.playState = 3;
			message.status = VoiceMessageItem.STATUS_PLAYING;
			if (isValid())
			{
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onPlayFinished(result);
		}
		
		protected void onPlayFinished(Void result)
		{
			playState = 0;
			// Cleared before the pending message is played so playMessage creates a new task
			// instead of queuing it again.
			playTask = null;
			message.status = VoiceMessageItem.STATUS_EXISTING;
			// The pending message and the list refresh are both skipped once the fragment is no
			// longer valid.
			if (DoorbellVoiceMessageFragment.this.isValid())
			{
				// 播放下一项
				if (pendingMessage != null)
				{
					playMessage(pendingMessage);
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void initViews()
	{
		((TextTextItemView) findView(AppResources.id.item_set_message)).setBgColor(Color.BLACK);
		// The switch lives inside the item_set_message row view.
		loadingSwitch = ((TextTextItemView) findView(AppResources.id.item_set_message)).getLoadingSwitchView();
		recordList = (ListView) findView(AppResources.id.record_list);
		addButton = (ImageView) findView(AppResources.id.btn_add_message);
		adapter = new VoiceMessageAdapter(context, null);
		recordList.setAdapter(adapter);
		
		// Shows loading while the setting is saved; on failure the stored value is unchanged, so
		// updateSwitchState flips the switch back.
		loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged(View v, final int isChecked) {
				loadingSwitch.setLoading(true);
				
				DeviceManager.getInstance().updateDeviceSetting(device, "use_voice_message", isChecked, new MomentCallbacks.ResultListener() {
					@Override
					public void onResult(int error) {  
						loadingSwitch.setLoading(false);
						if (isValid()) {
							if (ErrorCodes.isSuccess(error))
							{
								device.use_voice_message = isChecked;
							}
						
							updateSwitchState(device.use_voice_message != 0);
						}
					}
				});
			}
		});
		
		addButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == AppResources.id.btn_add_message) {
			// Adding is allowed while fewer than five rows exist: with four the recorder opens,
			// with five the limit toast shows.
			if (adapter.getCount() < 5) {
				// Stays disabled until onActivityResult for request 1 re-enables it, so a second
				// tap cannot open another recorder.
				addButton.setEnabled(false);
				stopPlayback();
				startFragmentForResult(VoiceMessageRecordFragment.newInstance(device), 1);
			} else {
				AppUtils.showShortToastRes(AppResources.string.txt_doorbell_record_up_5_voice_msgs);
			}
		}
	}
	
	/**
	 * Removes the row locally on success, then reloads the list from the server; removeItem also
	 * stops playback if this row was playing.
	 */
	protected void deleteVoiceMessage(final VoiceMessageItem message)
	{
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		
		DeviceMediaApi.deleteMessages(device, message.voiceMessage.id, new MomentCallbacks.ResultListener() {
			@Override
			public void onResult(int error) {                         
				if (!isValid()) return;
				dialog.dismiss();
				if (ErrorCodes.isSuccess(error))
				{
					adapter.removeItem(message);
					loadVoiceMessages();
				}
				else
				{
					AppUtils.showShortToastRes(AppResources.string.tip_delete_failed);
				}
			}
		});
	}
	
	/**
	 * Wraps each VoiceMessage in a row item; a null list passes null to the adapter.
	 */
	protected void setMessages(List mesgs)
	{
		List<VoiceMessageItem> messageItems = null;
		if (mesgs != null)
		{
			messageItems = new ArrayList<VoiceMessageItem>();
			for (VoiceMessage vm : (List<VoiceMessage>) mesgs)
			{
				messageItems.add(new VoiceMessageItem(vm));
			}
		}
		adapter.setItems(messageItems);
	}
	
	/**
	 * Sizes the list to its row count via computeListHeight, then refreshes.
	 */
	protected void updateListHeight()
	{
		ViewGroup.LayoutParams lp = recordList.getLayoutParams();
		lp.height = computeListHeight(adapter.getCount());
		recordList.setLayoutParams(lp);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Request 1 is the recorder; the button is re-enabled whatever the result. A returned message
	 * goes to the top without a server call, while an OK result with no message reloads the whole
	 * list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			addButton.setEnabled(true);
			if (resultCode == Activity.RESULT_OK && data != null) {
				VoiceMessage msg = (VoiceMessage) data.getSerializableExtra("result");
				if (msg != null) {
					adapter.insert(0, new VoiceMessageItem(msg));
					updateListHeight();
					adapter.notifyDataSetChanged();
				} else {
					loadVoiceMessages();
				}
			}
		}
	}
	
	/**
	 * Sends the usage JSON for all rows; on success mirrors it locally with markSelected.
	 */
	protected void saveMessageUsage(String jsonString, final VoiceMessageItem item)
	{
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		
		DeviceMediaApi.updateMessageList(device, jsonString, new MomentCallbacks.ResultListener() {
			@Override
			public void onResult(int error) {
				if (!isValid()) return;
				dialog.dismiss();
				if (ErrorCodes.isSuccess(error))
				{
					adapter.markSelected(item);
					adapter.notifyDataSetChanged();
				}
				else
				{
					AppUtils.showShortToastRes(AppResources.string.tip_delete_failed);
				}
			}
		});
	}
	
	/**
	 * Row model: the server message, its local file path and a status that bindView reads and may
	 * advance.
	 */
	private class VoiceMessageItem
	{
		public static final int STATUS_NONE =  0;
		public static final int STATUS_LOADING = 1;
		public static final int STATUS_FAILED = 2;
		public static final int STATUS_EXISTING = 3;
		public static final int STATUS_PLAYING = 4;
		
		public final VoiceMessage voiceMessage;
		public int status;
		public String filePath;
		
		/**
		 * A non-empty cached path means the file is already local, so the row starts as EXISTING
		 * (playable) instead of NONE (to be downloaded).
		 */
		public VoiceMessageItem(VoiceMessage msg)
		{
			this.voiceMessage = msg;
			filePath	=	DeviceMediaApi.getCachedFilePath(msg.url);
			if (TextUtils.isEmpty(this.filePath))
			{
				this.status = STATUS_NONE;
			}
			else	
			{
				this.status = STATUS_EXISTING;
			}
		}
	}
	
	/**
	 * One per row (see getHolder): handles icon taps, select taps, long-press delete and the
	 * download result.
	 */
	class VoiceMessageItemListener implements View.OnClickListener, View.OnLongClickListener, DeviceMediaApi.FileCallback
	{
		final VoiceMessageItem message;
		
		public VoiceMessageItemListener(VoiceMessageItem message)
		{
			this.message = message;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
			case AppResources.id.iv_icon:
				// FAILED becomes NONE so the next bindView starts the download again; EXISTING
				// plays; PLAYING stops; LOADING is ignored.
				if (message.status == VoiceMessageItem.STATUS_FAILED)
				{
					// 重置状态，由列表刷新时重新加载
					message.status = VoiceMessageItem.STATUS_NONE;
					adapter.notifyDataSetChanged();
				}
				else if (message.status == VoiceMessageItem.STATUS_EXISTING)
				{
					playMessage(message);
				}
				else if (message.status == VoiceMessageItem.STATUS_PLAYING)
				{
					stopPlayback();
				}
				break;
			case AppResources.id.item_select:
				// 本来就已设置为当前使用项
				if (message.voiceMessage.isUsed())
				{
					return;
				}
				
				try {
					JSONArray array = new JSONArray();
					// Sends every row with use 1 for the tapped one and 0 for the rest, e.g. three
					// rows with the second tapped give 0, 1, 0.
					for (VoiceMessageItem msg : (List<VoiceMessageItem>) adapter.getItems())
					{
						JSONObject obj = new JSONObject();
						obj.put("id", msg.voiceMessage.id);
						obj.put("use", message == msg ? 1 : 0);
						array.put(obj);
					}
					saveMessageUsage(array.toString(), message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
		}
		
		/**
		 * Asks for confirmation and deletes only on the positive button; returning true consumes
		 * the long press so it is not also taken as a click.
		 */
		@Override
		public boolean onLongClick(View v) {
			DialogUtils.showAlertDialogResDefault(context,
					AppResources.string.txt_events_delete_item,
					AppResources.string.cancel, AppResources.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								deleteVoiceMessage(message);
						}
					});
			return true;
		}
		
		@Override
		public void onFile(int error, String filePath) {
			// A success that comes without a path still counts as a failure.
			if (ErrorCodes.isSuccess(error) && filePath != null)
			{
				message.status = VoiceMessageItem.STATUS_EXISTING;
				message.filePath	=	filePath;
			}
			else
			{
				message.status = VoiceMessageItem.STATUS_FAILED;
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	class VoiceMessageAdapter extends InflatingListAdapter
	{
		/**
		 * One listener per row, keyed by object identity since VoiceMessageItem does not override
		 * equals or hashCode.
		 */
		final HashMap<VoiceMessageItem, VoiceMessageItemListener> holders = new HashMap<>();
		
		public VoiceMessageAdapter(Context context, List items)
		{
			super(context, items, AppResources.layout.item_voice_message);
		}
		
		/**
		 * Creates the listener on first bind and reuses it later, so a download started for a row
		 * reports to the same object.
		 */
		public VoiceMessageItemListener getHolder(VoiceMessageItem item)
		{
			if (!holders.containsKey(item))
				holders.put(item, new VoiceMessageItemListener(item));
			
			return holders.get(item);
		}
		
		@Override
		public void bindView(ViewFinder v, Object data, Object oldData) {
			VoiceMessageItem item = (VoiceMessageItem) data;
			if (v.getPosition() == getCount() - 1) {
				v.setVisibilityAt(AppResources.id.bottom_line, View.VISIBLE);
			} else {
				v.setVisibilityAt(AppResources.id.bottom_line, View.VISIBLE);
			}
			
			VoiceMessageItemListener holder = getHolder(item);
			
			v.setTextAt(AppResources.id.tv_name, item.voiceMessage.name);
			v.setVisibilityAt(AppResources.id.iv_select, item.voiceMessage.isUsed() ? View.VISIBLE : View.INVISIBLE);
			v.setVisibilityAt(AppResources.id.tv_fail,  item.status == VoiceMessageItem.STATUS_FAILED ? View.VISIBLE : View.GONE);
			
			// 可点击设为当前使用
			v.setOnClickListenerAt(AppResources.id.item_select, holder);
			v.setOnLongClickListenerAt(AppResources.id.item_select, holder);
			
			// 语音可加载状态：颜色、图标、是否显示进度条
			switch (item.status)
			{
			case VoiceMessageItem.STATUS_NONE:
				// 需要加载的话，自动加载
				item.status = VoiceMessageItem.STATUS_LOADING;
				// The status is set to LOADING first so later binds of this row do not request it
				// again; with no break, the row then falls into the LOADING case and shows the
				// progress bar.
				DeviceMediaApi.downloadFileIfAbsent(item.voiceMessage.url, holder);
				
			case VoiceMessageItem.STATUS_LOADING:
				v.setTextColorAt(AppResources.id.tv_name, AppUtils.getColor(AppResources.color.text_color_gray));
				v.setVisibilityAt(AppResources.id.iv_icon, View.INVISIBLE);
				v.setVisibilityAt(AppResources.id.pbar_loading, View.VISIBLE);
				break;
			case VoiceMessageItem.STATUS_FAILED:
				v.setTextColorAt(AppResources.id.tv_name, AppUtils.getColor(AppResources.color.text_color_gray));
				v.setImageResourceAt(AppResources.id.iv_icon, AppResources.drawable.voice_msg_load);
				v.setVisibilityAt(AppResources.id.iv_icon, View.VISIBLE);
				v.setVisibilityAt(AppResources.id.pbar_loading, View.INVISIBLE);
				v.setOnClickListenerAt(AppResources.id.iv_icon, holder);
				break;
			case VoiceMessageItem.STATUS_EXISTING:
				v.setTextColorAt(AppResources.id.tv_name, AppUtils.getColor(AppResources.color.black));
				v.setImageResourceAt(AppResources.id.iv_icon, AppResources.drawable.voice_msg_play);
				v.setVisibilityAt(AppResources.id.iv_icon, View.VISIBLE);
				v.setVisibilityAt(AppResources.id.pbar_loading, View.INVISIBLE);
				v.setOnClickListenerAt(AppResources.id.iv_icon, holder);
				break;
			case VoiceMessageItem.STATUS_PLAYING:
				v.setTextColorAt(AppResources.id.tv_name, AppUtils.getColor(AppResources.color.black));
				v.setImageResourceAt(AppResources.id.iv_icon, AppResources.drawable.voice_msg_stop);
				v.setVisibilityAt(AppResources.id.iv_icon, View.VISIBLE);
				v.setVisibilityAt(AppResources.id.pbar_loading, View.INVISIBLE);
				v.setOnClickListenerAt(AppResources.id.iv_icon, holder);
				break;
			}
		}
		
		/**
		 * Also drops the row's listener and stops playback if that row was playing; returns false
		 * with no other effect when the row was not in the list.
		 */
		public boolean removeItem(VoiceMessageItem item)
		{
			if (super.remove(item))
			{
				if (holders.containsKey(item))
				{
					holders.remove(item);
				}
				
				if (item.status == VoiceMessageItem.STATUS_PLAYING) stopPlayback();
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Sets use to 1 on the given row and 0 on all others, matching the JSON sent by
		 * saveMessageUsage; does nothing while the list is null.
		 */
		public void markSelected(VoiceMessageItem item)
		{
			if (items != null)
			{
				for (VoiceMessageItem msg : (List<VoiceMessageItem>)items)
				{
					if (msg == item)
					{
						msg.voiceMessage.use = 1;
					}
					else
					{
						msg.voiceMessage.use = 0;
					}
				}
			}
		}
	}
}
