package util;

import android.content.Context;

/**
 * Interface for objects that need to be notified when Context becomes available.
 */
public interface ContextListener {
    /**
     * Called when the Android Context becomes available.
     * 
     * @param context The context
     */
    void onContextAvailable(Context context);
}
