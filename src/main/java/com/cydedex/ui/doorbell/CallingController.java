package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import androidx.fragment.app.FragmentManager;

import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ClientMsgCore;
import com.libcore.ZEventCode;
import com.cydedex.MessageEngine;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.VoiceMessage;
import com.cydedex.listener.OnEngineListener;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DbellRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.NoVoiceMsgPopupWnd;
import com.cydedex.support.widget.actionsheet.ActionSheet;

import java.util.List;

/**
 * Process-wide singleton for one incoming doorbell call. It owns the ringtone and vibration, the
 * device call handle, the ring timeout timer and the list of prerecorded voice replies.
 */
public class CallingController
{
	private final static boolean DEBUG = false;
	
	private static final int TOTAL_RING_TIME = 30*1000;
	private static final int ONCE_RING_TIME = 15*1000;
	private static final int TIMER_FLAG_TIMEOUT = 1;
	
	/**
	 * Vibrator pattern in ms: the first entry is the wait before the first buzz, then on and off
	 * times alternate. With repeat index 0 it loops from the start until cancel().
	 */
	public static final long VIBRATE_PATTERN[] = new long[] { 100, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000 };
	
	/**
	 * Call states handed to CallStateListener as raw ints.
	 */
	public static final int CALL_STATE_NULL = 0;
	public static final int CALL_STATE_RINGING = 1;
	public static final int CALL_STATE_OFFHOOK = 2;
	public static final int CALL_STATE_LEAVE_MESSAGE = 3;
	public static final int CALL_STATE_IDLE = 4;
	public static final int CALL_STATE_RING_TIMEOUT = 5;
	
	private static CallingController mInstance = null;
	private Context		mContext = null;
	private Vibrator	mVibrator = null;
	private MediaPlayer	mMediaPlayer = null;
	private int			mCallState = CALL_STATE_NULL;
	private List<VoiceMessage> mMessageList = null;
	private int mLoadResult = -1;
	private ActionSheet mActSheet = null;
	private CallingEngine mPlayEngine = null;
	private IntervalTimer mTimer = null;
	private CallStateListener mCallStateListener;
	private DeviceItem mDeviceItem;
	
	/**
	 * Keeps only the application context, so the singleton never holds an Activity.
	 */
	private CallingController(Context context)
	{
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Lazily creates the single instance; later calls ignore the context argument.
	 */
	public static CallingController getInstance(Context context)
	{
		if (null == mInstance) mInstance = new CallingController(context);
		
		return mInstance;
	}

	public static CallingController getInstance()
	{
		return getInstance(com.cydedex.CydedexApp.getContext());
	}

	/**
	 * Drops the instance with its engine and timer; the next getInstance() makes a fresh one.
	 */
	public static void releaseInstance()
	{
		if (null != mInstance) mInstance.clear();
		mInstance = null;
	}
	
	/**
	 * The state is published first, then ringing stops and the device is told to answer. clear()
	 * then destroys the handle and the timer. The device is told only through the engine from
	 * initData(), which clear() nulls again.
	 */
	public void acceptCall()
	{
		log("acceptCall()");
		updateCallState(CallingController.CALL_STATE_OFFHOOK);
		stopVibrateAndRing();
		if (null != mPlayEngine) mPlayEngine.answerCall();
		clear();
	}
	
	/**
	 * Unlike acceptCall, this also sends the CALLING_STOPPED broadcast through stopCalling().
	 */
	public void refuseCall()
	{
		log("refuseCall()");
		updateCallState(CallingController.CALL_STATE_IDLE);
		stopVibrateAndRing();
		if (null != mPlayEngine) mPlayEngine.refuseCall();
		stopCalling();
	}
	
	/**
	 * Ends an answered call: the device is told to hang up while its handle is still held.
	 */
	public void hangUp()
	{
		log("hangUp()");
		updateCallState(CallingController.CALL_STATE_IDLE);
		stopVibrateAndRing();
		if (null != mPlayEngine) mPlayEngine.hangUp();
		stopCalling();
	}

	/**
	 * Ends the call locally with no device command and no state update.
	 */
	public void timeout()
	{
		stopVibrateAndRing();
		stopCalling();
	}
	
	/**
	 * Clicks from any sheet other than the one now shown are ignored, as are indexes past the list
	 * end.
	 */
	public void leaveMsg(ActionSheet actionSheet, int index)
	{
		if (actionSheet == mActSheet && index < mMessageList.size())
		{	
			VoiceMessage voice = mMessageList.get(index);
			mPlayEngine.playVoice(voice.id);
			updateCallState(CALL_STATE_LEAVE_MESSAGE);
		}
	}
	
	/**
	 * Acts only after the list request succeeded. A non-empty list opens a sheet of reply names,
	 * while an empty or null list shows a popup. Before any result, or after a failure, nothing is
	 * shown.
	 */
	public void showVoiceMsgList(Activity activity, FragmentManager fm)
	{
		if (NetUtil.IsSuccess(mLoadResult) && !Utils.isEmpty(mMessageList))
		{
			final String[] strTitles = new String[mMessageList.size()];
			for (int i=0; i< mMessageList.size(); i++)
			{
				strTitles[i] = mMessageList.get(i).name;
			}
			mActSheet = ActionSheet.createBuilder(activity, fm)
					.setCancelButtonTitle(R.string.cancel)
					.setOtherButtonTitles(strTitles)
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheet.ActionSheetListener()
					{
						@Override
						public void onOtherButtonClick(ActionSheet actionSheet, int index)
						{
							leaveMsg(actionSheet, index);
						}
						
						@Override
						public void onDismiss(ActionSheet actionSheet, boolean isCancel)
						{
							// Forget the sheet so its late clicks fail the identity check in
							// leaveMsg.
							mActSheet = null;
						}
					})
					.show();
		}
		else if (NetUtil.IsSuccess(mLoadResult) && Utils.isEmpty(mMessageList))
		{
			NoVoiceMsgPopupWnd  noVoiceMsgPopupWnd = new NoVoiceMsgPopupWnd(activity, activity.getWindow().getDecorView());
			noVoiceMsgPopupWnd.show();
		}
	}
	
