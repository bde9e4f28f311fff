// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react;

/** The Application of a React Native app: it holds the host that knows the app's packages. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
