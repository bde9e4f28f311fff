// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views lay out like plain views. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {}
