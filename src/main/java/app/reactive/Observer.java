package app.reactive;

import io.reactivex.disposables.Disposable;

/**
 * Receives push-based notifications from an {@link ObservableSource}.
 */
public interface Observer  {
    /**
     * Provides the Observer with the means of cancelling (disposing) the
     * connection with the source.
     * @param d the Disposable instance whose {@link Disposable#dispose()} cancels the connection
     */
    void onSubscribe( Disposable d);

    /**
     * Provides the Observer with a new item to observe.
     *
     * @param t
     *            the emitted item
     */
    void onNext(Object t);

    /**
     * Notifies the Observer that the source has failed.
     *
     * @param e
     *            the error
     */
    void onError( Throwable e);

    /**
     * Notifies the Observer that the source has completed.
     */
    void onComplete();
}
