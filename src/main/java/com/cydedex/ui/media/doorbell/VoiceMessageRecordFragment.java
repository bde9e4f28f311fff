/*
 * Records a short voice message from the microphone into a temporary file, plays it back, and
 * uploads it under a user-given name for the device passed in the arguments. Recording and
 * playback each run in their own AsyncTask, and each converts every 320-byte block of 16-bit 8 kHz
 * mono PCM to or from a 160-byte block with ClientCore. A CountdownTimer ticks during recording to
 * drive the elapsed-time text and the progress ring, and it stops the recording at 60 seconds.
 * Each task's state field holds the stop signal: requestStop flips it, and the background loop
 * checks it on every pass.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.libcore.ClientCore;
import com.cydedex.AppResources;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.widget.CircleProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import app.api.DeviceMediaApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.model2.JsonModel;
import app.util2.AppUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.PermissionHelper;

/**
 * 创建语音消息
 */
@SuppressLint("ValidFragment")
public class VoiceMessageRecordFragment extends TitleBarActivity implements View.OnClickListener
{
	private EditText nameEdit;
	private TextView timeText;
	private CircleProgressBar progressBar;
	private Button playButton, recordButton, uploadButton;
	/**
	 * Null until the first recording creates a temp file; each new recording deletes the previous
	 * file and replaces it.
	 */
	private File recordFile = null;
	/**
	 * Non-null only from the start of a playback until its onPostExecute clears it, which also
	 * keeps a second playback from starting.
	 */
	private PlaybackTask playbackTask = null;
	/**
	 * Non-null from the start of a recording until finishRecording clears it; submit treats
	 * non-null as "file still being written".
	 */
	private RecordTask recordTask = null;
	/**
	 * Created on the first recording and reused afterwards; it is stopped and restarted for each
	 * new recording.
	 */
	private CountdownTimer timer = null;
	private DeviceItem device = null;
	
