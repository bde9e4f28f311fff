package app.rx.interfaces;

/**
 * Takes a long or int value; the defaults ignore it.
 */
public interface NumberConsumer {
    default void accept(long value) throws Exception {
    }

    default void accept(int value) throws Exception {
    }
}
