package videoedit;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves sideSpace pixels before the first and after the last of itemCount thumbnails, so the
 * strip can scroll its ends to the middle of the screen.
 */
public class ThumbnailSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int sideSpace;
    private final int itemCount;

    public ThumbnailSpacingDecoration(int sideSpace, int itemCount) {
        this.sideSpace = sideSpace;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = sideSpace;
        }
        if (position == itemCount - 1) {
            outRect.right = sideSpace;
        }
    }
}
