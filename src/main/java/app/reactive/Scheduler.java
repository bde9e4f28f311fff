/*
 * Abstract scheduler whose direct scheduling creates a fresh Worker for each task. schedule
 * decorates the runnable through SchedulerHooks.onSchedule, wraps it with its worker in a
 * ScheduledRunnable and hands it to that worker. After the task runs, ScheduledRunnable disposes
 * the worker, so each worker serves a single direct task. The returned Disposable is the
 * ScheduledRunnable itself.
 */
package app.reactive;

import app.rx.plugins.SchedulerHooks;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.NewThreadWorker;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {
    /** Creates a worker that runs the scheduled tasks. */
    public abstract Worker createWorker();
    /**
     * Read from the rx2.scheduler.drift-tolerance property in minutes, 15 by default, and held in
     * nanoseconds, so 15 gives 900,000,000,000.
     */
    final static long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15));
    static final class ScheduledRunnable implements Disposable, Runnable {
        final Runnable task;
        final Worker worker;
        /**
         * Set only while run is executing, so dispose can tell whether it is being called from the
         * task's own thread.
         */
        Thread runThread;
        ScheduledRunnable(Runnable task, Worker worker) {
            this.task = task;
            this.worker = worker;
        }

        @Override
        public void dispose() {
            // from its own running thread a NewThreadWorker is shut down instead of disposed
            if (runThread == Thread.currentThread() && worker instanceof NewThreadWorker) {
                ((NewThreadWorker) worker).shutdown();
            } else {
                worker.dispose();
            }
        }
        @Override
        public void run() {
            runThread = Thread.currentThread();
            try {
                task.run();
            } finally {
                // The worker is disposed in finally, so it is released even when the task throws.
                dispose();
                runThread = null;
            }
        }
    }


    public Disposable scheduleDirect( Runnable run) {
        return schedule(run, 0L, TimeUnit.NANOSECONDS);
    }
    public Disposable schedule( Runnable run, long delay,  TimeUnit unit) {
        final Worker w = createWorker();

        final Runnable decoratedRun = SchedulerHooks.onSchedule(run);

        ScheduledRunnable sr = new ScheduledRunnable(decoratedRun, w);

        w.schedule(sr, delay, unit);

        return sr;
    }
    public abstract static class Worker implements Disposable {
        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

        public Disposable scheduleDirect( Runnable run) {
            return schedule(run, 0, TimeUnit.NANOSECONDS);
        }
        /**
         * The value is derived from wall-clock milliseconds, so units coarser than milliseconds
         * are truncated; for example, 1,999 ms reads as 1 second.
         */
        public long now( TimeUnit unit) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
