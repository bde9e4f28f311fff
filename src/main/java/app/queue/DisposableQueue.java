package app.queue;

import io.reactivex.disposables.Disposable;

/**
 * An interface that combines FusionQueue and Disposable.
 *
 * @param <T> the value type of this Queue
 */
public interface DisposableQueue<T> extends FusionQueue<T>, Disposable {
}
