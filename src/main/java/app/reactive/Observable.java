/*
 * Base type for push sources. create, observeOn and subscribeOn each wrap a source or the receiver
 * in an RxJava operator and pass it through SchedulerHooks.onObservableAssembly, which may
 * substitute the result. subscribe passes the observer through the subscribe hook and then hands
 * it to subscribeActual, which subclasses implement. The buffer size is the same value
 * FlowableSource uses.
 */
package app.reactive;

import app.rx.functions.Preconditions;
import app.rx.plugins.SchedulerHooks;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.internal.operators.observable.ObservableObserveOn;
import io.reactivex.internal.operators.observable.ObservableSubscribeOn;

public abstract class Observable implements ObservableSource {

    public static int bufferSize() {
        return FlowableSource.getBufferSize();
    }
    public static Observable create(ObservableOnSubscribe source) {
        Preconditions.requireNonNull(source, "source is null");
        return SchedulerHooks.onObservableAssembly(new ObservableCreate(source));
    }

    public final Observable observeOn(Scheduler scheduler) {
        // Defaults to no error delay and the shared buffer size, which is 128 unless the
        // rx2.buffer-size property sets it.
        return observeOn(scheduler, false, bufferSize());
    }

    public final Observable observeOn(Scheduler scheduler, boolean delayError, int bufferSize) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        Preconditions.checkPositive(bufferSize, "bufferSize");
        return SchedulerHooks.onObservableAssembly(new ObservableObserveOn(this, scheduler, delayError, bufferSize));
    }

    @Override
    public final void subscribe(Observer observer) {
        Preconditions.requireNonNull(observer, "observer is null");

        try {
            // The hook may return a different observer, and a null returned from it is rejected.
            Observer z = SchedulerHooks.onObservableSubscribe(this, observer);

            Preconditions.requireNonNull(z, "The RxJavaPlugins.onSubscribe hook returned a null Observer. Please change the handler provided to RxJavaPlugins.setOnObservableSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");

            subscribeActual(z);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            // report the failure, then rethrow it wrapped in a NullPointerException
            SchedulerHooks.onError(e);

            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }

    public final Observable subscribeOn(Scheduler scheduler) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        return SchedulerHooks.onObservableAssembly(new ObservableSubscribeOn(this, scheduler));
    }


    protected abstract void subscribeActual(Observer observer);

}
