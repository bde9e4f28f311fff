/*
 * Gathers shared, stateless singleton implementations of the functional interfaces so callers
 * reuse one instance instead of creating new ones. These cover no-op runnables, actions and
 * consumers, an identity function, a natural-order comparator, a null-returning callable, and a
 * consumer that asks a Subscription for unbounded demand. Two Throwable consumers send errors to
 * RxJavaPlugins.onError, one of them wrapping the error first. Some constants are public and the
 * rest package-private. The class is abstract, and none of the nested classes holds state.
 */
package app.rx.functions;

import java.util.Comparator;
import java.util.concurrent.Callable;

import app.rx.interfaces.Action;
import app.rx.interfaces.BooleanConsumer;
import app.rx.interfaces.Consumer;
import app.rx.interfaces.Function;
import app.rx.interfaces.NumberConsumer;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscription;

public abstract class Functions {
    /** A singleton identity function. */
    static final Function<Object, Object> IDENTITY = new IdentityFunction();
    
    /** A singleton empty runnable. */
    public static final Runnable EMPTY_RUNNABLE = new EmptyRunnable();
    
    /** A singleton empty action. */
    public static final Action EMPTY_ACTION = new EmptyAction();
    
    /** A singleton empty consumer. */
    static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer();

    /** A singleton consumer that hands its Throwable argument to RxJavaPlugins.onError. */
    public static final Consumer<Throwable> ERROR_CONSUMER = new ErrorConsumer();
    
    /** A singleton consumer that wraps its Throwable argument into an OnErrorNotImplementedException. */
    public static final Consumer<Throwable> ERROR_MISSING_CONSUMER = new ErrorMissingConsumer();
    
    /**
     * EmptyBooleanConsumer declares no methods, so it compiles only because BooleanConsumer has no
     * abstract methods; it uses whatever that interface defines.
     */
    public static final BooleanConsumer EMPTY_BOOLEAN_CONSUMER = new EmptyBooleanConsumer();
    /**
     * Long and int share the NumberConsumer type, and neither class adds any methods of its own.
     */
    static final NumberConsumer EMPTY_LONG_CONSUMER = new EmptyLongConsumer();

    static final NumberConsumer EMPTY_INT_CONSUMER = new EmptyIntConsumer();

    /** A singleton naturally ascending comparator. */
    static final Comparator NATURAL_ORDER = new NaturalOrderComparator();
    
    /**
     * Asks each Subscription it receives for unbounded demand.
     */
    public static final Consumer<Subscription> REQUEST_MAX = new RequestMaxConsumer();

    /** A singleton supplier that returns a null value. */
    static final Callable NULL_CALLABLE = new NullCallable();
    
    /**
     * Ignores the value it receives; toString gives a readable name when the instance is logged or
     * inspected.
     */
    static final class EmptyConsumer implements Consumer<Object> {
        @Override
        public void accept(Object v) {
        }
        
        @Override
        public String toString() {
            return "EmptyConsumer";
        }
    }
    
    static final class EmptyRunnable implements Runnable {
        @Override
        public void run() {
        }
        @Override
        public String toString() {
            return "EmptyRunnable";
        }
    }

    /**
     * Overrides only toString, so its run behavior comes from the Action interface.
     */
    static final class EmptyAction implements Action {
        @Override
        public String toString() {
            return "EmptyAction";
        }
    }

    static final class EmptyLongConsumer implements NumberConsumer {
    }

    static final class EmptyIntConsumer implements NumberConsumer {
    }

    static final class EmptyBooleanConsumer implements BooleanConsumer {
    }

    /**
     * Returns the same reference it receives, with no copy.
     */
    static final class IdentityFunction implements Function<Object, Object> {
        @Override
        public Object apply(Object t) {
            return t;
        }
        @Override
        public String toString() {
            return "IdentityFunction";
        }
    }

    static final class NaturalOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            // Casts the first argument to Comparable, so a value that does not implement it throws
            // ClassCastException; the comparison uses a's compareTo with b.
            return ((Comparable)a).compareTo(b);
        }
    }

    static final class ErrorConsumer implements Consumer<Throwable> {
        @Override
        public void accept(Throwable error) {
            // Hands the error straight to the global RxJavaPlugins error hook.
            RxJavaPlugins.onError(error);
        }
    }
    
    static final class ErrorMissingConsumer implements Consumer<Throwable> {
        @Override
        public void accept(Throwable error) {
            // The wrapper marks the error as reaching a subscriber that has no onError handler
            // before it goes to the global hook.
            RxJavaPlugins.onError(new OnErrorNotImplementedException(error));
        }
    }

    static final class NullCallable implements Callable<Object> {
        @Override
        public Object call() {
            // Always returns null.
            return null;
        }
    }

    /**
     * Requests Long.MAX_VALUE from the given subscription.
     */
    static final class RequestMaxConsumer implements Consumer<Subscription> {
        @Override
        public void accept(Subscription t) {
            // Long.MAX_VALUE is the Reactive Streams value for unbounded demand, so the source may
            // emit without further requests.
            t.request(Long.MAX_VALUE);
        }
    }
}
