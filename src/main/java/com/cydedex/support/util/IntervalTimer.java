/*
 * Runs one-shot and repeating callbacks keyed by listener and delivers every tick through one
 * Handler, so onTimer runs on that handler's thread. A listener already registered is ignored when
 * added again. A one-shot timer posts a delayed message directly, while a repeating timer runs a
 * daemon java.util.Timer whose task only posts a message. Cancelling clears a running flag that
 * the handler checks, so ticks already queued are dropped.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class IntervalTimer
{
	public static final int TIMER_MSG_HANDLE = 0x10;
	
	public interface OnTimerListener
	{
		void onTimer(int times);
	}
	
	interface ITimer
	{
		void Start(long delay, long time);
		void Cancel();
		boolean isRunning();
		void handleTimer();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing IntervalTimer, which
	 * therefore needs one; listener calls and the one-shot removal below run there.
	 */
	final Handler handler = new Handler()
	{
		@Override	
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case TIMER_MSG_HANDLE:
				
				ITimer timer = (ITimer)msg.obj;
				boolean isRunning = timer.isRunning();
				// A one-shot timer is unregistered before its listener runs, so onTimer may post
				// the same listener again.
				if(isRunning && timer instanceof SingleTimer)
				{
					SingleTimer t = (SingleTimer)timer;
					removeTimer(t.mListener);
				}
				if(isRunning)
				{
					timer.handleTimer();
				}
				break;
			}
		}
	};
	
	final Map<OnTimerListener, ITimer> mTimerMap = new HashMap<OnTimerListener, ITimer>();

	public int timerCount()
	{
		return mTimerMap.size();
	}
	
	public boolean hasTimer(OnTimerListener l)
	{
		if(l == null) return false;
		return mTimerMap.containsKey(l);
	}
	
	public void postTimer(OnTimerListener l, long delayMillis)
	{
		if(l == null) return;
		if(mTimerMap.containsKey(l)) return;
		
		SingleTimer timer = new SingleTimer(handler, l);
		mTimerMap.put(l, timer);
		// SingleTimer.Start ignores the period, so only delayMillis counts.
		timer.Start(delayMillis, 0x00ffffff);
	}
	
	public void addTimer(OnTimerListener l, long delayMillis)
	{
		addTimer(l, delayMillis, delayMillis);
	}
	
	public void addTimer(OnTimerListener l, long delayMillis, long period)
	{
		if(l == null) return;
		if(mTimerMap.containsKey(l)) return;
		
		RepeatTimer timer = new RepeatTimer(handler, l);
		mTimerMap.put(l, timer);
		timer.Start(delayMillis, period);
	}

	public void removeTimer(OnTimerListener l)
	{
		if(mTimerMap.containsKey(l))
		{
			ITimer t = mTimerMap.remove(l);
			t.Cancel();
		}
	}

	public void clearTimer()
	{
		for(ITimer t : mTimerMap.values())
		{
			t.Cancel();
		}
		mTimerMap.clear();
	}

	static class SingleTimer implements ITimer
	{
		private boolean isRunning = false;
		
		private final Handler mHandler;
		private final OnTimerListener mListener;
		
		public SingleTimer(Handler handler, OnTimerListener l)
		{
			mHandler = handler;
			mListener = l;
		}
		
		@Override
		public void Start(long delayMillis, long period)
		{
			if(!isRunning)
			{
				isRunning = true;

				Message msg = Message.obtain(mHandler, TIMER_MSG_HANDLE, this);
				mHandler.sendMessageDelayed(msg, delayMillis);		
			}
		}

		@Override
		public void Cancel()
		{
			isRunning = false;
		}

		@Override
		public boolean isRunning()
		{
			return isRunning;
		}

		@Override
		public void handleTimer()
		{
			mListener.onTimer(1);
		}
	}

	static class RepeatTimer extends Timer implements ITimer
	{
		private boolean isRunning = false;

		private int mTimes = 0;
		
		private final Handler mHandler;
		private final OnTimerListener mListener;

		public RepeatTimer(Handler handler, OnTimerListener l)
		{
			super(true);

			mHandler = handler;
			mListener = l;
		}
		
		@Override
		public void Start(long delayMillis, long period)
		{
			if(!isRunning)
			{
				isRunning = true;
				// A periodic schedule repeats with fixed delay. Cancel also cancels the Timer and
				// this task, neither of which can be scheduled again, so addTimer builds a new
				// RepeatTimer each time.
				super.schedule(timerTask, delayMillis, period);
			}
		}

		@Override
		public void Cancel()
		{
			isRunning = false;
			timerTask.cancel();
			super.cancel();
		}

		@Override
		public boolean isRunning()
		{
			return isRunning;
		}

		@Override
		public void handleTimer()
		{
			// Ticks are counted from 1 on the handler thread.
			mListener.onTimer(++mTimes);
		}
		
		final TimerTask timerTask = new TimerTask()
		{
			@Override		
			public void run()
			{
				Message msg = mHandler.obtainMessage(TIMER_MSG_HANDLE, RepeatTimer.this);
				mHandler.sendMessage(msg);
			}
		};
	}
}
