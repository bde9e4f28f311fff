// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.defaults;

/** Whether the new architecture is on: this stand-in renders no Fabric surfaces. */
public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
