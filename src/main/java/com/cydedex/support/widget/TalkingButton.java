/*
 * A LinearLayout that holds an optional AudioRecorder and a talk listener. Its public methods stop
 * the recorder, or stop and release it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cydedex.audio.AudioParam;
import com.cydedex.audio.AudioRecorder;

public class TalkingButton extends LinearLayout {
    public static boolean isRealTalking = false;

	/**
	 * onTalk receives a level in decibels, and onFinishTalk signals the end of talking.
	 */
	public interface OnTalkListener {
		void onTalk(int db);
		
		void onFinishTalk();
	}
	
	OnTalkListener mListener;
	
	public void setOnTalkListener(OnTalkListener l) {
		mListener = l;
	}
	
	private AudioRecorder mAudioRecorder;

	public TalkingButton(Context context) {
		super(context);
		init(context, null);
	}

	public TalkingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TalkingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
	}
	
	/**
	 * Releases and drops any current recorder, so a later recording starts from a fresh one.
	 */
	public void setAudioParam(AudioParam audioParam) {
		if (mAudioRecorder != null) {
			mAudioRecorder.Release();
			mAudioRecorder = null;
		}
	}
	
	/**
	 * Stops before releasing, then nulls the field, so repeated calls do nothing.
	 */
	public void clear(){
		if (mAudioRecorder != null) {
			mAudioRecorder.stopTalk();
			mAudioRecorder.Release();
			mAudioRecorder = null;
		}
	}
	
	/**
	 * Only stops talking and keeps the recorder, unlike clear.
	 */
	public void finishRecord() {
		if (mAudioRecorder != null) {
			mAudioRecorder.stopTalk();
		}
	}
}
