/*
 * Records a short voice message from the microphone, plays it back and uploads it with a typed
 * name for the doorbell device passed in the arguments. RecordTask runs on a background thread. It
 * encodes each microphone frame with ClientCore.PCM2G711 and appends the 160-byte result to a
 * temporary file, while an IntervalTimer ticking every 40 ms updates the elapsed time and progress
 * and stops recording at 60 seconds. PlayTask reads the same file back in 160-byte chunks, decodes
 * them with ClientCore.G7112PCM and streams them to an AudioTrack. Both tasks share mAudioFile and
 * the buttons, and each has its own volatile state flag so the UI thread can ask it to stop.
 */
package com.cydedex.ui.doorbell;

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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.libcore.ClientCore;
import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.data.VoiceMessage;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DbellRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.CircleProgressBar;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class MessageAddFragment extends StandardFragment implements View.OnClickListener {

    private TextView        mTvTime;
    private Button          mBtnPlay, mBtnRecord, mBtnComplete;
    private EditText        mEditName;
    private CircleProgressBar mProgressBar;

    /**
     * Holds the latest recording and is read by playback and upload; it stays null until the first
     * recording creates a file, and each new recording deletes and replaces it.
     */
    private File mAudioFile = null;
    /**
     * Non-null only while a playback task exists; onPostExecute resets it to null, so startPlay
     * ignores clicks while one is running.
     */
    private PlayTask mPlayer = null;
    /**
     * Non-null only while a recording task exists; onPostExecute resets it to null, so startRecord
     * ignores clicks while one is running.
     */
    private RecordTask mRecorder = null;
    /**
     * Created by the first RecordTask and reused afterwards; cleared when recording is stopped or
     * finishes.
     */
    private IntervalTimer mTimer = null;

    private MessageAddActivity mActivity;
    private DbellItem mDeviceItem = null;
    /**
     * Message code the host activity can send through mHandler to run save() on this fragment.
     */
    public static final int MSG_SAVE_RECORDER = 0;

    /**
     * Created without an explicit Looper, so handleMessage runs on the looper of the thread that
     * constructs the fragment; onAttach hands this handler to the activity.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SAVE_RECORDER) {
                save();
            }
        }
    };

    /**
     * The device item travels in the arguments bundle so it survives fragment re-creation;
     * onCreate reads it back under the same "device_item" key.
     */
    public static MessageAddFragment getInstance(DbellItem pdeviceItem) {
        MessageAddFragment fragment = new MessageAddFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", pdeviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (DbellItem) serializeFromArguments("device_item");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MessageAddActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MessageAddActivity) activity;
        mActivity.setHandler(mHandler);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.fragment_set_msg_add, null);
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        mEditName = findViewById(R.id.edit_name);
        mTvTime = findViewById(R.id.tv_time);
        mProgressBar = findViewById(R.id.cpb_progress);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnRecord = (Button)findViewById(R.id.btn_record);
        mBtnComplete = (Button)findViewById(R.id.btn_upload);

        mBtnPlay.setOnClickListener(this);
        mBtnRecord.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);

        mEditName.setOnEditorActionListener(new UIHelper.HideSoftInputAction());
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_device_set_voice_msg);
        mTvTime.setText(RecorderControler.timeDescribe(0));
        mProgressBar.setProgress(0);
        // Starts in record-only mode: play and upload stay disabled until a recording finishes.
        setBtnState(R.id.btn_record, false);
    }

    @Override
    public void onDestroyView() {
        // These calls only signal the tasks, which finish on their own threads; their
        // onPostExecute checks isFragmentValid before touching views.
        stopRecord();
        stopPlay();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                // The selected state set by setBtnState doubles as the toggle, so a selected
                // record button means a recording is in progress.
                if (v.isSelected()) {
                    stopRecord();
                } else {
                    startRecord();
                }
                break;
            case R.id.btn_play:
                if (v.isSelected()) {
                    stopPlay();
                } else if (mAudioFile != null) {
                    startPlay();
                }
                break;
            case R.id.btn_upload:
                save();
                break;
        }
    }

    /**
     * Reached from the upload button and from mHandler; a name that is blank after trimming, or no
     * recording, shows a toast and uploads nothing.
     */
    public void save() {
        String name = mEditName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            UIHelper.showToast(mContext, R.string.txt_voice_msg_record_name_empty);
        } else if (mAudioFile == null) {
            UIHelper.showToast(mContext, R.string.txt_voice_msg_record_file_empty);
        } else {
            uploadMessage(name);
        }
    }

    private void uploadMessage(String name) {
        // On success the created VoiceMessage goes back as the "result" extra with RESULT_OK and
        // the screen finishes; on failure a toast is shown and the user may retry; once the
        // fragment is no longer valid the callback does nothing.
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
        DbellRequest.addVoiceMessage(mDeviceItem, name, mAudioFile.getAbsolutePath(),
                new HttpResult.OnSerializeItemListener<VoiceMessage>() {
                    @Override
                    public void onResult(int result, VoiceMessage voice) {
                        if (isFragmentValid()) {
                            dlg.dismiss();
                            if (NetUtil.IsSuccess(result)) {
                                UIHelper.showToast(mContext, R.string.tip_upload_success);
                                Intent intent = new Intent();
                                intent.putExtra("result", voice);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                UIHelper.showToast(mContext, R.string.tip_upload_failed);
                            }
                        }
                    }
                });
    }

    /**
     * Puts the three buttons into one of three modes keyed by a button id; isSelected applies only
     * to the record button in record mode and to the play button in play mode, and any other id
     * leaves the buttons unchanged.
     */
    private void setBtnState(int pbtnSel, boolean isSelected) {
        switch (pbtnSel) {
            case R.id.btn_record:   //点击录制按钮
                mBtnPlay.setEnabled(false);         //不可播放
                mBtnRecord.setEnabled(true);        //可点击录制按钮
                mBtnComplete.setEnabled(false);     //不可上传

                mBtnPlay.setSelected(false);
                mBtnRecord.setSelected(isSelected);
                break;
            case R.id.btn_play:     //点击播放按钮
                mBtnPlay.setEnabled(true);
                mBtnRecord.setEnabled(false);       //不可再次录制
                mBtnComplete.setEnabled(false);     //不可上传

                mBtnPlay.setSelected(isSelected);
                mBtnRecord.setSelected(false);
                break;
            case R.id.btn_upload:   //当有文件时，可上传，播放录制按钮得不到响应
                mBtnPlay.setEnabled(false);
                mBtnRecord.setEnabled(false);
                mBtnComplete.setEnabled(true);

                mBtnPlay.setSelected(false);
                mBtnRecord.setSelected(false);
                break;
        }
    }

    private void startRecord() {
        if (mRecorder == null) {
            mRecorder = new RecordTask();
            // Each start creates a new cached thread pool; the record button is disabled here and
            // re-enabled by the first 40 ms timer tick.
            mRecorder.executeOnExecutor(Executors.newCachedThreadPool());
            mBtnRecord.setEnabled(false);
        }
    }

    private void stopRecord() {
        if (mRecorder != null) {
            // Only requests the stop; the loop in doInBackground sees state 2 after its current
            // frame, and the button stays disabled until onPostExecute re-enables it.
            mRecorder.stop();
            if (mTimer != null) mTimer.clearTimer();
            mBtnRecord.setEnabled(false);
        }
    }

    private void startPlay() {
        if (mPlayer == null) {
            mPlayer = new PlayTask();
            mPlayer.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    private void stopPlay() {
        if (mPlayer != null) {
            // Sets the stop flag; the playback loop exits before reading its next chunk.
            mPlayer.stop();
        }
    }

    /**
     * Converts readsize bytes into readsize/2 little-endian samples, takes the largest absolute
     * value and returns 20·log10(max/10). The division is integer: max 1000 gives 100 and 40.0,
     * max 15 gives 1 and 0.0, and any max below 10 gives log10(0), which is negative infinity.
     */
    private double getVolumeMax(int readsize, byte[] buffer) {
        int size = readsize / 2;
        short[] shortBuffer = byteArray2ShortArray(buffer, size);
        int max = 0;
        if (readsize > 0) {
            for (int i = 0; i < size; i++) {
                if (Math.abs(shortBuffer[i]) > max) {
                    max = Math.abs(shortBuffer[i]);
                }
            }
        }
        return 20 * Math.log10(max / 10);
    }

    /**
     * Builds each sample from two bytes, low byte first: bytes 0x34 then 0x12 give 0x1234; data
     * must hold at least 2·items bytes.
     */
    private short[] byteArray2ShortArray(byte[] data, int items) {
        short[] retVal = new short[items];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);

        return retVal;
    }

    /**
     * 录音线程
     */
    class RecordTask extends AsyncTask<Void, Void, Void> {

        /**
         * 1 = created, 3 = running (set in onPreExecute), 2 = stop requested, 0 = finished;
         * volatile because the UI thread writes it while doInBackground polls it.
         */
        private volatile int mState = 1;

        public RecordTask() {
            super();
        }

        public int state() {
            return mState;
        }

        public void stop() {
            mState = 2;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so state 3 is already set when
            // the background checks it.
            setBtnState(R.id.btn_record, true);
            mState = 3;

            if (mTimer == null) mTimer = new IntervalTimer();
            mTimer.clearTimer();
            // Ticks every 40 ms; mOnTimerObserver turns the tick count into elapsed time and stops
            // recording at 60 s.
            mTimer.addTimer(mOnTimerObserver, 40L);

            mTvTime.setText(RecorderControler.timeDescribe(0));
            mProgressBar.setProgress(0);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the loop ends, whether through stop or an exception; it
            // re-enables all three buttons and clears mRecorder so another recording can start.
            if (mTimer != null) mTimer.clearTimer();

            if (isFragmentValid()) {
                mBtnRecord.setSelected(false);
                mBtnRecord.setEnabled(true);
                mBtnPlay.setEnabled(true);
                mBtnComplete.setEnabled(true);
            }
            mState = 0;
            mRecorder = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AudioRecord audioRecord = null;
            DataOutputStream dos = null;
            int recBufSize = 0;
            try {
                //生成文件
                try {
                    // Deletes the previous recording so that only one temporary file is kept, then
                    // creates the new one in the recorder cache directory.
                    if (this.state() == 3) {
                        if (mAudioFile != null && mAudioFile.exists() == true) mAudioFile.delete();
                        mAudioFile = File.createTempFile("recording", ".wav", new File(RecorderControler.cachePath()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Returns early if stop() was called while the file was being created.
                if (this.state() != 3) return null;
                //创建文件输出流
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mAudioFile)));
                //根据定义好的几个配置，来获取合适的缓冲大小
                recBufSize = AudioRecord.getMinBufferSize(RecorderControler.DEF_SAMPLERATE_INHZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                //实例化录音对象
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RecorderControler.DEF_SAMPLERATE_INHZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);

                // Each pass fills one frame of DEF_AUDIO_FRAMELENGTH PCM bytes and encodes it into
                // the 160-byte encBuffer, so the file holds only encoded chunks and no header.
                byte[] buffer = new byte[RecorderControler.DEF_AUDIO_FRAMELENGTH];
                byte[] encBuffer = new byte[160];
                //开始录制
                audioRecord.startRecording();

                while (this.state() == 3) {
                    // gets the voice output from microphone to byte format
                    for (int i = 0; buffer.length > i && this.state() == 3;) {
                        int nAdd = audioRecord.read(buffer, i, buffer.length - i);
                        if (nAdd <= 0) {
                            break;
                        }
                        i += nAdd;
                    }
                    //pcm编码
                    ClientCore.PCM2G711(buffer, encBuffer);
                    dos.write(encBuffer, 0, encBuffer.length);
                }

                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
                // FileNotFoundException ||  IOException  || IllegalStateException
            } finally {
                // Runs on every path, including the early return and exceptions, so the stream is
                // closed and the recorder released.
                try {
                    if (dos != null) dos.close();
                    if (audioRecord != null) audioRecord.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * 播放线程
     */
    class PlayTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Uses the same state codes as RecordTask.
         */
        private volatile int mState = 1;

        public PlayTask() {
            super();
        }

        public int state() {
            return mState;
        }

        public void stop() {
            mState = 2;
        }

        @Override
        protected void onPreExecute() {
            // The play button stays enabled so a second click can stop playback; record and upload
            // are disabled while playing.
            mBtnPlay.setSelected(true);
            mBtnRecord.setEnabled(false);
            mBtnComplete.setEnabled(false);
            mState = 3;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Re-enables record and upload and clears mPlayer so the next play click starts a new
            // task.
            if (isFragmentValid()) {
                mBtnPlay.setSelected(false);
                mBtnRecord.setEnabled(true);
                mBtnComplete.setEnabled(true);
            }
            mState = 0;
            mPlayer = null;
        }


        @Override
        protected Void doInBackground(Void... params) {
            DataInputStream dis = null;
            AudioTrack audioTrack = null;
            int playBufSize = 0;
            try {
                if(state() == 3) {
                    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(mAudioFile)));

                    playBufSize = AudioTrack.getMinBufferSize(RecorderControler.DEF_SAMPLERATE_INHZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RecorderControler.DEF_SAMPLERATE_INHZ,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            playBufSize,
                            AudioTrack.MODE_STREAM);

                    byte[] buffer = new byte[RecorderControler.DEF_AUDIO_FRAMELENGTH];
                    byte[] encBuffer = new byte[160];

                    audioTrack.play(); // 开始播放

                    // Stops when asked, or when available() reports no bytes left in the file.
                    while (this.state() == 3 && dis.available() > 0) {
                        int read = dis.read(encBuffer, 0, encBuffer.length);
                        if (read <= 0) {
                            break;
                        }
                        ClientCore.G7112PCM(encBuffer, buffer);
                        // Twice the number of bytes read is written, one 16-bit sample per encoded
                        // byte: a full 160-byte chunk yields 320 PCM bytes, and a shorter last
                        // chunk writes proportionally less.
                        audioTrack.write(buffer, 0, read * 2);
                    }
                    audioTrack.stop(); // 停止播放
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dis != null) dis.close();
                    if (audioTrack != null) audioTrack.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    //计时器界面
    IntervalTimer.OnTimerListener mOnTimerObserver = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int flag) {
            // Re-enables the record button that startRecord disabled, so the user can stop once
            // the first tick has arrived.
            mBtnRecord.setEnabled(true);
            // flag counts ticks from zero, so tick n means (n + 1)·40 ms: flag 749 gives 30000 ms
            // and progress 50, and flag 1499 gives 60000 ms, progress 100 and an automatic stop.
            int time = (flag + 1) * 40;
            mTvTime.setText(RecorderControler.timeDescribe(time));
            mProgressBar.setProgress(time * 100 / 60000);
            if (60000 <= time) {
                stopRecord();
            }
        }
    };

}
