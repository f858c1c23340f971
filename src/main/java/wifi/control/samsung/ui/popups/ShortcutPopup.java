/*
 * Lets the user pick one saved user channel and send it to the service as a shortcut. Each time
 * the popup is shown, it reads the list stored under "UserChannels" through a service command and
 * fills a single-selection adapter sorted alphabetically. A loading spinner runs while the list
 * loads. The search box narrows the visible rows by channel name. OK passes the adapter's last
 * selection to addChannelShortcut, and every dismissal asks the activity to show an interstitial
 * ad.
 */
package wifi.control.samsung.ui.popups;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.wifi.TrackInfo;

import java.util.ArrayList;
import java.util.List;

import wifi.control.activity.RemoteActivity;
import wifi.control.samsung.R;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.lists.SelectableTrackInfosAdapter;
import wifi.control.ui.lists.TrackInfosAdapter;
import wifi.control.ui.popups.BasePopupWindow;

/**
 * Class that represents the shortcuts window (used by the shortcut button) where the
 * user can select a channel to be added as a shortcut by the service.
 */
public class ShortcutPopup extends BasePopupWindow implements SelectableTrackInfosAdapter.SingleTrackSelectListener, SearchView.OnQueryTextListener {

    private final SelectableTrackInfosAdapter mChAdapter;

    /**
     * Every list operation checks this type, and only CHANNEL has handling here.
     */
    private TrackInfo.Type shortcutType = TrackInfo.Type.CHANNEL;

    private final ImageView mLoadingImg;
    private final Animation mLoadingAnim;

    /**
     * Holds the full unfiltered list, so each search starts from all channels and a shorter query
     * widens the results again.
     */
    private List<TrackInfo> mChannels = new ArrayList<TrackInfo>();

    private RecyclerView mRecyclerView;

    public ShortcutPopup(final RemoteActivity activity, View shortCutWindow) {
        super(activity, shortCutWindow);


        mRecyclerView = (RecyclerView) shortCutWindow.findViewById(R.id.channels_recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mChAdapter = new SelectableTrackInfosAdapter(this, R.layout.list_popup_channel_view_item, TrackInfosAdapter.ALPHABETICAL_COMPARATOR);
        mRecyclerView.setAdapter(mChAdapter);

        final TextView mTitle = (TextView) shortCutWindow.findViewById(R.id.title);


        TextView cancelBtn = (TextView) shortCutWindow.findViewById(R.id.button_cancel);
        TextView addBtn = (TextView) shortCutWindow.findViewById(R.id.button_ok);

        final LinearLayout content = (LinearLayout) shortCutWindow.findViewById(R.id.content);

        mLoadingImg = (ImageView) shortCutWindow.findViewById(R.id.loading_channels);

        mLoadingImg.setColorFilter(Color.argb(255, 255, 0, 0));
        mLoadingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.loading_rotate);


        SearchView mSearchView = (SearchView) content.findViewById(R.id.channel_search);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the title while the search field is open
                mTitle.setVisibility(View.GONE);
            }
        });
        mSearchView.setQueryHint("Search for channel");
        // Returning false lets SearchView run its own collapse after the title is restored.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mTitle.setVisibility(View.VISIBLE);
                return false;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TrackInfo selected;
                if (shortcutType == TrackInfo.Type.CHANNEL) {
                    // The selection comes from the adapter, and it may be null if no row was
                    // tapped yet.
                    selected = mChAdapter.getLastSelected();
                } else {
                    selected = null;
                }

                if (selected != null) {
                    // selected is final so the command can capture it and use it when it runs
                    // against the service.
                    executeServiceCommand(new RemoteServiceCommandExecutor() {
                        @Override
                        public void onCommand(RemoteService service) {
                            service.addChannelShortcut(selected);
                        }
                    });
                    dismiss();
                } else {
                    // If nothing is selected, the popup stays open and a toast asks the user to
                    // pick a channel.
                    if (shortcutType == TrackInfo.Type.CHANNEL) {
                        Toast.makeText(mActivity, "You should select a channel... ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        if (this.mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams params = content.getLayoutParams();

            params.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85d);

            content.setLayoutParams(params);
        }

        // This runs on every dismissal, from Cancel or a successful add alike.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mActivity.showInterstitialAd();
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (shortcutType == TrackInfo.Type.CHANNEL) {
            // Filtering always reads from mChannels and never from the adapter's current rows.
            List<TrackInfo> filteredChannels = filter(mChannels, query);
            mChAdapter.replaceAll(filteredChannels);
            // The list scrolls back to the top so the first match is visible after the rows
            // change.
            mRecyclerView.scrollToPosition(0);
        }

        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to SearchView's default behaviour.
        return false;
    }

    private static List<TrackInfo> filter(List<TrackInfo> models, String query) {
        // The match is a case-insensitive substring test: "bbc" matches "BBC One". An empty query
        // keeps every channel, because any string contains "".
        final String lowerCaseQuery = query.toLowerCase();

        final List<TrackInfo> filteredModelList = new ArrayList<>();
        for (TrackInfo model : models) {
            final String text = model.getTrack().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Shows the popup, unless the activity is finishing, and loads the channel list.
     * @param parent The view which will be used for setting the popup window relative position.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Showing a window on an activity that is finishing can fail because its window token is
        // going away, so the popup then stays hidden and loads nothing.
        if (!mActivity.isFinishing()) {
            super.showAtLocation(parent, gravity, x, y);
            // Loading starts after the window is shown so the spinner is visible.
            showList();
        }
    }

    private void showList() {
        showLoading();

        if (shortcutType == TrackInfo.Type.CHANNEL) {
            loadUserChannels();
        }
    }

    private void loadUserChannels() {
        if (mActivity != null) {
            mActivity.executeServiceCommand(new RemoteServiceCommandExecutor() {
                @Override
                public void onCommand(RemoteService service) {
                    showLoading();

                    // This reads the same key that AddChannelPopup writes to.
                    Object o = service.readObjectFromDisk("UserChannels");

                    // If the stored value is missing or is not a List, the earlier mChannels and
                    // adapter contents stay as they were.
                    if (o != null && o instanceof List) {
                        mChannels = (List<TrackInfo>) o;
                        for (TrackInfo t : mChannels) {
                            // Meta info is cleared on each loaded channel, which drops any marker
                            // such as "inEditMode" before the rows are bound.
                            t.setMetaInfo("");
                        }

                        mChAdapter.setTracks(mChannels);
                        mChAdapter.notifyDataSetChanged();
                        mRecyclerView.setAdapter(mChAdapter);
                    }

                    // The spinner is hidden whether or not a list was found.
                    hideLoading();
                }
            });
        }
    }

    private void hideLoading() {
        // The rotation is stopped before hiding, so the animation does not keep running on an
        // invisible view.
        mLoadingImg.clearAnimation();
        mLoadingImg.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        mLoadingImg.setVisibility(View.VISIBLE);
        mLoadingImg.startAnimation(mLoadingAnim);
    }

    @Override
    public void onTrackSelected(int newSelectedDiffTrackInfoPosition, int lastSelectedDiffTrackInfoPosition) {
        if (shortcutType == TrackInfo.Type.CHANNEL) {
            // Both rows are refreshed so the newly chosen row shows as selected and the previous
            // one loses its highlight.
            mChAdapter.notifyItemChanged(newSelectedDiffTrackInfoPosition);
            mChAdapter.notifyItemChanged(lastSelectedDiffTrackInfoPosition);
        }
    }

    @Override
    public void onTrackSelected(TrackInfo selected) {

    }

    @Override
    public void onFavouriteClick(TrackInfo trackInfo) {

    }
}
