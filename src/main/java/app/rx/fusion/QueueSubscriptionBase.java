/*
 * Base for a subscription that also serves as a fused queue. Subclasses inherit an int counter
 * from AtomicInteger and must supply request, cancel, requestFusion, poll, isEmpty and clear. Both
 * offer overloads are final and always throw, so items can only be taken out, never offered in.
 */
package app.rx.fusion;

import app.queue.FusedSubscriber;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class QueueSubscriptionBase extends AtomicInteger implements FusedSubscriber {
    private static final long serialVersionUID = -6671519529404341862L;
    public abstract void clear();

    /**
     * Disabled method.
     * @return throws UnsupportedOperationException
     */
    @Override
    public final boolean offer(Object e) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    /**
     * Disabled method.
     * @return throws UnsupportedOperationException
     */
    public final boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    public abstract void request(long n);

    public abstract void cancel();

    @Override
    public abstract int requestFusion(int mode);

    public abstract boolean isEmpty();

    public abstract Object poll();
}
