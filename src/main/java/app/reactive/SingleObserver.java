package app.reactive;

import io.reactivex.disposables.Disposable;

/**
 * Only subscription and error callbacks are declared; this interface has no success callback.
 */
public interface SingleObserver {
    /**
     * Provides the SingleObserver with the means of cancelling (disposing) the
     * connection with the source.
     * @param d the Disposable instance whose {@link Disposable#dispose()} cancels the connection
     */
    void onSubscribe( Disposable d);

    /**
     * Notifies the SingleObserver that the source has experienced an error condition.
     *
     * @param e
     *            the exception encountered
     */
    void onError( Throwable e);

}
