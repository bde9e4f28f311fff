package app.reactive;

/**
 * Implementations push items through the emitter handed in for each subscription.
 */
public interface ObservableOnSubscribe {
    /**
     * Called for each Observer that subscribes.
     * @param e the emitter instance
     */
    void subscribe(Emitter e);
}
