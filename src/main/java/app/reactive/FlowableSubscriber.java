package app.reactive;

import app.rx.streams.StreamSubscriber;

/**
 * This is a marker type: subscribe hands it on without the StrictSubscriber wrapper.
 */
public interface FlowableSubscriber extends StreamSubscriber {

}
