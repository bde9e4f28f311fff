package app.reactive;

/**
 * Implementations push items through the emitter handed in for each subscription.
 */
public interface FlowableOnSubscribe {
    /**
     * Called for each Subscriber that subscribes.
     * @param e the emitter instance
     */
    void subscribe(FlowableEmitter e);
}
