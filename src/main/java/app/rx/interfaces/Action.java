package app.rx.interfaces;

/**
 * A runnable-like callback; the default does nothing.
 */
public interface Action {
    default void run() throws Exception {
    }
}
