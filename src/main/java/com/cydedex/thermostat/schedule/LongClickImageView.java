/*
 * Extends ImageView so that, after a long press, a listener fires over and over until the press
 * ends. The long-press handler starts a background thread that polls isPressed. Every fifth poll,
 * the thread posts a message to a Handler built when the view was constructed, and that Handler
 * calls the listener on its own thread. The repeat interval set with the listener is split into
 * five poll sleeps.
 */
package com.cydedex.thermostat.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LongClickImageView extends ImageView {

	private RepeatListener repeatListener;
	/**
	 * Set together with the listener. The one-argument setter uses 100.
	 */
	private long repeatIntervalMs;
	private RepeatHandler repeatHandler;
	
	public LongClickImageView(Context context) {
		super(context);
		init();
	}
	
	public LongClickImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public LongClickImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// Built during construction, so it runs listener calls on the thread that created the
		// view.
		repeatHandler = new RepeatHandler(this);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Every long press starts its own polling thread. Returning true marks the long
				// click as handled, so no ordinary click follows it when the finger lifts.
				new Thread(new RepeatRunnable()).start();
				return true;
			}
		});
	}
	
	public void setLongClickRepeatListener(RepeatListener repeatlistener){
		setLongClickRepeatListener(repeatlistener, 100);
	}
	
	public void setLongClickRepeatListener(RepeatListener repeatlistener, long repeatIntervalMs){
		this.repeatListener = repeatlistener;
		this.repeatIntervalMs = repeatIntervalMs;
	}
	
	private class RepeatRunnable implements Runnable{
		private int repeatCount = 0;
		@Override
		public void run() {
			while(isPressed()){
				repeatCount ++;
				// Fires on every fifth poll. With the 100 ms default, each sleep is 20 ms, the
				// first call comes after about 80 ms, and later calls follow about every 100 ms.
				if(repeatCount % 5 == 0){
					repeatHandler.sendEmptyMessage(1);
				}
				SystemClock.sleep(repeatIntervalMs/5);
			}
		}
	}
	
	private static class RepeatHandler extends Handler{
		/**
		 * Held weakly so that queued messages do not keep a discarded view alive.
		 */
		private WeakReference<LongClickImageView> mView;
		RepeatHandler(LongClickImageView view){
			mView = new WeakReference<LongClickImageView>(view);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LongClickImageView view = mView.get();
			// Does nothing when the view has been collected or no listener has been set.
			if(view != null && view.repeatListener != null){
				view.repeatListener.repeatAction();
			}
		}
	}
	
	public interface RepeatListener{
		void repeatAction();
	}
}
