/*
 * Holds one static method that takes no arguments and does nothing.
 */
package app.notify;

public abstract class NoOpHelper {

    public static void noop() { }

}
