package util;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Context holder with listener notification support.
 */
public final class ContextHolder {
    
    private volatile Context context;
    /**
     * Copy-on-write set: setContext iterates a snapshot, so listeners may add or remove themselves
     * inside a callback; adding the same listener twice keeps one entry.
     */
    private final Set listeners = new CopyOnWriteArraySet();
    
    /**
     * Gets the current context.
     *
     * @return The current context, or null if not set
     */
    public Context getContext() {
        return context;
    }
    
    /**
     * Removes a context listener.
     *
     * @param listener The listener to remove
     */
    public void removeListener(ContextListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Adds a context listener and notifies it if context is already available.
     *
     * @param listener The listener to add
     */
    public void addListener(ContextListener listener) {
        // If context is already available, notify the listener immediately
        if (context != null) {
            listener.onContextAvailable(context);
        }

        listeners.add(listener);
    }
    
    /**
     * Clears the current context.
     */
    public void clearContext() {
        // Listeners are not told when the context is cleared.
        this.context = null;
    }

    /**
     * Sets the context and notifies all listeners.
     *
     * @param context The new context
     */
    public void setContext(Context context) {
        // There is no null check, so setContext(null) notifies listeners with null.
        this.context = context;

        // Notify all listeners that context is now available
        for (Object listener : listeners) {
            ((ContextListener) listener).onContextAvailable(context);
        }
    }
}
