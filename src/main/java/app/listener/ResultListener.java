/*
 * Callback interface delivering one Result value through onResult.
 */
package app.listener;

/**
 * Result listener.
 *
 */
public interface ResultListener {
    void onResult(Result result);
}
