/*
 * Holds the settings an AudioTrack or AudioRecord is built from: stream or source, sample rate,
 * channel mask, PCM encoding and the byte length of one read frame.
 */
package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;

@SuppressLint("InlinedApi")
public class AudioParam {
	/**
	 * 默认的 单声道 8000hz 每帧音频长度
	 */
	public static final int DEFAULT_AUDIO_FREQUENCY = 8000;
	/**
	 * 320 bytes of 16-bit mono PCM is 160 samples, which at 8000 Hz lasts 20 ms.
	 */
	public static final int DEFAULT_AUDIO_FRAMELENGTH = 320;
	
	/**
	 * 音频源
	 */
	public int audioSource;
	
	/**
	 * 采样率
	 */
	public int sampleRateInHz = DEFAULT_AUDIO_FREQUENCY;
	
	/**
	 * 声道设置
	 */
	public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
	/**
	 * 量化模式
	 */
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT; 
	
	/**
	 * 每次读取数据长度
	 */
	public int frameLen = DEFAULT_AUDIO_FRAMELENGTH;
	
	/**
	 * Only source and channel are taken here; rate, encoding and frame length keep their defaults.
	 */
	public AudioParam(int audioSource, int channelConfig) {
		this.audioSource = audioSource;
		this.channelConfig = channelConfig;
	}
}
