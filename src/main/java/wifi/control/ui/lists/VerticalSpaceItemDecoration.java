/*
 * Adds a fixed gap in pixels under each RecyclerView row by setting only the bottom offset.
 */
package wifi.control.ui.lists;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a fixed space below every row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int height;

    public VerticalSpaceItemDecoration(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom edge is set, so every row, the last one included, gets the same gap and
        // nothing is added above the first.
        outRect.bottom = height;
    }
}