	/**
	 * The live screens read the state through getCallState(); a listener, when one is set, is told.
	 */
	public void updateCallState(int callState)
	{
		log("updateCallState() -- callState = " + callState);
		mCallState = callState;
		if (null != mCallStateListener) mCallStateListener.updateCallState(mCallState);
	}
	
	/**
	 * Vibration starts before the ringtone and keeps running even when this returns false.
	 */
	public boolean startVibrateAndRing()
	{
		boolean result = false;
		
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(VIBRATE_PATTERN, 0);
		
		try
		{
			mMediaPlayer = MediaPlayer.create(mContext, R.raw.sound_calling);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
			result = true;
		}
		catch (IllegalStateException e)
		{}
		
		return result;
	}
	
	/**
	 * Can be called repeatedly; each resource is released once and its field nulled.
	 */
	public void stopVibrateAndRing()
	{
		if (null != mVibrator)
		{
			mVibrator.cancel();
			mVibrator = null;
		}
		
		if (null != mMediaPlayer)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public int getCallState()
	{
		return mCallState;
	}
	
	/**
	 * Pushes the current state at once, so a new listener starts in sync.
	 */
	public void setCallStateListener(CallStateListener callStateListener)
	{
		mCallStateListener = callStateListener;
		mCallStateListener.updateCallState(mCallState);
	}
	
	private void log(String info)
	{
		Logger.i("eddy", "CallController -- " + info);
	}
	
	public static interface CallStateListener
	{
		void updateCallState(int callState);
	}
	
	/**
	 * Wraps one device handle. isBackCall is fixed at construction: ClientMsgCore when a
	 * MessageEngine instance exists, otherwise ClientCore.
	 */
	private class CallingEngine implements ChannelObserver 
	{
		public static final int INVALID_HANDLE = -1;
		public static final int DEV_REAL_PLAY = 0;
		public static final int CMD_CREATE_PLAY = 0;
		public static final int CMD_DESTORY_PLAY = 1;
		public static final int CMD_START_PLAY = 2;
		public static final int CMD_STOP_PLAY = 3;
		public static final int CMD_PLAY_VOICE = 4;
		public static final int CMD_ANSWER_CALL = 5;
		public static final int CMD_REFUSE_CALL = 6;
		public static final int CMD_HANG_UP = 7;
		final boolean isBackCall;
		
		/**
		 * Bound to the looper of the thread that builds the engine. Channel events are reposted
		 * here, so onEventCallback runs on that thread.
		 */
		@SuppressLint("HandlerLeak") final Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				if (msg.what == MSG_CHANNEL_EVENT)
				{
					String content = (String)msg.obj;
					// arg1 is used as an ordinal, so event codes must match ZEventCode declaration
					// order.
					ZEventCode nCode = ZEventCode.values()[msg.arg1];
					onEventCallback(nCode, content);
				}
			}
		};
		
