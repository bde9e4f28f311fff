/*
 * Three callbacks for items, failure and completion, with no subscription handshake.
 */
package app.reactive;

public interface Subscriber {
     void onNext(Object t);
     void onError(Throwable throwable);
     void onComplete();
}
