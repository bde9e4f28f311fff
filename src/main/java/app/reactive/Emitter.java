/*
 * Subscriber that also reports disposal and accepts a Cancellable or Disposable resource.
 */
package app.reactive;

import io.reactivex.functions.Cancellable;

import io.reactivex.disposables.Disposable;

public interface Emitter extends Subscriber {

    boolean isDisposed();
    void setCancellable(Cancellable c);
    void setDisposable(Disposable b);
}
