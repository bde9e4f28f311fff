package app.listener;

/**
 * The value handed to a ResultListener.
 */
public interface Result {
}
