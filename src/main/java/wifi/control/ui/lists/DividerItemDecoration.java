/*
 * Draws a divider under each attached row except the last. The divider starts after the row's
 * leading icon instead of at the list's left padding, and it reuses the drawable loaded by
 * FullDividerItemDecoration.
 */
package wifi.control.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An extension of FullDividerItemDecoration but has some padding to the left
 */

public class DividerItemDecoration extends FullDividerItemDecoration {

    public DividerItemDecoration(Context context, int drawable) {
        super(context, drawable);
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i != childCount - 1) {
                LinearLayout child = (LinearLayout) parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Rows must be LinearLayouts whose first child is the icon ImageView, or these
                // casts throw ClassCastException.
                ImageView icon = (ImageView) child.getChildAt(0);
                int iconWidth = icon.getWidth();
                // Example: with 16 px of left padding and a 48 px icon, the divider spans from x =
                // 64 to the right padding edge.
                int dividerLeft = left + iconWidth;

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
