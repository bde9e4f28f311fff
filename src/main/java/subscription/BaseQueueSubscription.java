/*
 * Abstract base for queue-style subscriptions. It inherits `AtomicInteger`, giving subclasses an
 * atomic int as shared state. Queue access and disposal are left abstract. Both `offer` overloads
 * are final and always throw `UnsupportedOperationException`, so values can only be taken out
 * through `poll`, never put in.
 */
package subscription;

import java.util.concurrent.atomic.AtomicInteger;

import app.queue.DisposableQueue;

public abstract class BaseQueueSubscription
        extends AtomicInteger
        implements DisposableQueue {

    private static final long serialVersionUID = -1001730202384742097L;

    @Override
    public abstract void clear();

    @Override
    public abstract boolean isEmpty();

    @Override
    public abstract Object poll();


    @Override
    public abstract int requestFusion(int mode);

    @Override
    public abstract void dispose();

    public abstract boolean isDisposed();

    @Override
    public final boolean offer(Object o) {
        throw new UnsupportedOperationException("Should not be called");
    }

    public final boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
