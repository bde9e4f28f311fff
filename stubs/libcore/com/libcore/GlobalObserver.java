/*
 * Stand-in of the native device SDK "libcore" (not served by any registry): the process-wide
 * observer that ClientCore.Initialize takes. Codes are ZEventCode ordinals, content is JSON.
 */
package com.libcore;

public interface GlobalObserver {

    void OnGlobalEvent(int code, String content);

    /** Observer of decoded server events, registered with the app's server engines. */
    interface OnServerObserver {
        void onEvent(ZEventCode event, String content);
    }
}