	/**
	 * The device is stored under "device_item" and read back under the same key in onCreate.
	 */
	public static VoiceMessageRecordFragment newInstance(DeviceItem item)
	{
		VoiceMessageRecordFragment fragment = new VoiceMessageRecordFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * 更新按钮状态
	 */
	private void updateButtons(int btn, boolean selected)
	{
		// Only the named button stays enabled and the other two are disabled. An id other than
		// these three changes nothing.
		if (btn == AppResources.id.btn_play)
		{
			playButton.setEnabled(true);
			recordButton.setEnabled(false);
			uploadButton.setEnabled(false);
			playButton.setSelected(selected);
			recordButton.setSelected(false);
		}
		else if (btn == AppResources.id.btn_record)
		{
			playButton.setEnabled(false);
			recordButton.setEnabled(true);
			uploadButton.setEnabled(false);
			playButton.setSelected(false);
			recordButton.setSelected(selected);
		}
		else if (btn == AppResources.id.btn_upload)
		{
			playButton.setEnabled(false);
			recordButton.setEnabled(false);
			uploadButton.setEnabled(true);
			playButton.setSelected(false);
			recordButton.setSelected(false);
		}
	}
	
	/**
	 * 播放
	 */
	private void startPlayback()
	{
		if (null == playbackTask)
		{
			playbackTask = new PlaybackTask();
			playbackTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}
	
	/**
	 * 录音
	 */
	private void startRecording()
	{
		// Without the permission, this only asks for it and returns, so the user has to tap record
		// again once it is granted.
		if (!PermissionHelper.hasPermissions(getContext(), 0x10))
		{
			PermissionHelper.requestMissingPermissionsFromFragment(this, 0x10, 0);
			return;
		}
		
		if (null == recordTask)
		{
			recordTask = new RecordTask();
			recordTask.executeOnExecutor(Executors.newCachedThreadPool());
			// Stays disabled until the first timer tick re-enables it, so stop cannot be tapped
			// before the task has started.
			recordButton.setEnabled(false);
		}
	}
	
	private void stopPlayback()
	{
		if (null != playbackTask)
		{
			playbackTask.requestStop();
		}
	}
	
	private void stopRecording()
	{
		if (null != recordTask)
		{
			recordTask.requestStop();
			
			if (null != timer)
			{
				timer.stop();
			}
			
			// Re-enabled by finishRecording once the background loop has closed the file.
			recordButton.setEnabled(false);
		}
	}
	
	private void uploadMessage(String name)
	{
		Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		
		DeviceMediaApi.uploadVoiceFile(device, name, recordFile.getAbsolutePath(), new MomentCallbacks.ObjectListener() {
			
			@Override
			public void onObject(int errorCode, JsonModel model)
			{
				// The result model is cast to VoiceMessage so that it can be returned to the
				// caller.
				handleResult(errorCode, (VoiceMessage)model);
			}

			public void handleResult(int errorCode, VoiceMessage message)
			{
				// The upload can finish after the screen is gone; views, the dialog and the result
				// are touched only while it is alive.
				if(isAlive())
				{
					dialog.dismiss();
					if(ErrorCodes.isSuccess(errorCode))
					{
						AppUtils.showShortToastRes(AppResources.string.tip_upload_success);
						Intent intent = new Intent();
						// On success the uploaded message goes back to the caller as the "result"
						// extra together with RESULT_OK.
						intent.putExtra("result", message);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					else
					{
						AppUtils.showShortToastRes(AppResources.string.tip_upload_failed);
					}
				}
			}
		});
	}
	
	private class PlaybackTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * 1 means created, 3 running, 2 stop requested, 0 finished; the read loop runs only while
         * the value is 3.
         */
        private volatile int state = 1;
        
        private void finishPlayback(Void result)
        {
        	// Runs on the UI thread after doInBackground; views are touched only while the screen
        	// is alive, but the task reference is always cleared.
        	if(isAlive())
        	{
        		playButton.setSelected(false);
                recordButton.setEnabled(true);
                uploadButton.setEnabled(true);
        	}
            playbackTask = null;
            state = 0;
        }
        
        public void requestStop()
        {
            state = 2;
        }
        
        @Override
        protected void onPreExecute()
        {
            playButton.setSelected(true);
            recordButton.setEnabled(false);
            uploadButton.setEnabled(false);
            state = 3;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	DataInputStream dIn = null;
            AudioTrack aTrack = null;
            int bufferSize;
            
            try {
                // If a stop was requested before the background work began, nothing is opened.
                if (state != 3)
                {
                    return null;
                }
                
                dIn = new DataInputStream(new BufferedInputStream(new FileInputStream(recordFile)));
                
                //PCM 8kHz 16bit Mono
                bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
                // The track's buffer is the platform minimum for 8000 Hz, mono, 16-bit, matching
                // the format the recorder writes.
                aTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 
                		AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
                		bufferSize, AudioTrack.MODE_STREAM);
                
                // Each 160-byte input block becomes 320 PCM bytes, which is two bytes per input
                // byte.
                byte[] pcmBuffer = new byte[320];
                byte[] g711Buff = new byte[160];
                aTrack.play();
                // The loop ends at end of file or as soon as requestStop sets the state to 2.
                while ((state == 3) && (dIn.available() > 0))
                {
                	int readLen = dIn.read(g711Buff, 0, 160);
                	if (readLen <= 0)
                	{
                		break;
                	}
                	ClientCore.G7112PCM(g711Buff, pcmBuffer);
                    // Only the decoded part is written: a final read of 100 bytes writes 200 PCM
                    // bytes.
                    aTrack.write(pcmBuffer, 0, readLen * 2);
                }
                aTrack.stop();
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                // The stream and the track are released on every path, including exceptions and an
                // early return.
                try {
                    if (null != dIn)
                    {
                    	dIn.close();
                	}
                    if (null != aTrack)
                    {
                    	aTrack.release();
                	}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            finishPlayback(result);
        }
    }
	
	private class RecordTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Uses the same state codes as PlaybackTask: 3 keeps the recording loop alive and 2 ends
         * it.
         */
        private volatile int state = 1;
        
        private void finishRecording(Void result)
        {
        	// Stops the timer here as well, so a recording that ends through an exception stops
        	// the ticks too.
        	if (null != timer)
        	{
        		timer.stop();
			}
        	
        	if(isAlive())
        	{
        		recordButton.setSelected(false);
        		recordButton.setEnabled(true);
        		playButton.setEnabled(true);
        		uploadButton.setEnabled(true);
        	}
        	
            recordTask = null;
            state = 0;
        }
        
        public void requestStop()
        {
        	state = 2;
        }
        
        @Override
        protected void onPreExecute()
        {
            updateButtons(AppResources.id.btn_record, true);
            // The state is set to 3 before the timer starts, so a stop from the first tick already
            // reaches the loop.
            state = 3;
            
            if(null == timer)
			{
            	timer = new CountdownTimer();
			}
			// Stopping before starting clears any run left over from an earlier recording, then
			// starts ticks of 40 with timerListener.
			timer.stop();
			timer.start(timerListener, 40);
            timeText.setText(DoorbellUtils.formatDuration(0));
    		progressBar.setProgress(0);
    		
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	DataOutputStream dOut = null;
            AudioRecord aRecord = null;
            int bufferSize;
            
            try {
            	if (state != 3)
            	{
            		return null;
				}
            	try {
                	if(null != recordFile && recordFile.exists())
                		recordFile.delete();
					// The new file goes into the DoorbellUtils.getVideoPath() directory; if
					// creation throws, the exception is only printed.
					recordFile = File.createTempFile("recording", ".wav", new File(DoorbellUtils.getVideoPath()));
				} catch (IOException e) {
					  e.printStackTrace();
				}
                // Checked again after the file work, so a stop requested meanwhile returns before
                // the microphone is opened.
                if (state != 3)
                {
                    return null;
                }
                
                dOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));
                
                //PCM 8kHz 16bit Mono
                bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
                aRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                		AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
                		bufferSize);
                
                int size;
                int read;
                // 320 bytes is 160 samples of 16-bit audio, or 20 ms at 8000 samples per second,
                // since 16000 bytes make one second.
                byte pcmBuffer[] = new byte[320];
                byte g711Buff[] = new byte[160];
                aRecord.startRecording();
                while (state == 3)
                {
                	// AudioRecord.read may return less than asked for, so this keeps reading until
                	// the 320-byte frame is full, a read returns nothing, or a stop arrives.
                	for (size = 0; size < 320 && state == 3; size += read)
                	{
                		read = aRecord.read(pcmBuffer, size, 320 - size);
                		if (read <= 0)
                		{
                            break;
                        }
                	}
                	
                	ClientCore.PCM2G711(pcmBuffer, g711Buff);
                	
                	// Every loop pass appends exactly 160 bytes, so about one second of audio
                	// takes 8000 bytes in the file.
                	dOut.write(g711Buff, 0, 160);
                }
                // Closing the output in finally flushes the buffered bytes, so the file is
                // complete by the time onPostExecute clears recordTask.
                aRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                try {
                    if (null != dOut)
                    {
                    	dOut.close();
                	}
                    if (null != aRecord)
                    {
                    	aRecord.release();
                	}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            finishRecording(result);
        }
    }
	
	// 每 40ms 一帧，录音上限 60 秒
	CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {
		
		@Override
		public void onTimer(int count) {
			
			// The first tick enables the record button again, which startRecording had disabled.
			recordButton.setEnabled(true);
			
			// Each tick counts 40 ms: count 0 gives 40 ms, count 749 gives 30000 ms, and count
			// 1499 gives 60000 ms, which stops the recording.
			int time = (count + 1) * 40;
			
			timeText.setText(DoorbellUtils.formatDuration(time));
			// Uses integer percent of 60 seconds: count 0 gives 4000/60000 = 0, count 749 gives
			// 50, and count 1499 gives 100.
			progressBar.setProgress((count + 1) * 100 * 40 / 60000);
			if (60000 <= time) 
			{
				stopRecording();
			}
		}
	};

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(AppResources.layout.fragment_set_msg_add, null);
	}

