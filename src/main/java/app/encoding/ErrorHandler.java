/*
 * Single-method listener that is handed an Exception when an error occurs.
 */
package app.encoding;

public interface ErrorHandler {

    void onError(Exception exception);
}
