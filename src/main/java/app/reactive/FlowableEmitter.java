package app.reactive;

/**
 * The Emitter handed to a FlowableOnSubscribe: it also tells how many items the downstream has
 * requested and whether it cancelled.
 */
public interface FlowableEmitter extends Emitter {
    long requested();

    boolean isCancelled();
}
