/*
 * Plays PCM audio that callers push in, through a streaming AudioTrack. write copies each block
 * into a bounded queue and makes sure a WriteThread is running. That thread takes chunks off the
 * queue, passes each to the optional listener, then writes it to the track. play must set state 2
 * for the write loop to keep going past one chunk. stop and setEnabled(false) empty the queue.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingDeque;

public class AudioPlayer {
    protected AudioTrack audioTrack;
    protected AudioConfig config;
    protected boolean initialized = false;
    protected boolean threadStarted = false;
    protected boolean enabled = true;
    protected int state = 0;//0-None, 1-initialized, 2-playing
    protected Thread writeThread = null;
    protected WriteListener listener = null;

    public interface WriteListener {
        void onData(byte[] data, int length);
    }

    public AudioPlayer() {
        setConfig(new AudioConfig(AudioManager.STREAM_MUSIC, AudioFormat.CHANNEL_OUT_MONO));
    }

    private void initAudioTrack() {
        // A track is built only when none is live. Later setConfig calls keep the existing one.
        if (!initialized) {
            int size = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig,
                    config.audioFormat);
            audioTrack = new AudioTrack(config.streamType, config.sampleRate,
                    config.channelConfig, config.audioFormat, size, AudioTrack.MODE_STREAM);
            initialized = true;
            state = 1;
        }
    }

    /**
     * Shared by the callers' thread, which adds chunks, and WriteThread, which takes them; take
     * blocks until a chunk arrives.
     */
    final LinkedBlockingDeque queue = new LinkedBlockingDeque<>();

    public void write(byte[] input, int nsize) {
        // Caps the backlog at 50 chunks. Extra blocks, and every block while disabled, are
        // dropped, so the caller never waits.
        if (enabled && queue.size() < 50) {
            queue.addLast(new AudioChunk(input, nsize));

        }
        if (!threadStarted && writeThread == null) {
            threadStarted = true;
            writeThread = new WriteThread();
            writeThread.start();
        } else {
            // A writer whose loop has ended, for example because state was not 2 after a chunk, is
            // replaced by a fresh thread on the next write.
            if (!writeThread.isAlive() || writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = null;
                writeThread = new WriteThread();
                writeThread.start();
            }
        }
    }

    public void setListener(WriteListener l) {
        listener = l;
    }

    /**
     * Builds a new track if stop released the old one, and starts playback only from state 1, so a
     * second play while playing does nothing.
     */
    public void play() {
        initAudioTrack();
        if (initialized && state == 1) {
            if (audioTrack != null) {
                audioTrack.play();
                state = 2;
            }
        }
    }

    public void clearQueue(){
        queue.clear();
    }
    /**
     * Acts only while playing. It drops queued chunks and releases the track; the next play()
     * builds a new one.
     */
    public void stop() {
        if (initialized && state == 2) {
            audioTrack.stop();
            audioTrack.release();
            initialized = false;
            state = 0;
            queue.clear();
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling also empties the queue, and WriteThread skips any chunk it takes while
        // disabled.
        if (!enabled) {
            queue.clear();
        }
    }

    public void setConfig(AudioConfig cfg) {
        config = cfg;
        // New settings take effect only after stop releases the current track and the next play
        // builds one from this config.
        initAudioTrack();
    }

    class WriteThread extends Thread {
        @Override
        public void run() {

            // Runs at least once, so a thread started before play handles one chunk and then ends.
            do {
                try {
                    // An exception here or in the track write is printed, and the loop condition
                    // then decides whether to continue.
                    AudioChunk chunk = (AudioChunk) queue.take();
                    if (enabled && chunk != null) {
                        if (listener != null) {
                            // The listener sees each chunk on the writer thread, before the chunk
                            // reaches the track.
                            listener.onData(chunk.data, chunk.length);
                        }
                        audioTrack.write(chunk.data, 0, chunk.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (state == 2 && !Thread.currentThread().isInterrupted());
        }
    }
}
