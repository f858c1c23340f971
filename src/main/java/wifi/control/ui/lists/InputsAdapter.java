/*
 * Shows a list of TV inputs, each row with a name and an icon, and passes a tap on the name to an
 * InputSelectListener. Binding either sets a bundled live-TV drawable or loads the icon URL with
 * Universal Image Loader, and both paths apply the same colour filter. The list is held by
 * reference, and setInputs swaps it without notifying the RecyclerView, so the caller must request
 * a refresh.
 */
package wifi.control.ui.lists;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cynolio.wifi.WifiUnit;

import java.util.List;

import wifi.control.R;

/**
 * RecycleryView adapter used for showing TV's inputs
 */

public class InputsAdapter extends RecyclerView.Adapter<InputsAdapter.RemoteViewHolder> {

    /**
     * Assigned directly from the caller; positions from getAdapterPosition index straight into it.
     */
    private List<WifiUnit> inputs;
    /**
     * Null when the one-argument constructor is used, until setInputSelectListener is called.
     */
    private InputSelectListener inputSelectListener;

    public InputsAdapter(List<WifiUnit> inputs) {
        this(inputs, null);

    }

    public InputsAdapter(List<WifiUnit> inputs, InputSelectListener inputSelectListener) {
        this.inputs = inputs;
        this.inputSelectListener = inputSelectListener;
    }

    public void setInputs(List<WifiUnit> inputs) {
        this.inputs = inputs;
    }

    public void setInputSelectListener(InputSelectListener inputSelectListener) {
        this.inputSelectListener = inputSelectListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RemoteViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_input_view_item, parent, false);

        RemoteViewHolder vh = new RemoteViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RemoteViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mTextView.setText(inputs.get(position).getName());

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Any icon URL containing "ic_live_tv" takes the bundled-drawable branch instead of a
        // fetch; for example, a URL ending in "ic_live_tv.png" is never downloaded.
        WifiUnit inputUnit = inputs.get(position);
        //load input icon
        if (inputUnit.getIconUrl().contains("ic_live_tv")) {
            // a load still pending for this recycled row would overwrite the icon
            imageLoader.cancelDisplayTask(holder.img);
            holder.img.setImageResource(R.drawable.ic_live_tv);
            // Opaque red filter, the same tint that is applied after a URL load completes.
            holder.img.setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00));
        } else {
            //Loading an URL
            imageLoader.displayImage(inputUnit.getIconUrl(), holder.img, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                // The tint is set only once the bitmap arrives; the other three callbacks do
                // nothing.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The callback's view is the ImageView passed to displayImage, so the cast
                    // holds.
                    ImageView image = (ImageView) view;
                    image.setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00));

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return inputs.size();
    }


    class RemoteViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        ImageView img;

        RemoteViewHolder(LinearLayout layout) {
            super(layout);
            mTextView = (TextView) layout.findViewById(R.id.input_list_item);
            img = (ImageView) layout.findViewById(R.id.input_icon);
            // Only the text view takes clicks, not the icon or the rest of the row.
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // NO_POSITION means the row was removed or its data changed without a layout
                    // pass, so indexing inputs could pick the wrong element or go out of range.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    WifiUnit input = inputs.get(pos);
                    Toast.makeText(itemView.getContext(), "Connecting to " + input.getName(), Toast.LENGTH_SHORT).show();
                    // The toast is shown before the listener is invoked with the tapped WifiUnit.
                    inputSelectListener.onInputSelected(input);
                }
            });
        }
    }

    public interface InputSelectListener {
        void onInputSelected(WifiUnit input);
    }
}
