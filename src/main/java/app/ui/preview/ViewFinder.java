/*
 * Holds a row's root view along with its position, data and a spare tag, and caches child views by
 * id so repeated binds find each child only once. The setters look up the child through findView,
 * change one property and return the finder, so calls can be chained.
 */
package app.ui.preview;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewFinder {
  private final View root;
  private final int layoutId;
  /**
   * Child views keyed by id, filled lazily by findView.
   */
  private final SparseArray<View> views = new SparseArray<>();
  private int position;
  private Object data;
  private Object tag;

  public ViewFinder(View root, int position, int layoutId) {
    this(root, null, position, layoutId);
  }

  public ViewFinder(View root, Object data, int position, int layoutId) {
    this.root = root;
    this.layoutId = layoutId;
    // This replaces any tag already on root. setTag keeps a separate tag so the root's tag stays
    // this finder.
    root.setTag(this);
    this.position = position;
    this.data = data;
  }

  public int getLayoutId() {
    return layoutId;
  }

  public final int getPosition() {
    return position;
  }

  public final Object getData() {
    return data;
  }

  public final Object getTag() {
    return tag;
  }

  public View getRootView() {
    return root;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public View findView(int viewId) {
    View v = views.get(viewId);
    if (v == null) {
      // A missing id stores null, which reads back as null, so the search runs again on the next
      // call.
      v = root.findViewById(viewId);
      views.put(viewId, v);
    }
    return v;
  }

  /**
   * The cast throws ClassCastException if the id names a view of another type; the same holds for
   * the text and image setters below.
   */
  public ViewFinder setTextColorAt(int viewId, int textColor) {
    ((TextView) findView(viewId)).setTextColor(textColor);
    return this;
  }

  public ViewFinder setVisibilityAt(int viewId, int visibility) {
    findView(viewId).setVisibility(visibility);
    return this;
  }

  public ViewFinder setEnabledAt(int viewId, boolean enable) {
    findView(viewId).setEnabled(enable);
    return this;
  }

  public ViewFinder setSelectedAt(int viewId, boolean select) {
    findView(viewId).setSelected(select);
    return this;
  }

  public ViewFinder setTagAt(int viewId, Object tag) {
    findView(viewId).setTag(tag);
    return this;
  }

  public ViewFinder setTextAt(int viewId, String text) {
    ((TextView) findView(viewId)).setText(text);
    return this;
  }

  public ViewFinder setTextResAt(int viewId, int textId) {
    ((TextView) findView(viewId)).setText(textId);
    return this;
  }

  public ViewFinder setImageResourceAt(int viewId, int drawableId) {
    ((ImageView) findView(viewId)).setImageResource(drawableId);
    return this;
  }

  public ViewFinder setOnClickListenerAt(int viewId, View.OnClickListener listener) {
    findView(viewId).setOnClickListener(listener);
    return this;
  }

  public ViewFinder setOnLongClickListenerAt(int viewId, View.OnLongClickListener listener) {
    findView(viewId).setOnLongClickListener(listener);
    return this;
  }

  /**
   * Package-private, so only code in app.ui.preview can point a reused finder at a new row while
   * keeping its cached views.
   */
  void setPositionAndData(int position, Object data) {
    this.position = position;
    this.data = data;
  }
}
