package com.cydedex.support.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Keyed timers of a service: each TimerItem holds the Timer that runs its task.
 */
public class TimerManager {

    private final Map<String, TimerItem> timers = new HashMap<>();

    /** A running timer and the key it is kept under. */
    public static class TimerItem {
        public String key;
        public Timer timer;

        public TimerItem(String key, Timer timer) {
            this.key = key;
            this.timer = timer;
        }
    }

    public synchronized void removeTimer(TimerItem item) {
        if (item != null) {
            timers.remove(item.key);
            if (item.timer != null) item.timer.cancel();
        }
    }

    public synchronized void cancelAll() {
        for (TimerItem item : timers.values()) {
            if (item.timer != null) item.timer.cancel();
        }
        timers.clear();
    }

    public synchronized Set<String> getTimerMapKeys() {
        return Collections.unmodifiableSet(timers.keySet());
    }
}
