/*
 * Adds single-choice radio buttons to the track list. A click on a row or its radio checks that
 * radio, reports the previous and new positions to a SingleTrackSelectListener, then records the
 * new track and position. On bind, a row is checked only when its track id equals lastSelected's
 * id, so the checked state follows the stored track, not a position, as rows recycle or reorder.
 */
package wifi.control.ui.lists;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cynolio.wifi.TrackInfo;

import java.util.Comparator;

import wifi.control.R;

/**
 * An extension of {@link TrackInfosAdapter} that has a radio button beside each track so the parent can select
 * a single item only.
 */

public class SelectableTrackInfosAdapter extends TrackInfosAdapter {

    /**
     * Compared by id on bind; while null, no row shows as checked.
     */
    private TrackInfo lastSelected;
    /**
     * Starts at 0 until a click or setLastSelectedPos sets it; passed to the listener as the
     * previous position.
     */
    private int lastSelectedPos;

    public SelectableTrackInfosAdapter(SingleTrackSelectListener trackSelectListener, int itemLayoutId, Comparator<TrackInfo> comparator) {
        super(trackSelectListener, itemLayoutId, comparator);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SelectableTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);

        // Returning the subclass holder is what makes the cast in onBindViewHolder valid.
        SelectableTrackViewHolder vh = new SelectableTrackViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The base bind fills text, icons and favourite state first; only the radio is set here.
        super.onBindViewHolder(holder, position);
        TrackInfo trackInfo = tracks.get(position);
        SelectableTrackViewHolder selectableTrackViewHolder = (SelectableTrackViewHolder) holder;

        boolean isSelected = lastSelected != null && trackInfo.getId().equals(lastSelected.getId());
        selectableTrackViewHolder.mSelectRadio.setChecked(isSelected);

    }

    public void setLastSelectedPos(int lastSelectedPos) {
        this.lastSelectedPos = lastSelectedPos;
    }

    public void setLastSelected(TrackInfo lastSelected) {
        this.lastSelected = lastSelected;
    }

    public TrackInfo getLastSelected() {
        return lastSelected;
    }

    /**
     * The constructor accepts only this type, so the cast of trackSelectListener in the click
     * handler holds.
     */
    public interface SingleTrackSelectListener extends TrackSelectListener {
        void onTrackSelected(int lastSelectedPos, int selectedPos);
    }

    private class SelectableTrackViewHolder extends TrackViewHolder {

        AppCompatRadioButton mSelectRadio;


        View.OnClickListener onItemSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPos = getAdapterPosition();
                if (selectedPos == RecyclerView.NO_POSITION) {
                    return;
                }
                TrackInfo selectedTrack = tracks.get(selectedPos);
                mSelectRadio.setChecked(true);
                ((SingleTrackSelectListener) trackSelectListener).onTrackSelected(lastSelectedPos, selectedPos);
                // The fields change only after the listener call, so it receives the old and the
                // new position, e.g. (2, 5) when the selection moves from row 2 to row 5.
                lastSelected = selectedTrack;
                lastSelectedPos = selectedPos;
            }
        };

        SelectableTrackViewHolder(LinearLayout layout) {
            super(layout);
            // The row and the radio share one handler, so a tap on either selects the row.
            layout.setOnClickListener(onItemSelectListener);
            mSelectRadio = (AppCompatRadioButton) layout.findViewById(R.id.select_radio);
            mSelectRadio.setOnClickListener(onItemSelectListener);
        }
    }

}
