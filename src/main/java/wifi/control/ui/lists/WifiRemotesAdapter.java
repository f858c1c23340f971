package wifi.control.ui.lists;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import wifi.control.R;
import wifi.control.model.WifiRemoteDetails;

/**
 * RecycleryView adapter used for showing a list of TV's
 */

public class WifiRemotesAdapter extends RecyclerView.Adapter<WifiRemotesAdapter.RemoteViewHolder> {

    private List<WifiRemoteDetails> remotes;
    private WifiRemoteSelectListener remoteSelectListener;

    /**
     * No listener is set; setRemoteSelectListener must be called before rows are tapped, or the
     * click fails.
     */
    public WifiRemotesAdapter(List<WifiRemoteDetails> remotes) {
        this(remotes, null);

    }

    public WifiRemotesAdapter(List<WifiRemoteDetails> remotes, WifiRemoteSelectListener remoteSelectListener) {
        this.remotes = remotes;
        this.remoteSelectListener = remoteSelectListener;
    }

    /**
     * Does not notify the RecyclerView; callers must refresh it themselves.
     */
    public void setRemotes(List<WifiRemoteDetails> remotesDetails) {
        this.remotes = remotesDetails;
    }

    public void setRemoteSelectListener(WifiRemoteSelectListener remoteSelectListener) {
        this.remoteSelectListener = remoteSelectListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RemoteViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_wifi_remote_view_item, parent, false);

        RemoteViewHolder vh = new RemoteViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RemoteViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mTextView.setText(remotes.get(position).getName());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return remotes.size();
    }


    class RemoteViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        /**
         * Never assigned, so it stays null.
         */
        ImageView img;

        RemoteViewHolder(LinearLayout layout) {
            super(layout);
            mTextView = (TextView) layout.findViewById(R.id.remote_list_item);
            // Only the text view takes clicks, not the whole row.
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time so it reflects the current list.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    WifiRemoteDetails wifiRemoteDetails = remotes.get(pos);
                    Toast.makeText(itemView.getContext(), "Connecting to " + wifiRemoteDetails.getName(), Toast.LENGTH_SHORT).show();
                    remoteSelectListener.onRemoteSelected(wifiRemoteDetails);
                }
            });
        }
    }

    public interface WifiRemoteSelectListener {
        void onRemoteSelected(WifiRemoteDetails wifiRemote);
    }
}
