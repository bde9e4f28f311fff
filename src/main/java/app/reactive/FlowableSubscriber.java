/*
 * Marker type extending the Reactive Streams Subscriber, adding no methods of its own.
 */
package app.reactive;

import org.reactivestreams.Subscriber;

public interface FlowableSubscriber extends Subscriber {

}
