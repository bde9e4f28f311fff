package app.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * One worker of AsyncRequest: runs queued tasks one after another on its own thread. Each task
 * calls callback.onResult(mask, info) on the worker; when the callback is a RequestCallback, its
 * deliver(result) then runs on the main thread.
 */
public class AsyncConnection implements Runnable {

    private final LinkedBlockingDeque<Task> queue = new LinkedBlockingDeque<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread thread;
    private volatile boolean busy = false;
    private volatile boolean closed = false;

    private class Task implements TaskHandle {
        final int mask;
        final Object info;
        final ResponseCallback callback;
        volatile boolean cancelled = false;

        Task(int mask, Object info, ResponseCallback callback) {
            this.mask = mask;
            this.info = info;
            this.callback = callback;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            queue.remove(this);
            return !(callback instanceof Cancelable) || ((Cancelable) callback).cancel();
        }

        @Override
        public boolean stop() {
            cancelled = true;
            queue.remove(this);
            return callback instanceof Stoppable && ((Stoppable) callback).stop();
        }
    }

    /** Queues a task; null when the callback is null or this connection is closed. */
    public synchronized TaskHandle execute(int mask, Object info, ResponseCallback callback) {
        if (callback == null || closed) {
            return null;
        }
        Task task = new Task(mask, info, callback);
        queue.addLast(task);
        if (thread == null) {
            thread = new Thread(this, "AsyncConnection");
            thread.start();
        }
        return task;
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                final Task task = queue.take();
                if (task.cancelled) {
                    continue;
                }
                busy = true;
                try {
                    final Object result = task.callback.onResult(task.mask, task.info);
                    if (task.callback instanceof RequestCallback && !task.cancelled) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((RequestCallback) task.callback).deliver(result);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    busy = false;
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    public int getPendingCount() {
        return queue.size();
    }

    public boolean isBusy() {
        return busy;
    }

    /** Drops the tasks not yet started. */
    public void stop() {
        queue.clear();
    }

    /** Ends the worker thread; later tasks are refused. */
    public synchronized void close() {
        closed = true;
        queue.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized boolean isAlive() {
        return !closed && (thread == null || thread.isAlive());
    }
}
