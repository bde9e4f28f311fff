// Stand-in of the React Native host (com.facebook.react), which no registry serves: only the members the app calls.
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

/** Creates the native views of one JavaScript component, applies its props and runs its commands. */
public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Called once after each batch of prop updates. */
  protected void onAfterUpdateTransaction(T view) {}

  /** Called when the component is unmounted. */
  public void onDropViewInstance(T view) {}

  @Nullable
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public void receiveCommand(T root, String commandId, @Nullable ReadableArray args) {}

  /** Host side: a new view for a mounted component. */
  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  /**
   * Host side: hands each prop of the batch to its @ReactProp setter (a null value gives the setter's default),
   * then ends the batch.
   */
  public void updateProperties(T view, ReadableMap props) {
    for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
      for (Method method : getClass().getMethods()) {
        ReactProp annotation = method.getAnnotation(ReactProp.class);
        if (annotation == null || !annotation.name().equals(prop.getKey())) continue;
        Class<?> type = method.getParameterTypes()[1];
        Object value = prop.getValue();
        if (type == int.class) value = value == null ? annotation.defaultInt() : ((Number) value).intValue();
        else if (type == boolean.class && value == null) value = false;
        try {
          method.invoke(this, view, value);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException("Error while updating prop " + prop.getKey(), e);
        }
      }
    }
    onAfterUpdateTransaction(view);
  }
}
