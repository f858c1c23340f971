/*
 * Displays TrackInfo entries in a RecyclerView backed by a SortedList that is ordered by the
 * comparator given at construction. The SortedList callback forwards inserts, removes, moves and
 * changes to the RecyclerView, and it clears the cached fast-scroll letters on inserts and
 * removes. getSectionName labels each position with a letter, "Favs" or "1-9". Row taps and
 * favourite-icon taps go to a TrackSelectListener, and a favourite tap re-sorts the tapped item in
 * place.
 */
package wifi.control.ui.lists;

import android.support.annotation.NonNull;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cynolio.wifi.TrackInfo;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import wifi.control.R;

/**
 * Adapters used for representing {@link TrackInfo} lists.
 * <br>
 * The item layout depends on the {@link TrackInfo.Type}; {@link TrackInfo.Type#APPLICATION}
 * uses the app layout, any other type the channel layout.
 */

public class TrackInfosAdapter extends RecyclerView.Adapter<TrackInfosAdapter.TrackViewHolder> implements FastScrollRecyclerView.SectionedAdapter {


    /**
     * Built during field initialisation, before the constructor sets mComparator; compare runs
     * only when items are added, which happens after construction.
     */
    protected final SortedList<TrackInfo> tracks = new SortedList<>(TrackInfo.class, new SortedList.Callback<TrackInfo>() {

        @Override
        public int compare(TrackInfo o1, TrackInfo o2) {
            return mComparator.compare(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            sections = null;
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            sections = null;
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(TrackInfo oldItem, TrackInfo newItem) {
            // Decides whether an item whose identity matches needs a rebind through onChanged.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(TrackInfo item1, TrackInfo item2) {
            // Identity is the track name: two entries with equal non-null names are the same item,
            // and any null makes them distinct.
            return item1 != null && item2 != null
                    && item1.getTrack() != null
                    && item2.getTrack() != null
                    && item1.getTrack().equals(item2.getTrack());
        }
    });
    /**
     * Null entries and null names sort first. Names compare with String.compareTo, which is
     * case-sensitive, so "Zed" sorts before "apple" because uppercase letters have lower code
     * points.
     */
    public static final Comparator<TrackInfo> ALPHABETICAL_COMPARATOR = new Comparator<TrackInfo>() {
        @Override
        public int compare(TrackInfo a, TrackInfo b) {
            if (a == null && b == null) {
                return 0;
            }

            if (a == null) {
                return -1;
            }

            if (b == null) {
                return 1;
            }

            if (a.getTrack() == null && b.getTrack() == null) {
                return 0;
            }

            if (a.getTrack() == null) {
                return -1;
            }

            if (b.getTrack() == null) {
                return 1;
            }

            return a.getTrack().compareTo(b.getTrack());
        }
    };

    public static final Comparator<TrackInfo> FAVORITES_ALPHABETICAL_COMPARATOR = new Comparator<TrackInfo>() {

        @Override
        public int compare(TrackInfo a, TrackInfo b) {
            // Favourites sort before non-favourites, and items in the same group fall back to name
            // order; for example, a favourite "Zed" comes before a non-favourite "Apple".
            if ((a.isFavourite() && b.isFavourite()) || (!a.isFavourite() && !b.isFavourite())) {
                return ALPHABETICAL_COMPARATOR.compare(a, b);
            } else {
                if (a.isFavourite() && !b.isFavourite()) {
                    return -1;
                } else {
                    return 1;
                }
            }

        }
    };
    /**
     * Sorted, distinct uppercase first letters, rebuilt lazily by getSections.
     */
    private List<String> sections;

    protected TrackSelectListener trackSelectListener;
    int itemLayoutId;
    private Comparator<TrackInfo> mComparator;

    /**
     * Built once and cached until tracks are inserted or removed.
     */
    private Object[] getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
            boolean first = true;
            for (int i = 0; i < tracks.size(); i++) {
                //skip the first element (augmented) -> favs
                TrackInfo trackInfo = tracks.get(i);

                // The first item in sorted order never adds a letter; with the favourites-first
                // comparator, that is the top favourite.
                if (first) {
                    first = false;
                } else if (trackInfo != null && trackInfo.getTrack().length() > 0) {
                    // Example: if the items after the first are "Netflix", "news" and "YouTube",
                    // the sections become ["N", "Y"].
                    String substring = trackInfo.getTrack().substring(0, 1).toUpperCase();
                    if (!sections.contains(substring)) {
                        sections.add(substring);
                    }
                }
            }
            Collections.sort(sections);
        }
        return this.sections.toArray();
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        TrackInfo track = tracks.get(position);
        if (track != null) {
            // Favourites never get a letter, even when their letter is listed, so they fall
            // through to "Favs".
            if (track.getTrack().length() > 0 && !track.isFavourite()) {

                String substring = track.getTrack().substring(0, 1).toUpperCase();
                // The letter is returned only if the cached sections contain it, so a
                // non-favourite whose letter appears only on the skipped first item gets "1-9".
                for (int j = 0; j < getSections().length; j++) {
                    if (substring.equals(getSections()[j])) {
                        return substring;
                    }

                }
            }
            if (track.isFavourite()) {
                return "Favs";
            }
            // Reached by non-favourites with an empty name or with a letter that is not listed.
            return "1-9";
        }

        return "1-9";

    }

