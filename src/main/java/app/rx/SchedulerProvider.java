package app.rx;

import app.reactive.Scheduler;
import app.reactive.plugins.SchedulerHooks;

import io.reactivex.internal.schedulers.b_2;
import io.reactivex.internal.schedulers.c_2;
import io.reactivex.internal.schedulers.d_2;
import io.reactivex.internal.schedulers.j_2;
import io.reactivex.internal.schedulers.k_2;

import java.util.concurrent.Callable;

/**
 * @class SchedulerProvider
 * @brief 线程调度器
 */
public abstract class SchedulerProvider {

    // io scheduler
    static final Scheduler ioScheduler =
            SchedulerHooks.initIoScheduler(new IoSchedulerSupplier());

    // single scheduler
    static final Scheduler singleScheduler =
            SchedulerHooks.initSingleScheduler(new SingleSchedulerSupplier());

    // new thread scheduler
    static final Scheduler newThreadScheduler =
            SchedulerHooks.initNewThreadScheduler(new NewThreadSchedulerSupplier());

    // default scheduler
    static final Scheduler defaultScheduler =
            k_2.case_();

    // computation scheduler
    static final Scheduler computationScheduler =
            SchedulerHooks.initComputationScheduler(new ComputationSchedulerSupplier());

    public static Scheduler getNewThreadScheduler() {
        // The stored scheduler is passed through the hook on every call, not returned directly.
        return SchedulerHooks.onNewThreadScheduler(newThreadScheduler);
    }

    public static Scheduler getComputationScheduler() {
        // Same as above: each call goes through onComputationScheduler.
        return SchedulerHooks.onComputationScheduler(computationScheduler);
    }

    /* Type: IO Scheduler Supplier */
    static final class IoSchedulerSupplier implements Callable<Scheduler> {

        @Override
        public Scheduler call() {
            // Reading IoHolder.scheduler first loads that holder class. The JVM runs that load
            // once and thread-safely, so the scheduler is built on first call.
            return IoHolder.scheduler;
        }
    }

    /* Type: Computation Scheduler Supplier */
    static final class ComputationSchedulerSupplier implements Callable<Scheduler> {

        @Override
        public Scheduler call() {
            // Same lazy holder pattern. ComputationHolder loads only when this runs.
            return ComputationHolder.scheduler;
        }
    }

    /* Type: New Thread Scheduler Supplier */
    static final class NewThreadSchedulerSupplier implements Callable<Scheduler> {

        @Override
        public Scheduler call() {
            // Same lazy holder pattern. NewThreadHolder loads only when this runs.
            return NewThreadHolder.scheduler;
        }
    }

    /* Type: Single Scheduler Supplier */
    static final class SingleSchedulerSupplier implements Callable<Scheduler> {

        @Override
        public Scheduler call() {
            // Same lazy holder pattern. SingleHolder loads only when this runs.
            return SingleHolder.scheduler;
        }
    }

    /* Type: IO Scheduler Holder */
    abstract static class IoHolder {

        // io scheduler
        static final Scheduler scheduler = new j_2();
    }

    /* Type: Computation Scheduler Holder */
    abstract static class ComputationHolder {

        // computation scheduler
        static final Scheduler scheduler = new d_2();
    }

    /* Type: New Thread Scheduler Holder */
    abstract static class NewThreadHolder {

        // new thread scheduler
        static final Scheduler scheduler = new c_2();
    }

    /* Type: Single Scheduler Holder */
    abstract static class SingleHolder {

        // single scheduler
        static final Scheduler scheduler = new b_2();
    }

}