		protected static final int MSG_CHANNEL_EVENT = 1;
		
		protected final String mDeviceId;
		protected int mHandle = INVALID_HANDLE;
		protected OnEngineListener mListener = null;
		
		public CallingEngine(String deviceID) 
		{
			mDeviceId = deviceID;
			isBackCall = MessageEngine.getInstance() != null ? true : false;
		}

		/**
		 * CMD_CREATE_PLAY success means the handle is not INVALID_HANDLE.
		 */
		public void Init(OnEngineListener listener)
		{
			mListener = listener;
			mHandle = onCreate();
			if (null != mListener) mListener.onCmdResult(CMD_CREATE_PLAY, mHandle != INVALID_HANDLE, "");
		}
		
		public void Uninit()
		{
			onDestroy();
		}
		
		/**
		 * Like the other commands, this does nothing without a valid handle.
		 */
		public void playVoice(String voiceID)
		{
			if (INVALID_HANDLE != mHandle)
				if (isBackCall) {
					ClientMsgCore.PlayVoice(mHandle, voiceID);
				} else {
					ClientCore.PlayVoice(mHandle, voiceID);
				}
		}
		
		public void answerCall()
		{
			if (INVALID_HANDLE != mHandle)
				if (isBackCall) {
					ClientMsgCore.AnswerCall(mHandle);
				} else {
					ClientCore.AnswerCall(mHandle);
				}
		}
		
		public void refuseCall()
		{
			if (INVALID_HANDLE != mHandle)
				if (isBackCall) {
					ClientMsgCore.RefuseCall(mHandle);
				} else {
					ClientCore.RefuseCall(mHandle);
				}
		}
		
		public void hangUp()
		{
			if (INVALID_HANDLE != mHandle)
				if (isBackCall) {
					ClientMsgCore.HangUp(mHandle);
				} else {
					ClientCore.HangUp(mHandle);
				}
		}
		
		protected int onCreate()
		{
			return isBackCall ? ClientMsgCore.CreateDeviceHandle(mDeviceId,
					DEV_REAL_PLAY, this, 0, 0) : ClientCore.CreateDeviceHandle(
					mDeviceId, DEV_REAL_PLAY, this, 0, 0);
		}
		
		/**
		 * Resets the handle, so repeat calls destroy it once. CMD_DESTORY_PLAY is reported only
		 * when a handle existed.
		 */
		protected void onDestroy()
		{
			if (INVALID_HANDLE != mHandle)
			{
				if (isBackCall) {
					ClientMsgCore.DestroyHandle(mHandle);
				} else {
					ClientCore.DestroyHandle(mHandle);
				}
				mHandle = INVALID_HANDLE;
				if (null != mListener) mListener.onCmdResult(CMD_DESTORY_PLAY, true, "");
			}
		}
		
		public int handle()
		{
			return mHandle;
		}
		
