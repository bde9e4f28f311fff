/*
 * Shows a doorbell's voice messages in a list and lets the user turn the feature on or off, add up
 * to five messages, pick the one in use, delete one by long press and play one back. Each server
 * message is wrapped in a RecordMsg whose State drives its row: uncached rows start a download
 * when first bound, and the download result moves them to ready or failed. Playback runs in one
 * PlayTask at a time. The UI thread stops it through a volatile state flag, and a queued next item
 * starts from onPostExecute once the current loop has ended. Server callbacks touch views only
 * while isFragmentValid() holds.
 */
package com.cydedex.ui.doorbell;

import static com.cydedex.ui.doorbell.RecorderControler.DEF_AUDIO_FORMAT;
import static com.cydedex.ui.doorbell.RecorderControler.DEF_AUDIO_FRAMELENGTH;
import static com.cydedex.ui.doorbell.RecorderControler.DEF_CHANNEL_CONFIG;
import static com.cydedex.ui.doorbell.RecorderControler.DEF_SAMPLERATE_INHZ;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;

import com.libcore.ClientCore;
import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.data.VoiceMessage;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DbellRequest;
import com.cydedex.request.DbellRequest.OnDownMessageListener;
import com.cydedex.request.HttpResult.OnCommonListListener;
import com.cydedex.request.HttpResult.OnCommonListener;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MessageListFragment extends StandardFragment implements OnClickListener {
	public static final int REQUEST_ADD_VOICE = 1;

	private LoadingSwitch	mSwitchView;
	private ListView		mListView;
	private ImageView		mIvAdd;
	private MessageAdapter	mListAdapter = null;

	private PlayTask		mPlayer = null;

	private DbellItem		mDeviceItem = null;

	/**
	 * The device travels in the arguments bundle under "device_item", so onCreate can read it back
	 * when the fragment is recreated.
	 */
	public static MessageListFragment getInstance(DbellItem device) {
		MessageListFragment fragment = new MessageListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (DbellItem) serializeFromArguments("device_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Falls back to the device manager, looked up by the device id in the arguments, when no
		// serialized item was supplied.
		if (mDeviceItem == null) {
			mDeviceItem = (DbellItem) DeviceMgr.getInstanceDevice(devIdFromArguments());
		}
		return inflater.inflate(R.layout.fragment_set_message, null);
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mSwitchView	= ((TextTextItemView) findViewById(R.id.item_set_message)).getLoadingSwitchView();
		mListView	= findViewById(R.id.record_list);
		mIvAdd		= findViewById(R.id.btn_add_message);

		mListAdapter = new MessageAdapter(mContext, null);
		mListView.setAdapter(mListAdapter);

		mSwitchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 2 shows the switch as busy until the server answers; newValue turns 0 into
				// 1 and any nonzero value into 0.
				mSwitchView.setState(2);
				int newValue = mDeviceItem.use_voice_message == 0 ? 1 : 0;
				DeviceMgr.getCurrInstance().modifyDevice(mDeviceItem.physical_id, "use_voice_message", newValue,
						new OnCommonListener() {
							@Override
							public void onResult(int result) {
								if (isFragmentValid()) {
									if (NetUtil.IsSuccess(result)) {
										// Only a successful change updates the local flag, so
										// after a failure the next line puts the switch and list
										// back to the old value.
										mDeviceItem.use_voice_message = newValue;
									}
									setListVisible(mDeviceItem.use_voice_message != 0);
								}
							}
						});
			}
		});

		mIvAdd.setOnClickListener(this);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		setTitle(R.string.txt_device_set_voice_msg);

		setListVisible(mDeviceItem.use_voice_message != 0);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
		intentFilter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
		// Registered here and unregistered in onDestroy.
		getActivity().registerReceiver(mReceiver, intentFilter);

		loadMessageList();
	}

	@Override
	public void onDestroyView() {
		// Playback is stopped before the views go, because the task's callbacks refresh the list
		// adapter.
		stopPlay();
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
	// stops playback when an incoming call arrives
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION") ||
					action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION")) {
				stopPlay();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_message:
			// Allows at most five messages. The button stays disabled until onActivityResult, so a
			// second tap cannot open a second add screen.
			if (mListAdapter.getCount() < 5) {
				mIvAdd.setEnabled(false);
				stopPlay();
				Intent intentAdd = new Intent(getActivity(), MessageAddActivity.class);
				intentAdd.putExtra("extra_device",mDeviceItem);
				startActivityForResult(intentAdd, REQUEST_ADD_VOICE);
			} else {
				UIHelper.showToast(mContext, R.string.txt_doorbell_record_up_5_voice_msgs);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ADD_VOICE) {
			// Re-enabled whatever the result, including a cancel.
			mIvAdd.setEnabled(true);
			if (resultCode == Activity.RESULT_OK && data != null) {
				VoiceMessage msg = (VoiceMessage) data.getSerializableExtra("result");
				if (msg != null) {
					// A returned message is appended locally; without one, the whole list is
					// reloaded from the server.
					mListAdapter.add(new RecordMsg(msg));
					layoutMessageList();
					mListAdapter.notifyDataSetChanged();
				} else {
					loadMessageList();
				}
			}
		}
	}

	private void setListVisible(boolean show) {
		if (show) {
			mSwitchView.setState(1);
			mListView.setVisibility(View.VISIBLE);
			mIvAdd.setEnabled(true);
			mIvAdd.setAlpha(1.0f);
		} else {
			// Turning the feature off also ends any playback.
			stopPlay();
			mSwitchView.setState(0);
			mListView.setVisibility(View.INVISIBLE);
			mIvAdd.setEnabled(false);
			mIvAdd.setAlpha(0.3f);
		}
	}

	protected void setMessageList(List<VoiceMessage> data) {
		List<RecordMsg> list = null;
		if (data != null) {
			list = new ArrayList<>();
			for (VoiceMessage item : data) {
				list.add(new RecordMsg(item));
			}
		}
		// When data is null the adapter gets a null list instead of an empty one.
		mListAdapter.setList(list);
	}

	protected void layoutMessageList() {
		LayoutParams layoutParams = mListView.getLayoutParams();
		// Sizes the list to fit exactly its current rows.
		layoutParams.height = calcListViewHeight(mListAdapter.getCount());
		mListView.setLayoutParams(layoutParams);
		mListAdapter.notifyDataSetChanged();
	}

	private void loadMessageList() {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		DbellRequest.getVoiceList(mDeviceItem.physical_id, new OnCommonListListener<VoiceMessage>() {
			@Override
			public void onResult(int result, List<VoiceMessage> data) {
				if (isFragmentValid()) {
					dlg.dismiss();
					if (NetUtil.IsSuccess(result)) {
						setMessageList(data);
						layoutMessageList();
					} else {
						UIHelper.showToast(mContext, NetUtil.errorDetail(result));
					}
				}
			}
		});
	}

	private int calcListViewHeight(int size) {
		// Example: 3 rows of 48.5 px give 3 × 48.5 + 0.5 = 146 after truncation, so the +0.5
		// rounds to the nearest pixel.
		float oneHeight = getDimension(R.dimen.voicemsg_item_height);
		return (int) (size * oneHeight + 0.5f);
	}

	private class RecordMsg {
		/**
		 * Values match RecorderControler's RECORDER_FILE_STATE_* codes: 0 none, 1 loading, 2
		 * failed, 3 ready, 4 playing.
		 */
		public int State;
		public String Path;
		public final VoiceMessage Voice;

		public RecordMsg(VoiceMessage voice) {
			Voice = voice;
			// A cached file makes the row ready at once. Otherwise State 0 makes bindView start
			// the download.
			Path = DbellRequest.getCacheMessage(Voice.url);
			if (TextUtils.isEmpty(Path)) {
				State = 0;
			} else {
				State = 3;
			}
		}
	}

	private void startPlay(RecordMsg item) {
		// With no task running, a new one starts on its own thread pool.
		if (mPlayer == null) {
			mPlayer = new PlayTask(item);
			mPlayer.executeOnExecutor(Executors.newCachedThreadPool());
		} else if (mPlayer.mItem != item) {
			mPlayer.next(item);
		}
	}

	private void stopPlay() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	class PlayTask extends AsyncTask<Void, Integer, Void> {
		private static final int STATE_CLOSED	= 0;
		private static final int STATE_OPENNING	= 1;
		private static final int STATE_CLOSING	= 2;
		private static final int STATE_OPENNED	= 3;

		public final RecordMsg	mItem;
		private final File		mAudioFile;

		/**
		 * Volatile because stop() writes it on the UI thread while the background loop reads it.
		 */
		private volatile int	mState = STATE_OPENNING;
		private RecordMsg		mNextItem;

		public PlayTask(RecordMsg item) {
			mItem		= item;
			mAudioFile	= new File(item.Path);
		}

		/**
		 * The queued item starts only from onPostExecute, after the current loop has exited and
		 * released its AudioTrack.
		 */
		public void next(RecordMsg item) {
			stop();
			mNextItem = item;
		}

		public int state() {
			return mState;
		}

		public void stop() {
			mState = STATE_CLOSING;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the calling thread before doInBackground and marks the row as playing.
			mState			= STATE_OPENNED;
			mItem.State		= 4;
			if (isFragmentValid()) {
				mListAdapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			mState		= STATE_CLOSED;
			// Clearing mPlayer first lets startPlay create a fresh task for the queued item.
			mPlayer		= null;
			mItem.State	= 3;
			if (isFragmentValid()) {
				if (mNextItem != null) {
					startPlay(mNextItem);
				}
				mListAdapter.notifyDataSetChanged();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			AudioTrack au = null;
			DataInputStream dis = null;
			try {
				// Exits without opening the file if stop() came after onPreExecute but before the
				// background thread began.
				if (mState != STATE_OPENNED) {
					return null;
				}

				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(mAudioFile)));

				int minBufferSize = AudioTrack.getMinBufferSize(DEF_SAMPLERATE_INHZ,
						DEF_CHANNEL_CONFIG, DEF_AUDIO_FORMAT);
				au = new AudioTrack(AudioManager.STREAM_MUSIC, DEF_SAMPLERATE_INHZ,
						DEF_CHANNEL_CONFIG, DEF_AUDIO_FORMAT, minBufferSize, AudioTrack.MODE_STREAM);

				byte[] bufferPCM = new byte[DEF_AUDIO_FRAMELENGTH];
				// Half the PCM frame: 160 G.711 bytes decode to 320 PCM bytes, which is 20 ms at
				// 8000 Hz.
				byte[] bufferG711 = new byte[bufferPCM.length/2];

				au.play();

				// decode G.711 frames to PCM until the file ends or playback is stopped
				while ((mState == STATE_OPENNED) && (dis.available() > 0)) {
					int read = dis.read(bufferG711, 0, bufferG711.length);
					if (read <= 0) {
						break;
					}
					ClientCore.G7112PCM(bufferG711, bufferPCM);
					// Each G.711 byte becomes one 16-bit sample, so only read × 2 bytes are
					// written. A short final read of 100 bytes writes 200.
					au.write(bufferPCM, 0, read * 2);
				}
				au.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}
					if (au != null) {
						au.release();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	class MessageAdapter extends CommonAdapter<RecordMsg> {
		/**
		 * One listener per row object, reused across rebinds, so download results and clicks reach
		 * the same RecordMsg. The map is keyed by object identity.
		 */
		final HashMap<RecordMsg, OnItemListener>	mListeners = new HashMap<>();

		public MessageAdapter(Context context, List<RecordMsg> lst) {
			super(context, lst, R.layout.item_voice_message);
		}

		public OnItemListener getItemListener(RecordMsg item) {
			if (!mListeners.containsKey(item)) {
				mListeners.put(item, new OnItemListener(item));
			}
			return mListeners.get(item);
		};

		/**
		 * Marks only the given object as in use and clears the flag on every other row.
		 */
		public void selectItem(RecordMsg item) {
			if (mObjects != null) {
				for (RecordMsg it : mObjects) {
					if (it == item) {
						it.Voice.use = 1;
					} else {
						it.Voice.use = 0;
					}
				}
			}
		}

		@Override
		public boolean remove(RecordMsg item) {
			if (super.remove(item)) {
				if (mListeners.containsKey(item)) {
					mListeners.remove(item);
				}
				// Removing the row that is playing also ends playback.
				if (item.State == 4) {
					stopPlay();
				}
				return true;
			}
			return false;
		}

		@Override
		public void bindView(ViewHolder holder, final RecordMsg item, RecordMsg prevItem) {
			if (holder.getPosition() == getCount() - 1) {
				holder.setVisibility(R.id.bottom_line, View.VISIBLE);
			} else {
				holder.setVisibility(R.id.bottom_line, View.VISIBLE);
			}

			OnItemListener listener = getItemListener(item);

			holder.setText(R.id.tv_name, item.Voice.name);
			holder.setVisibility(R.id.iv_select, item.Voice.isUsed() ? View.VISIBLE : View.INVISIBLE);
			holder.setVisibility(R.id.tv_fail, item.State == 2 ? View.VISIBLE : View.GONE);

			holder.setOnClickListener(R.id.item_select, listener);
			holder.setOnLongClickListener(R.id.item_select, listener);

			switch (item.State) {
			case 0:
				// start the download, then show the item as loading
				item.State = 1;
				// State is set to 1 before the request, so later rebinds of this row do not start
				// a second download.
				DbellRequest.downVoiceMessage(item.Voice.url, listener);
			case 1:
				holder.setTextColor(R.id.tv_name, getColor(R.color.text_color_gray));
				holder.setVisibility(R.id.iv_icon, View.INVISIBLE);
				holder.setVisibility(R.id.pbar_loading, View.VISIBLE);
				break;
			default:
				switch (item.State) {
				case 2:
					holder.setTextColor(R.id.tv_name, getColor(R.color.text_color_gray));
					holder.setViewImage(R.id.iv_icon, R.drawable.voice_msg_load);
					break;
				case 3:
					holder.setTextColor(R.id.tv_name, getColor(R.color.black));
					holder.setViewImage(R.id.iv_icon, R.drawable.voice_msg_play);
					break;
				case 4:
					holder.setTextColor(R.id.tv_name, getColor(R.color.black));
					holder.setViewImage(R.id.iv_icon, R.drawable.voice_msg_stop);
					break;
				}
				holder.setVisibility(R.id.iv_icon, View.VISIBLE);
				holder.setVisibility(R.id.pbar_loading, View.INVISIBLE);
				// The icon only gets a click handler in states 2, 3 and 4, not while the row is
				// loading.
				holder.setOnClickListener(R.id.iv_icon, listener);
				break;
			}
		}
	}

	protected void deleteVoiceMessage(final RecordMsg item) {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		// The row is removed locally only after the server confirms the deletion.
		DbellRequest.delVoiceMessages(mDeviceItem, item.Voice.id, new OnCommonListener() {
			@Override
			public void onResult(int result) {
				if (isFragmentValid()) {
					dlg.dismiss();
					if (NetUtil.IsSuccess(result)) {
						mListAdapter.remove(item);
						layoutMessageList();
					} else {
						UIHelper.showToast(mContext, R.string.tip_delete_failed);
					}
				}
			}
		});
	}

	protected void selectVoiceMessage(String list, final RecordMsg item) {
		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		DbellRequest.setVoiceMessage(mDeviceItem, list, new OnCommonListener() {
			@Override
			public void onResult(int result) {
				if (isFragmentValid()) {
					dlg.dismiss();
					if (NetUtil.IsSuccess(result)) {
						// The local selection changes only on success, so on failure the checkmark
						// stays where it was.
						mListAdapter.selectItem(item);
						mListAdapter.notifyDataSetChanged();
					} else {
						UIHelper.showToast(mContext, R.string.tip_delete_failed);
					}
				}
			}
		});
	}

	class OnItemListener implements OnClickListener, OnLongClickListener, OnDownMessageListener {
		final RecordMsg mItem;
		public OnItemListener(RecordMsg item) {
			mItem = item;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_icon:
				switch (mItem.State) {
				case 2:
					// Retry after a failed download: State 0 makes the next bind start the
					// download again.
					mItem.State = 0;
					mListAdapter.notifyDataSetChanged();
					break;
				case 3:
					startPlay(mItem);
					break;
				case 4:
					stopPlay();
					break;
				}
				break;
			case R.id.item_select:
				if (!mItem.Voice.isUsed()) {
					try {
						JSONArray jsonArr = new JSONArray();
						// Sends the full list with use 1 only for this row, for example
						// [{"id":a,"use":0},{"id":b,"use":1}].
						List<RecordMsg> list = mListAdapter.getList();
						for (RecordMsg item : list) {
							JSONObject obj = new JSONObject();
							obj.put("id",  item.Voice.id);
							obj.put("use", mItem == item ? 1 : 0);
							jsonArr.put(obj);
						}
						selectVoiceMessage(jsonArr.toString(),mItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		@Override
		public boolean onLongClick(View v) {
			// Deletion waits for confirmation in a dialog; returning true consumes the long press
			// so no click follows.
			DlgHelper.show(mContext, R.string.txt_events_delete_item, R.string.cancel, R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						deleteVoiceMessage(mItem);
					}
				}
			});
			return true;
		}
		@Override
		public void onResult(int result, String path) {
			// Success with a path makes the row playable from that file; any failure or a null
			// path marks it failed so the user can retry.
			if (NetUtil.IsSuccess(result) && path != null) {
				mItem.State = 3;
				mItem.Path = path;
			} else {
				mItem.State = 2;
			}
			mListAdapter.notifyDataSetChanged();
		}
	}
}
