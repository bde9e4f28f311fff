/*
 * Captures audio from the voice-communication source with AudioRecord and hands it to a listener
 * in fixed-size blocks. The constructor sets the default config, stores the listener, builds the
 * Runnable and tries to build the recorder. start begins capture and runs recordLoop on a new
 * thread named record. pause stops capture and interrupts that thread but keeps the recorder.
 * release also waits for the thread and frees the recorder, and after that start does nothing
 * because no recorder is left.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

public class AudioRecorder {

    protected Thread recordThread;
    protected Runnable recordRunnable;
    /**
     * Written by the caller's thread and read by the record thread, hence volatile; clearing it
     * ends the inner read loop.
     */
    protected volatile boolean recording = false;
    protected AudioConfig config;
    protected AudioRecord audioRecord;

    protected int minBufferSize;
    protected AudioDataListener listener;

    public interface AudioDataListener {
        void onAudioData(byte[] data, int length);
    }

    public AudioRecorder(AudioDataListener listener) {
        // The config must be set before init, because initRecorder reads it.
        setConfig(new AudioConfig(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioFormat.CHANNEL_CONFIGURATION_MONO));
        init(listener);
    }

    private void initRecorder() {
        try {
            // The minimum buffer is recomputed on every call, while an existing recorder is kept
            // as it is.
            minBufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
            if (audioRecord == null) {
                audioRecord = new AudioRecord(config.streamType, config.sampleRate, config.channelConfig, config.audioFormat, minBufferSize);
            }
            // State 1 is STATE_INITIALIZED. Otherwise the recorder is dropped, and start and
            // recordLoop skip capture.
            if (audioRecord.getState() != 1) {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(final AudioDataListener l) {
        listener = l;
        recordRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Raises the capture thread's priority before the loop starts.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    recordLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        initRecorder();
    }


    public void recordLoop() {
        // With the defaults a block is 320 bytes: 8000 samples/s × 2 bytes = 16000 bytes/s, so
        // each block holds 20 ms.
        final int bufferSize = config.bufferSize;
        try {
            // Loops until interrupted or a read returns 0 or an error, even while there is no
            // usable recorder.
            while (!Thread.currentThread().isInterrupted()) {
                if (audioRecord != null && audioRecord.getState() == 1) {
                    byte[] buffer = new byte[bufferSize];
                    int read = 0;
                    // Reads until the block is full; after a 100-byte read, read is 100 and the
                    // next call asks for the remaining 220.
                    while (read < bufferSize && recording) {
                        int ret = audioRecord.read(buffer, read, bufferSize - read);
                        if (ret > 0) {
                            read += ret;
                        } else {
                            // A read of zero or a negative error code sets the interrupt flag, so
                            // the outer loop ends after this block is delivered.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    if (listener != null) {
                        listener.onAudioData(buffer, bufferSize);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // State 0 is STATE_UNINITIALIZED; such a recorder is dropped and recording is cleared.
            if (audioRecord != null && audioRecord.getState() == 0) {
                audioRecord = null;
                recording = false;
            }
        }
    }

    public void setConfig(AudioConfig cfg) {
        config = cfg;
    }

    /**
     * Clears the flag and interrupts the thread first, stops capture, waits for the thread, and
     * releases the recorder only after the thread has finished with it.
     */
    public void release() {
        recording = false;
        Thread thread = recordThread;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }

        AudioRecord record = audioRecord;
        if (record != null) {
            record.stop();
        }
        // Joining from the record thread itself would never return, so that case is skipped.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        }

        if (record != null) {
            synchronized (record) {
                record.release();
            }

            audioRecord = null;
        }
    }

    /**
     * Interrupts any previous record thread, then starts capture and a new thread. recording
     * becomes true before the thread starts.
     */
    public void start() {
        try {
            if (recordThread != null) {
                recordThread.interrupt();
                recordThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (audioRecord != null) {
                // Skipped when initRecorder dropped the recorder or never built one, so in that
                // case no thread starts.
                audioRecord.startRecording();
                recordThread = new Thread(recordRunnable, "record");
                recording = true;
                recordThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while recording. It stops capture but keeps the recorder, so start can resume.
     */
    public void pause() {
        try {
            if (recordThread != null) {
                if (recording) {
                    recordThread.interrupt();
                    recording = false;
                    if (audioRecord != null) {
                        audioRecord.stop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
