package app.queue;

import org.reactivestreams.Subscription;

/**
 * An interface that combines FusionQueue and Subscription.
 *
 * @param <T> the value type of this Queue
 */
public interface FusedSubscriber<T> extends FusionQueue<T>, Subscription {
}
