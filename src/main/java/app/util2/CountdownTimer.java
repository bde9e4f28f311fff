package app.util2;

import android.os.Handler;
import android.os.Message;

import com.cydedex.support.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer helper that delivers timer events to callbacks through a Handler,
 * scheduled either by delayed messages or by a background Timer.
 */
public class CountdownTimer {

    public interface TimerCallback {
        void onTimer(int tick);
    }

    public interface TimerEntry {
        void stop();

        boolean isRunning();

        void fire();
    }

    /**
     * Uses Handler.sendMessageDelayed() for scheduling.
     */
    static class HandlerTimer implements TimerEntry {
        /** Specifies whether this timer entry is running. **/
        private boolean running = false;

        /** Handler on which to send timer events. */
        private final Handler handler;

        /** Callback that will receive timer events. */
        private final TimerCallback listener;

        /**
         * Public constructor.
         * 
         * @param handler
         *            Handler that will receive the delayed message.
         * @param listener
         *            Callback to deliver events to.
         */
        public HandlerTimer(final Handler handler, final TimerCallback listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public void start(final long delay, final long period) {
            if (!running) {
                running = true;
                final Message message = Message.obtain(handler, 16, this);
                handler.sendMessageDelayed(message, delay);
            }
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void fire() {
            // the message has already been delivered to us -> pass 1 ...
            listener.onTimer(1);
        }
    }

    /**
     * Uses Timer.schedule() for scheduling.
     */
    static class ThreadTimer extends Timer implements TimerEntry {
        /** Specifies whether this timer entry is running. **/
        private boolean running = false;

        /** The current iteration starting from 1. */
        private int currentIteration = 0;

        /** Handler on which to send timer events. */
        private final Handler handler;

        /** Callback that will receive timer events. */
        private final TimerCallback listener;

        /** The task to execute. */
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final Message message = handler.obtainMessage(16,
                        ThreadTimer.this);
                handler.sendMessage(message);
            }
        };

        /**
         * Public constructor.
         * 
         * @param handler
         *            Handler that will receive the delayed message.
         * @param listener
         *            Callback to deliver events to.
         */
        public ThreadTimer(final Handler handler, final TimerCallback listener) {
            super(true);
            this.handler = handler;
            this.listener = listener;
        }

        public void start(final long delay, final long period) {
            if (!running) {
                running = true;
                super.schedule(task, delay, period);
            }
        }

        @Override
        public void stop() {
            running = false;
            task.cancel();
            super.cancel();
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void fire() {
            // the message has already been delivered to us -> pass
            // incremented currentIteration ...
            listener.onTimer(++currentIteration);
        }
    }

    final Map timers = new HashMap();

    /**
     * Handler that uses a message queue to dispatch events. This avoids any
     * problems with changing the state (from RUNNING to DONE or STOPPED) on one
     * thread while executing on another.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 16) {
                final TimerEntry timer = (TimerEntry) msg.obj;
                final boolean isTimerRunning = timer.isRunning();

                if (timer instanceof HandlerTimer && timers.get(((HandlerTimer) timer).listener) == timer) {
                    // one-shot timers are removed once their message is delivered, unless the
                    // callback has since been posted again under a new entry
                    removeTimer(((HandlerTimer) timer).listener);
                }

                if (isTimerRunning) {
                    timer.fire();
                }
            }
        }
    };

    public boolean hasTimer(TimerCallback timerCallback) {
        if (null != timerCallback && timers.containsKey(timerCallback)) {
            return true;
        }
        return false;
    }

    public void postTimer(TimerCallback timerCallback, long delayTime) {
        if (null == timerCallback || timers.containsKey(timerCallback)) {
            return;
        }
        HandlerTimer handle = new HandlerTimer(handler, timerCallback);
        timers.put(timerCallback, handle);
        handle.start(delayTime, 0x00FFFFFF);
    }

    /**
     * Schedules a timer by passing in the time interval between calls to the
     * TimerCallback.onTimer(int). The delay before the first call to
     * TimerCallback.onTimer(int) equals the specified interval.
     * 
     * @param timerCallback
     *            The callback that will receive timer events.
     * @param interval
     *            The interval between timer events.
     */
    public void addTimer(TimerCallback timerCallback, long interval) {
        scheduleTimer(timerCallback, interval, interval);
    }

    public void removeTimer(TimerCallback timerCallback) {
        if (timers.containsKey(timerCallback)) {
            TimerEntry handle = (TimerEntry) timers.remove(timerCallback);
            handle.stop();
        }
    }

    /**
     * Schedules a timer by passing in the delay and period. The first call to
     * TimerCallback.onTimer(int) is delayed by delay.
     * 
     * @param timerCallback
     *            The callback that will receive timer events.
     * @param delay
     *            The time the first timer event will be fired.
     * @param period
     *            The interval between timer events.
     */
    public void scheduleTimer(TimerCallback timerCallback, final long delay, final long period) {
        Logger.logDebugMessage("addTimer---1");
        if (null == timerCallback || timers.containsKey(timerCallback)) {
            return;
        }
        Logger.logDebugMessage("addTimer---2");
        ThreadTimer handle = new ThreadTimer(handler, timerCallback);
        timers.put(timerCallback, handle);
        handle.start(delay, period);
    }

    public void cancelAll() {
        for (TimerEntry entry : (Collection<TimerEntry>) timers.values()) {
            entry.stop();
        }
        timers.clear();
    }

    // The same calls under the other names the callers use.

    /** Repeats every interval, the first call after one interval. */
    public void start(TimerCallback timerCallback, long interval) {
        addTimer(timerCallback, interval);
    }

    public void start(TimerCallback timerCallback, long delay, long period) {
        scheduleTimer(timerCallback, delay, period);
    }

    public void startRepeating(TimerCallback timerCallback, long delay, long period) {
        scheduleTimer(timerCallback, delay, period);
    }

    public void startOnce(TimerCallback timerCallback, long delay) {
        postTimer(timerCallback, delay);
    }

    public void cancel(TimerCallback timerCallback) {
        removeTimer(timerCallback);
    }

    public void cancel() {
        cancelAll();
    }

    public void stop() {
        cancelAll();
    }

    public boolean hasCallback(TimerCallback timerCallback) {
        return hasTimer(timerCallback);
    }

    public void removeCallback(TimerCallback timerCallback) {
        removeTimer(timerCallback);
    }

    public void schedule(TimerCallback timerCallback, long interval) {
        addTimer(timerCallback, interval);
    }

    public void schedule(TimerCallback timerCallback, long delay, long period) {
        scheduleTimer(timerCallback, delay, period);
    }

    public void addCallback(TimerCallback timerCallback, long interval) {
        addTimer(timerCallback, interval);
    }

    public void startPeriodic(TimerCallback timerCallback, long delay, long period) {
        scheduleTimer(timerCallback, delay, period);
    }

    /** Fires once after the delay. */
    public void startTimeout(TimerCallback timerCallback, long delay) {
        postTimer(timerCallback, delay);
    }

    public void startDelayed(TimerCallback timerCallback, long delay) {
        postTimer(timerCallback, delay);
    }
}