    TrackInfosAdapter(TrackSelectListener trackSelectListener, int itemLayoutId, Comparator<TrackInfo> comparator) {
        super();
        this.trackSelectListener = trackSelectListener;
        this.itemLayoutId = itemLayoutId;
        mComparator = comparator;
    }

    public TrackInfosAdapter(TrackSelectListener trackSelectListener, TrackInfo.Type trackType, Comparator<TrackInfo> comparator) {
        this(trackSelectListener, getLayoutId(trackType), comparator);
    }

    /**
     * APPLICATION uses the app layout; every other type, including null, uses the channel layout.
     */
    private static int getLayoutId(TrackInfo.Type trackType) {
        if (trackType == TrackInfo.Type.APPLICATION) {
            return R.layout.list_app_view_item;
        } else {
            return R.layout.list_channel_view_item;
        }

    }

    public void setTracks(List<TrackInfo> trackInfos) {
        // clear and addAll each send ranged notifications through the callback, and
        // notifyDataSetChanged then has every row rebound.
        tracks.clear();
        tracks.addAll(trackInfos);
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);

        TrackViewHolder vh = new TrackViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        TrackInfo trackInfo = tracks.get(position);
        holder.mTextView.setText(trackInfo.getTrack());

        // The icon view exists only in layouts that define app_icon; otherwise findViewById
        // returned null.
        if (holder.mImageView != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            //Loading an URL
            imageLoader.displayImage(trackInfo.getImageSource(), holder.mImageView);
        }

        if (holder.mChannelNum != null) {
            // Shows the track number when it is positive, otherwise the track path: number 7 shows
            // "7", and number 0 shows the path.
            holder.mChannelNum.setText(trackInfo.getTrackNumber() > 0 ? String.valueOf(trackInfo.getTrackNumber()) : trackInfo.getTrackPath());
        }

        // Every bind sets the icon, so a recycled row never keeps the previous item's favourite
        // state.
        if (trackInfo.isFavourite()) {
            holder.mFavImg.setImageResource(R.drawable.ic_app_list_faved);
        } else {
            holder.mFavImg.setImageResource(R.drawable.ic_app_list_fav);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * The item lands at its sorted position, and onInserted notifies the RecyclerView, so no
     * explicit notify is needed.
     */
    public void add(@NonNull TrackInfo trackInfo) {
        tracks.add(trackInfo);
    }

    public void add(@NonNull List<TrackInfo> trackInfos) {
        tracks.addAll(trackInfos);
    }

    public int indexOf(TrackInfo trackInfo) {
        return tracks.indexOf(trackInfo);
    }

    /**
     * Walks backwards so a removal never shifts an index still to be visited; batching groups the
     * removals and additions into notifications sent at endBatchedUpdates.
     */
    public void replaceAll(List<TrackInfo> newItems) {
        tracks.beginBatchedUpdates();
        for (int i = tracks.size() - 1; i >= 0; i--) {
            final TrackInfo item = tracks.get(i);
            if (!newItems.contains(item)) {
                tracks.remove(item);
            }
        }
        // The SortedList merges an incoming item with an existing one, instead of adding a
        // duplicate, when compare returns 0 and areItemsTheSame holds.
        tracks.addAll(newItems);
        tracks.endBatchedUpdates();
    }


    public class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;
        final ImageView mImageView;
        public final TextView mChannelNum;

        public final ImageView mFavImg;

        protected TrackViewHolder(LinearLayout layout) {
            super(layout);
            mTextView = (TextView) layout.findViewById(R.id.list_item);
            mFavImg = (ImageView) layout.findViewById(R.id.fav);
            mImageView = (ImageView) layout.findViewById(R.id.app_icon);
            mChannelNum = (TextView) layout.findViewById(R.id.channel_number);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TrackInfo trackInfo = tracks.get(pos);
                    Toast.makeText(itemView.getContext(), "Launching " + trackInfo.getTrack(), Toast.LENGTH_SHORT).show();
                    trackSelectListener.onTrackSelected(trackInfo);
                }
            });
            mFavImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TrackInfo trackInfo = tracks.get(pos);
                    trackSelectListener.onFavouriteClick(trackInfo);
                    // The icon is read after the listener runs, so it shows whatever favourite
                    // state the listener leaves on the item.
                    if (trackInfo.isFavourite()) {
                        mFavImg.setImageResource(R.drawable.ic_app_list_faved);
                    } else {
                        mFavImg.setImageResource(R.drawable.ic_app_list_fav);
                    }
                    // Re-sorts the tapped item under the current comparator; with the
                    // favourites-first comparator, a newly favourited track moves into the
                    // favourites group, and onMoved fires if its position changes.
                    tracks.recalculatePositionOfItemAt(pos);

                }
            });
        }
    }

    /**
     * Receives row taps and favourite-icon taps; the adapter itself never changes a track's
     * favourite flag.
     */
    public interface TrackSelectListener {
        void onTrackSelected(TrackInfo trackInfo);

        void onFavouriteClick(TrackInfo trackInfo);
    }
}
