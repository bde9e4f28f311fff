/*
 * Single-method listener that receives an Outcome when a result arrives.
 */
package app.encoding;

public interface Callback {
    void onResult(Outcome outcome);
}
