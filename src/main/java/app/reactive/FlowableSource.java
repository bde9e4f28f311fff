package app.reactive;

import app.rx.functions.Preconditions;
import app.rx.plugins.SchedulerHooks;
import app.rx.streams.Publisher;
import app.rx.streams.StreamSubscriber;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.operators.flowable.FlowableCreate;
import io.reactivex.internal.operators.flowable.FlowableObserveOn;
import io.reactivex.internal.operators.flowable.FlowableSubscribeOn;
import io.reactivex.internal.subscribers.StrictSubscriber;

public abstract class FlowableSource implements Publisher {
    /** The default buffer size, read from "rx2.buffer-size" and at least 1. */
    static final int defaultBufferSize = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));

    /**
     * Observable.bufferSize reads this too, so both types share one default of at least 1.
     */
    public static int getBufferSize() {
        return defaultBufferSize;
    }

    /**
     * Creates a flowable that calls the given source for each subscriber.
     * @param source the source called when a subscriber subscribes
     * @param mode the backpressure mode to apply
     * @return the new flowable
     * @throws NullPointerException if {@code source} or {@code mode} is null
     */
    public static FlowableSource create(FlowableOnSubscribe source, BackpressureMode mode) {
        Preconditions.requireNonNull(source, "source is null");
        Preconditions.requireNonNull(mode, "mode is null");
        return SchedulerHooks.onFlowableAssembly(new FlowableCreate(source, mode));
    }

    public final FlowableSource subscribeOn(Scheduler scheduler) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        // Requests go to the scheduler's thread for every source except a FlowableCreate, which is
        // subscribed with requestOn false.
        return subscribeOnImpl(scheduler, !(this instanceof FlowableCreate));
    }

    public final FlowableSource observeOn(Scheduler scheduler) {
        // Errors are not delayed, and the shared default buffer size is used.
        return observeOnImpl(scheduler, false, getBufferSize());
    }

    public final FlowableSource subscribeOnImpl(Scheduler scheduler, boolean requestOn) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        return SchedulerHooks.onFlowableAssembly(new FlowableSubscribeOn(this, scheduler, requestOn));
    }

    public final FlowableSource observeOnImpl(Scheduler scheduler, boolean delayError, int bufferSize) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        // A zero or negative bufferSize is rejected before the operator is built.
        Preconditions.checkPositive(bufferSize, "bufferSize");
        return  SchedulerHooks.onFlowableAssembly(new FlowableObserveOn(this, scheduler, delayError, bufferSize));
    }

    @Override
    public final void subscribe(StreamSubscriber s) {
        // A FlowableSubscriber passes straight through and any other subscriber is wrapped in
        // StrictSubscriber. A null fails the instanceof test and is rejected in the else branch.
        if (s instanceof FlowableSubscriber) {
            safeSubscribe((FlowableSubscriber)s);
        } else {
            Preconditions.requireNonNull(s, "s is null");
            safeSubscribe(new StrictSubscriber(s));
        }
    }
    public final void safeSubscribe(FlowableSubscriber subscriber) {
        Preconditions.requireNonNull(subscriber, "s is null");

        try {
            // The hook may replace the subscriber, but a null result is rejected before
            // subscribeActual runs.
            StreamSubscriber z = SchedulerHooks.onFlowableSubscribe(this, subscriber);

            Preconditions.requireNonNull(z, "The RxJavaPlugins.onSubscribe hook returned a null FlowableSubscriber. Please check the handler provided to RxJavaPlugins.setOnFlowableSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");

            subscribeActual(z);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            // Fatal errors are rethrown here before any reporting takes place.
            Exceptions.throwIfFatal(e);
            // report the failure, then rethrow it wrapped in a NullPointerException
            SchedulerHooks.onError(e);

            // Reactive Streams lets subscribe throw only NullPointerException, so the real failure
            // is kept as the cause.
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }
    /**
     * Handles the incoming subscriber; called by {@link #safeSubscribe(FlowableSubscriber)}.
     *
     * @param subscriber the incoming subscriber, not null
     */
    protected abstract void subscribeActual(StreamSubscriber subscriber);

}
