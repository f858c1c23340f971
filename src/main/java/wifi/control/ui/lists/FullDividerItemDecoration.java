/*
 * Draws a divider drawable under each attached row except the last, across the list's full padded
 * width and on top of the item views.
 */
package wifi.control.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

/**
 * An item decoration that allows us to specify a drawable and provide that as divider with no padding
 */

public class FullDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Resolved once from the resource id in the constructor and read by the subclass when drawing.
     */
    protected Drawable divider;

    public FullDividerItemDecoration(Context context, int drawable) {
        divider = ContextCompat.getDrawable(context, drawable);
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // The last attached child, which is the last view laid out and not necessarily the
            // last adapter item, gets no divider.
            if (i != childCount - 1) {
                LinearLayout child = (LinearLayout) parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider sits just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
