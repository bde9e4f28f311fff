package app.rx.interfaces;

/**
 * Takes a boolean value; the default ignores it.
 */
public interface BooleanConsumer {
    default void accept(boolean value) throws Exception {
    }
}
