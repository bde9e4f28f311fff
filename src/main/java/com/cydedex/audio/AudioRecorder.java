/*
 * Captures PCM from the microphone on a background thread and hands it to a listener in frames of
 * frameLen bytes. The constructor builds the AudioRecord once; startTalk starts recording and
 * launches a thread running runRecord, which reads until a frame is full and passes it on;
 * stopTalk interrupts that thread and stops recording; Release also waits for the thread and frees
 * the AudioRecord. The volatile mIsTalking flag is shared between caller and record thread and
 * lets the read loop end a frame early.
 */
package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

@SuppressLint("InlinedApi")
public class AudioRecorder {
    /**
     * Niceness values for Process.setThreadPriority, where a lower number means a higher priority;
     * -1 is one step above the default 0.
     */
    public static final int THREAD_PRIORITY_RECORD = -1;
    public static final int THREAD_PRIORITY_SEND = 0;

    protected OnAudioDataListener mListener = null;
    protected AudioRecord mAudioRecord;
    protected AudioParam mAudioParam;

    protected Runnable mRunnable;
    protected Thread mRecordThread = null;
    protected volatile boolean mIsTalking = false;

    protected int mBufferSize;

    public AudioRecorder(AudioParam audioParam, OnAudioDataListener listener) {
        setAudioParam(audioParam);
        initRecorder(listener);
    }

    public AudioRecorder(OnAudioDataListener listener) {
        // Defaults to the voice communication source with a mono input mask.
        setAudioParam(new AudioParam(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioFormat.CHANNEL_CONFIGURATION_MONO));
        initRecorder(listener);
    }

    private void initRecorder(OnAudioDataListener listener) {
        mListener = listener;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The priority is set inside the new thread because setThreadPriority applies
                    // to the calling thread; any exception from runRecord is printed and the
                    // thread ends.
                    Process.setThreadPriority(THREAD_PRIORITY_RECORD);
                    runRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs last, after setAudioParam in each constructor, since it reads mAudioParam.
        createAudioRecord();
    }

    public void setAudioParam(AudioParam audioParam) {
        this.mAudioParam = audioParam;
    }

    @SuppressLint("InlinedApi")
    private void createAudioRecord() {
        try {
            mBufferSize = AudioRecord.getMinBufferSize(mAudioParam.sampleRateInHz, mAudioParam.channelConfig, mAudioParam.audioFormat);// 获取音频最小缓冲区大小
            // An existing recorder is kept; one is built only when none exists.
            if (mAudioRecord == null) {
                mAudioRecord = new AudioRecord(mAudioParam.audioSource, mAudioParam.sampleRateInHz, mAudioParam.channelConfig, mAudioParam.audioFormat,
                        mBufferSize);
            }

            // When the platform cannot initialize the recorder it is released and set to null, so
            // a later startTalk does nothing.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void Release() {
        mIsTalking = false;
        // The thread is copied first so it can still be joined after the field is cleared.
        Thread recordThread = mRecordThread;
        if (mRecordThread != null) {
            mRecordThread.interrupt();
            mRecordThread = null;
        }
        AudioRecord audioRecord = mAudioRecord;
        if (audioRecord != null) {
            // Stopping comes before the join so a read blocked in the record thread can return and
            // the thread can finish.
            audioRecord.stop();
            if (recordThread != null) {
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (audioRecord) {
                audioRecord.release();
            }
            mAudioRecord = null;
        }
    }

    /**
     * Any earlier record thread is interrupted before a new one starts. mIsTalking becomes true
     * before the thread is started.
     */
    public void startTalk() {
        try {
            // The old thread is interrupted but not joined, so it may still deliver one last
            // frame.
            if (mRecordThread != null) {/* 关闭录音线程 */
                mRecordThread.interrupt();
                mRecordThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mAudioRecord != null) {
                mAudioRecord.startRecording();// 开始录音
                mRecordThread = new Thread(mRunnable, "record");
                // The flag is set before start so the new thread's read loop does not see false
                // and skip reading.
                mIsTalking = true;
                mRecordThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTalk() {
        try {
            // Acts only when a thread exists and talking is on; the thread field is kept, so the
            // next startTalk interrupts it again and replaces it.
            if (mRecordThread != null && mIsTalking) {
                mRecordThread.interrupt();
                mIsTalking = false;
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs until the thread is interrupted or a read returns 0 or an error. A read returning 0 or
     * an error, or mIsTalking turning
     * false, ends a frame early, but the whole frameLen buffer is still delivered and its unfilled
     * tail stays zero.
     */
    public void runRecord() {
        byte[] readBuffer;
        // The frame length is read once, so a later change to mAudioParam affects only the next
        // run.
        int nFrameLen = mAudioParam.frameLen;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (mAudioRecord != null
                        && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    // A fresh buffer per frame lets the listener keep the array it receives.
                    readBuffer = new byte[nFrameLen];
                    int readOffset = 0;
                    // 分次读取，直到读满一帧
                    while (readOffset < nFrameLen && mIsTalking) {
                        // Reads may return less than asked: with frameLen 320, a first read of 200
                        // bytes makes the next read ask for 120 at offset 200.
                        int len = mAudioRecord.read(readBuffer, readOffset,
                                nFrameLen - readOffset);
                        if (len > 0) {
                            readOffset += len;
                        } else {
                            // Zero or a negative error code sets the interrupt flag, so the outer
                            // loop ends after this frame is delivered.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    if (mListener != null) {
                        mListener.onAudioData(readBuffer, readBuffer.length);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If the recorder has become uninitialized it is dropped and talking is turned off.
            if (mAudioRecord != null) {
                if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    mAudioRecord = null;
                    mIsTalking = false;
                }
            }
        }
    }

    public interface OnAudioDataListener {
        public void onAudioData(byte[] data, int length);
    }

}
