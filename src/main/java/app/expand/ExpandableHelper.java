/*
 * Keeps an expanded flag and a component id hint for a view that implements Expandable, and moves
 * both in and out of a Bundle under fixed keys. restoreState reads the keys that saveState writes.
 * When the restored flag is true, a CoordinatorLayout parent, if present, is told that the view's
 * dependents changed. No method in the class sets expanded except restoreState.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {

    private final View view;

    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(final Expandable expandable) {
        // The cast throws ClassCastException unless the Expandable is also a View.
        this.view = (View) expandable;
    }

    private void notifyCoordinator() {
        ViewParent parent = view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    public void restoreState(final Bundle bundle) {
        // Missing keys fall back to false and 0.
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyCoordinator();
        }
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }

    public void setExpandedComponentIdHint(int hint) {
        expandedComponentIdHint = hint;
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
