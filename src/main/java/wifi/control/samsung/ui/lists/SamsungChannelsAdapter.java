/*
 * Shows track items in a list with a per-row delete icon and a channel label, switching each row
 * between edit mode and normal mode. onCreateViewHolder always builds a ChannelViewHolder from the
 * channel item layout. onBindViewHolder runs the base binding first and then sets the label, the
 * delete icon and the favourite icon for that row. A tap on the delete icon looks up the row's
 * track in the shared tracks list and passes it to the listener's onFavouriteClick.
 */
package wifi.control.samsung.ui.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynolio.wifi.TrackInfo;

import java.util.Comparator;

import wifi.control.samsung.R;
import wifi.control.ui.lists.TrackInfosAdapter;

public class SamsungChannelsAdapter extends TrackInfosAdapter {

    public SamsungChannelsAdapter(TrackSelectListener trackSelectListener, TrackInfo.Type type, Comparator<TrackInfo> comparator) {
        super(trackSelectListener, type, comparator);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        LinearLayout channelItem = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.list_channel_view_item, parent, false);

        return new ChannelViewHolder(channelItem);
    }

    private class ChannelViewHolder extends TrackInfosAdapter.TrackViewHolder {

        private final ImageView mDelete;

        ChannelViewHolder(LinearLayout itemView) {
            super(itemView);
            mDelete = (ImageView) itemView.findViewById(R.id.delete);
            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // NO_POSITION is returned while the row is being removed or laid out again, so
                    // indexing tracks with it would fail.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TrackInfo info = tracks.get(pos);
                    trackSelectListener.onFavouriteClick(info);
                }
            });
        }

    }

    @Override
    public void onBindViewHolder(final TrackViewHolder trackHolder, final int position) {
        super.onBindViewHolder(trackHolder, position);

        TrackInfo track = tracks.get(position);

        if (trackHolder.mChannelNum!=null) {
            // A positive track number is shown as text; otherwise the track path fills the label,
            // so a channel numbered 0 shows its path instead.
            trackHolder.mChannelNum.setText(track.getTrackNumber() > 0 ? String.valueOf(track.getTrackNumber()) : track.getTrackPath());
        }


        // Both branches set every flag because holders are recycled, and a row reused after edit
        // mode would otherwise keep a hidden favourite icon.
        if (track.getMetaInfo()!=null && track.getMetaInfo().equals("inEditMode")) {
            // This cast holds because onCreateViewHolder here only ever creates ChannelViewHolder
            // instances.
            ChannelViewHolder holder = (ChannelViewHolder)trackHolder;
            holder.mDelete.setVisibility(View.VISIBLE);
            trackHolder.mFavImg.setVisibility(View.GONE);
            holder.itemView.setClickable(false);
        } else {
            ChannelViewHolder holder = (ChannelViewHolder)trackHolder;
            holder.mDelete.setVisibility(View.GONE);
            trackHolder.mFavImg.setVisibility(View.VISIBLE);
            holder.itemView.setClickable(true);
        }
    }
}
