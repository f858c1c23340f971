/*
 * Hides a floating action button by scaling it to zero while the ImageView with id loading is
 * INVISIBLE, and restores full scale otherwise.
 */
package wifi.control.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import wifi.control.R;

public class RefreshFABBehaviour extends FloatingActionButton.Behavior {

    /**
     * This two-argument constructor lets a layout attribute create the behaviour by reflection.
     */
    public RefreshFABBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof ImageView && dependency.getId() == R.id.loading;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton fab, View dependency) {
        // A GONE loading view counts as visible here, so the button stays shown.
        if (dependency.getVisibility() == View.INVISIBLE) {
            fab.setScaleX(0);
            fab.setScaleY(0);
        } else {
            fab.setScaleX(1);
            fab.setScaleY(1);
        }
        // False reports that the button's size and position did not change; only its scale was
        // touched.
        return false;
    }

}
