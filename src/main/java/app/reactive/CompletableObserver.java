package app.reactive;

import io.reactivex.disposables.Disposable;

/**
 * This observer gets no items, only completion or an error, plus a Disposable to cancel the
 * connection.
 */
public interface CompletableObserver {
    /**
     * Called once the deferred computation completes normally.
     */
    void onComplete();

    /**
     * Called once if the deferred computation 'throws' an exception.
     * @param e the exception
     */
    void onError(Throwable e);

    /**
     * Called with the Disposable that cancels the connection.
     * @param b the Disposable instance
     */
    void onSubscribe(Disposable b);
}
