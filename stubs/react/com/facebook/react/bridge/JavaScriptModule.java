// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.bridge;

/** A JavaScript-side module that native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {}