		/**
		 * Failure events carry JSON whose "reason" value is passed to the listener.
		 */
		protected void onEventCallback(ZEventCode code, String context)
		{
			switch (code)
			{
			case Z_ANSWER_CALL_OK:
				if (null != mListener) mListener.onCmdResult(CMD_ANSWER_CALL, true, "");
				break;
			case Z_ANSWER_CALL_FAILED:
				if (null != mListener)
				{
					String reason = JsonUtils.parseKeyValue(context, "reason");
					mListener.onCmdResult(CMD_ANSWER_CALL, false, reason);
				}
				break;
			case Z_REFUSE_CALL_OK:
				if (null != mListener) mListener.onCmdResult(CMD_REFUSE_CALL, true, "");
				break;
			case Z_REFUSE_CALL_FAILED:
				if (null != mListener)
				{
					String reason = JsonUtils.parseKeyValue(context, "reason");
					mListener.onCmdResult(CMD_REFUSE_CALL, false, reason);
				}
				break;
			case Z_HANGUP_OK:
				if (null != mListener) mListener.onCmdResult(CMD_HANG_UP, true, "");
				break;
			case Z_HANGUP_FAILED:
				if (null != mListener)
				{
					String reason = JsonUtils.parseKeyValue(context, "reason");
					mListener.onCmdResult(CMD_HANG_UP, false, reason);
				}
				break;
			default:
				break;
			}
		}
		
		@Override
		public void OnRawData(byte[] data, int len) 
		{
		}
	
		@Override
		public void OnVideoData(byte[] bYData, byte[] bUData, byte[] bVData, int width, int height, int frame_time) 
		{
		}
	
		@Override
		public void OnRGBData(int rgb[], int width, int height, int frame_time) 
		{
		}
	
		@Override
		public void OnAudioData(byte[] wavData, int len) 
		{
		}
	
		@Override
		public void OnChannelEvent(int nCode, String msg, int handle)
		{
			// The handle argument is not used; each engine owns one handle.
			Message message = mHandler.obtainMessage(MSG_CHANNEL_EVENT, msg);
			message.arg1 = nCode;
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Needs setDeviceItem() first, because physical_id feeds both the engine and the list request.
	 * The timeout timer runs with TOTAL_RING_TIME = 30*1000 = 30000 ms.
	 */
	public void initData()
	{
		log("initData()");
		//init modules
		initCallingEngine();
		getVoiceMsgList();
		
		//add interval timers
		
		mTimer = new IntervalTimer();
		mTimer.addTimer(new OnTimerCallback(TIMER_FLAG_TIMEOUT), TOTAL_RING_TIME);
	}
	
	public void stopCalling()
	{
		log("stopCalling()");
		// The broadcast goes out before clear() releases the engine and the timer.
		mContext.sendBroadcast(new Intent("com.evdavel.receive.CALLING_STOPPED.ACTION"));
		clear();
	}
	
	/**
	 * Engine and timer come back only through initData().
	 */
	private void clear()
	{
		log("clear()");
		if (null != mPlayEngine)
		{
			mPlayEngine.Uninit();
			mPlayEngine = null;
		}
		
		if (null != mTimer)
		{
			mTimer.clearTimer();
			mTimer = null;
		}
	}
	
	
	private class OnTimerCallback implements IntervalTimer.OnTimerListener
	{
		private int mId;
		
		public OnTimerCallback(int id)
		{
			mId = id;
		}

		@Override
		public void onTimer(int times)
		{
			switch (mId)
			{
			case TIMER_FLAG_TIMEOUT:
				updateCallState(CALL_STATE_RING_TIMEOUT);
				break;
				
			default:
				break;
				
			}
		}
	}
	
	public void setDeviceItem(DeviceItem item)
	{
		mDeviceItem = item;
	}
	
	private void getVoiceMsgList()
	{
		log("getVoiceMsgList()");
		DbellRequest.getVoiceList(mDeviceItem.physical_id, new HttpResult.OnCommonListListener<VoiceMessage>()
		{	
			@Override
			public void onResult(int result, List<VoiceMessage> data)
			{	
				// The result is kept even on failure, so showVoiceMsgList can tell failure apart.
				// The list is replaced only on success.
				mLoadResult = result;
				if (NetUtil.IsSuccess(result))
				{
					mMessageList = data;
				}
			}
		});
	}
	
	private void initCallingEngine()
	{
		log("initCallingEngine()");
		mPlayEngine = new CallingEngine(mDeviceItem.physical_id);
		mPlayEngine.Init(new OnEngineListener()
		{
			@Override
			public void onStateChange(int handle, int state)
			{
				
			}
			
			@Override
			public void onReceiveMsg(int msg, String data)
			{
			}

			@Override
			public void onCmdResult(int type, boolean result, String msg)
			{
			}
		});
	}
}
