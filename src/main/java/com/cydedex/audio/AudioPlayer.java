/*
 * Plays PCM audio streamed in by the caller through one AudioTrack, guarded by a small state
 * machine. Constructing the player builds the track and moves from STATUS_UNINIT to
 * STATUS_PREPARE; startPlay goes to PLAYING, pausePlay and resumePlay switch between PLAYING and
 * PAUSE, stopPlay returns to PREPARE, and release frees the track and goes back to UNINIT. Each
 * control call acts only from its expected state and otherwise does nothing, while writeData
 * passes bytes straight to the track.
 */
package com.cydedex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	protected static final String TAG = "AudioPlayer";
	public static final int STATUS_UNINIT = 0;
	public static final int STATUS_PREPARE = 1;
	public static final int STATUS_PLAYING = 2;
	public static final int STATUS_PAUSE = 3;

	protected boolean mIsReady = false;
	protected int mAudioStatus = STATUS_UNINIT;
	protected AudioParam mAudioParam;
	protected AudioTrack mAudioTrack;

	/**
	 * Defaults to the music stream with a mono output mask.
	 */
	public AudioPlayer() {
		this(new AudioParam(AudioManager.STREAM_MUSIC, AudioFormat.CHANNEL_OUT_MONO));
	}

	public AudioPlayer(AudioParam audioParam) {
		setAudioParam(audioParam);
	}

	public void startPlay() {
		if (mIsReady) {
			if (mAudioStatus == STATUS_PREPARE) {
				mAudioTrack.play();
				mAudioStatus = STATUS_PLAYING;
			}
		}
	}

	public void pausePlay() {
		if (mIsReady) {
			if (mAudioStatus == STATUS_PLAYING) {
				mAudioTrack.pause();
				mAudioStatus = STATUS_PAUSE;
			}
		}
	}

	public void resumePlay() {
		if (mIsReady) {
			if (mAudioStatus == STATUS_PAUSE) {
				mAudioTrack.play();
				mAudioStatus = STATUS_PLAYING;
			}
		}
	}

	public void stopPlay() {
		if (mIsReady) {
			// Only a playing track is stopped; a call while paused is ignored and the state stays
			// PAUSE.
			if (mAudioStatus == STATUS_PLAYING) {
				mAudioTrack.stop();
				mAudioStatus = STATUS_PREPARE;
			}
		}
	}

	public void release() {
		if (mIsReady) {
			mAudioTrack.release();
			mIsReady = false;
			mAudioStatus = STATUS_UNINIT;
		}
	}

	/**
	 * While a track exists the new params are only stored, because createAudioTrack skips work
	 * while mIsReady is true; after release, the next call here builds a track from them.
	 */
	public void setAudioParam(AudioParam audioParam) {
		mAudioParam = audioParam;
		createAudioTrack();
	}

	public void writeData(byte[] audioData, int bufferSizeInBytes) {
		mAudioTrack.write(audioData, 0, bufferSizeInBytes);
	}

	private void createAudioTrack() {
		if (!mIsReady) {
			// The buffer is the smallest the platform reports for these params, and MODE_STREAM
			// means audio arrives through later writeData calls.
			int playBufSize = AudioTrack.getMinBufferSize(mAudioParam.sampleRateInHz, mAudioParam.channelConfig, mAudioParam.audioFormat);
			mAudioTrack = new AudioTrack(mAudioParam.audioSource, mAudioParam.sampleRateInHz, mAudioParam.channelConfig, mAudioParam.audioFormat, playBufSize, AudioTrack.MODE_STREAM);

			mIsReady = true;
			mAudioStatus = STATUS_PREPARE;
		}
	}

}