	@Override
	protected void onLeftClick()
	{
		finish();
	}

	@Override
	protected void onRightClick()
	{
		submit();
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitle(AppResources.string.txt_device_set_voice_msg);
		
		timeText.setText(DoorbellUtils.formatDuration(0));
		progressBar.setProgress(0);
		// Starts with only the record button enabled, since there is nothing to play or upload
		// yet.
		updateButtons(AppResources.id.btn_record, false);
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		if (id == AppResources.id.btn_play)
		{
			// The selected flag is set by the running task, so tapping a selected button stops
			// that task.
			if (v.isSelected())
			{
				stopPlayback();
			}
			else
			{
				// Playback needs a file; a tap before the first recording does nothing.
				if (null != recordFile)
				{
					startPlayback();
				}
			}
		}
		else if (id == AppResources.id.btn_record)
		{
			if (v.isSelected())
			{
				stopRecording();
			}
			else
			{
				startRecording();
			}
		}
		else if (id == AppResources.id.btn_upload)
		{
			submit();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		device = (DeviceItem) serializeFromArguments("device_item");
	}
	
	@Override
	public void onDestroyView()
	{
		// Both calls only request stops; each task's finish method checks isAlive before it
		// touches any view.
		stopRecording();
		stopPlayback();
		super.onDestroyView();
	}

	@Override
	protected void bindViews()
	{
		nameEdit = (EditText) findView(AppResources.id.edit_name);
		timeText = (TextView) findView(AppResources.id.tv_time);
		progressBar = (CircleProgressBar) findView(AppResources.id.cpb_progress);
		playButton = (Button) findView(AppResources.id.btn_play);
		recordButton = (Button) findView(AppResources.id.btn_record);
		uploadButton = (Button) findView(AppResources.id.btn_upload);
		
		playButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		nameEdit.setOnEditorActionListener(new AppUtils.HideKeyboardOnDoneListener());
		
		// 打开麦克风权限
		if (!PermissionHelper.hasPermissions(getContext(), 0x10))
		{
			// Asked for when the view is bound, so the first tap on record usually already has the
			// permission.
			PermissionHelper.requestMissingPermissionsFromFragment(this, 0x10, 0);
		}
	}
	
	public void submit()
	{
		// Tapping submit during a recording only requests the stop and returns below; the user
		// taps again once the task has finished and cleared recordTask.
		stopRecording();
		// Nothing is uploaded until the recording task has finished writing the file.
		if (null != recordTask)
		{
			return;
		}
		String name = nameEdit.getText().toString().trim();
		
		// A blank or whitespace-only name is refused before the recording is checked.
		if (TextUtils.isEmpty(name))
		{
			AppUtils.showShortToastRes(AppResources.string.txt_voice_msg_record_name_empty);
			return;
		}
		
		if (null == recordFile)
		{
			AppUtils.showShortToastRes(AppResources.string.txt_voice_msg_record_file_empty);
			return;
		}
		
		// recordFile is known to be non-null here; uploadMessage reads its absolute path for the
		// upload.
		uploadMessage(name);
	}
}
