/*
 * Bundles the settings for building an audio track or recorder, defaulting to 8000 Hz 16-bit PCM
 * in 320-byte blocks.
 */
package audio;

import android.media.AudioFormat;

public class AudioConfig {
    public int sampleRate = 8000;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int streamType;
    public int channelConfig;
    public int bufferSize = 320;

    public AudioConfig(int stream,int channel){
        streamType = stream;
        channelConfig = channel;
    }
}
