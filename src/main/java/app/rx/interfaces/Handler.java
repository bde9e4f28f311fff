package app.rx.interfaces;

/**
 * Marker type of the do-nothing callbacks in Preconditions.
 */
public interface Handler {
}
