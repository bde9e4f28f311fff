/*
 * Drives drag-to-reorder in a `RecyclerView`. Only vertical drags are enabled and swiping is
 * disabled. Each move is forwarded to `ItemListAdapter.moveItem` with the source and target
 * adapter positions, and the animation duration and thresholds are fixed.
 */
package itemlist;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.ItemListAdapter;

public class DragItemCallback extends ItemTouchHelper.Callback {
    private ItemListAdapter moveListener;
    public DragItemCallback(ItemListAdapter adapter) {
        this.moveListener = adapter;
    }

    /**
     * Determine which actions we will receive
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // The swipe flags are 0, so no swipe starts, `onSwiped` stays empty and the swipe
        // threshold has no effect.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        moveListener.moveItem(srcViewHolder.getAdapterPosition(),targetViewHolder.getAdapterPosition());
        // Returning true tells `ItemTouchHelper` the item now sits at the target position, so
        // dragging continues from there.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.3f;
    }

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // The dragged row must move a fifth of its size before neighbouring rows are checked as
        // drop targets.
        return 0.2f;
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        return 200L;
    }

}
