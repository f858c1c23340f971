/*
 * Tab that lists saved TV channels. Tapping one tunes to it, channels can be marked as favourites
 * or filtered by name, they can be deleted in an edit mode, and new ones are added through a
 * popup. The channel list and the favourite-id map are read from disk through the remote service
 * on start, on a remote switch and after the add popup closes. They are written back through the
 * activity when the tab stops or an entry is deleted. mChannels is the full list that the adapter,
 * the filter and edit mode all work from; onStop empties it so the next onStart reloads it.
 */
package wifi.control.samsung.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wifi.control.activity.BaseActivity;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.model.Constants;
import wifi.control.samsung.R;
import wifi.control.samsung.ui.ScrollAwareFABBehavior;
import wifi.control.samsung.ui.lists.SamsungChannelsAdapter;
import wifi.control.samsung.ui.popups.AddChannelPopup;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.fragments.MainRemoteFragment;
import wifi.control.ui.lists.FullDividerItemDecoration;
import wifi.control.ui.lists.TrackInfosAdapter;
import wifi.control.ui.lists.VerticalSpaceItemDecoration;

public class ChannelsFragment extends MainRemoteFragment.RemoteTabFragment implements TrackInfosAdapter.TrackSelectListener {

    /**
     * The favourites map and the channel list are stored under separate keys, so favourites are
     * reapplied to whatever list is read.
     */
    public static final String PERSISTENT_FAV_CHANNELS = "FavoriteChannels";
    public static final String PERSISTENT_USER_CHANNELS = "UserChannels";

    private RecyclerView mRecyclerView;

    private TrackInfosAdapter mAdapter;

    private List<TrackInfo> mChannels = new ArrayList<TrackInfo>();

    private ImageView mLoadingImg;

    /**
     * Maps a channel id to true for each favourite; only the presence of a key is checked. It
     * stays null until a favourite is toggled or a saved map is read.
     */
    private Map<String, Boolean> mFavouriteChannels = null;

    /**
     * While true, a tap on a channel's favourite control deletes the channel instead of toggling
     * it.
     */
    private boolean inEditMode = false;

    /**
     * Subtitle saved on entering edit mode and restored on leaving it.
     */
    private String abSubtitle;

    @Override
    public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channels, container, false);
        mLoadingImg = (ImageView) rootView.findViewById(R.id.no_channels);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.channels_recycler_view);

        mRecyclerView.addItemDecoration(new FullDividerItemDecoration(getActivity(), R.drawable.separator_line));
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(Constants.VERTICAL_ITEM_SPACE));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new SamsungChannelsAdapter(this, TrackInfo.Type.CHANNEL, TrackInfosAdapter.FAVORITES_ALPHABETICAL_COMPARATOR);
        mRecyclerView.setAdapter(mAdapter);

        final FloatingActionButton fabAddChannel = (FloatingActionButton) rootView.findViewById(R.id.fab_add_channel);
        fabAddChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddChannelPopup();
            }
        });
        return rootView;
    }

    @Override
    public void onTrackSelected(final TrackInfo track) {
        // The command runs only once offer hands over a remote. The key presses go out on a new
        // thread because every press is followed by a pause.
        offer(new RemoteCommandExecutor() {
            @Override
            public void onCommand(final WifiRemote remote) {

                new Thread() {
                    @Override
                    public void run() {
                        // Channel numbers above 1 are sent as their decimal digits; otherwise the
                        // stored path string is typed character by character. Example: number 105
                        // gives the chars '1', '0', '5'.
                        char[] chars = track.getTrackNumber() > 1 ? String.valueOf(track.getTrackNumber()).toCharArray() : track.getTrackPath().toCharArray();
                        int[] intChars = new int[chars.length];
                        // Subtracting '0' turns each digit character into its value, so '7'
                        // becomes 7.
                        for(int i = 0; i < chars.length; i++)
                            intChars[i] = chars[i] - '0';
                        for (int letter : intChars) {
                            // '-' minus '0' gives -3
                            if (letter == -3) {
                                // The id of an extra key is the hash of its name, the same scheme
                                // the other controls tab uses.
                                WifiExtraKey dash = new WifiExtraKey("button_dash".hashCode(),"DASH","button_dash");
                                remote.sendExtraKey(dash);
                            } else {
                                final int digit = letter;
                                // An anonymous subclass with an instance initializer sets the
                                // numeric value on the key before it is sent.
                                WifiExtraKey key = new WifiExtraKey(("digit_" + digit).hashCode(), digit + "", "digit_" + digit) {
                                    {
                                        setValue(digit);
                                    }
                                };

                                remote.sendExtraKey(key);
                            }
                            try {
                                // Waits 30 ms after every key, dash included. An interrupt only
                                // ends that one wait early, and the loop carries on.
                                sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    public void onFavouriteClick(TrackInfo track) {
        // Outside edit mode the tap flips the favourite flag and mirrors it in the map. The map is
        // written to disk only in onTabStop.
        if (!inEditMode) {
            track.setFavourite(!track.isFavourite());
            if (mFavouriteChannels == null)
                mFavouriteChannels = new HashMap<String, Boolean>();

            if (track.isFavourite())
                mFavouriteChannels.put(track.getId(), true);
            else
                mFavouriteChannels.remove(track.getId());
        } else {
            // In edit mode the tap deletes every entry with the same id. Removing through the
            // iterator avoids a ConcurrentModificationException during the loop.
            Iterator<TrackInfo> iterator = mChannels.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId().equals(track.getId()))
                    iterator.remove();
            }
            mAdapter.setTracks(mChannels);
            mAdapter.notifyDataSetChanged();
            BaseActivity activity = (BaseActivity) getActivity();
            // The shortened list is saved at once, while the favourites map keeps the deleted id
            // until it changes.
            activity.savePersistentObject(PERSISTENT_USER_CHANNELS, mChannels);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start because onStop clears the list.
        loadUserChannels();
    }

    private void loadUserChannels() {

        // Does nothing when the fragment has no activity.
        if (getActivity() != null) {
            ((RemoteActivity) getActivity()).executeServiceCommand(new RemoteServiceCommandExecutor() {
                @Override
                public void onCommand(RemoteService remoteService) {
                    // The loading image stays visible unless a non-empty list is read, so a
                    // missing or empty saved list leaves it showing.
                    showLoading();

                    // Load user channels
                    Object persistentChannels = remoteService.readObjectFromDisk(PERSISTENT_USER_CHANNELS);
                    if (persistentChannels != null && persistentChannels instanceof List) {
                        List<TrackInfo> channels = (List<TrackInfo>) persistentChannels;
                        // An empty saved list leaves mChannels and the adapter as they were.
                        if (channels.size() > 0) {
                            mChannels = channels;

                            for(TrackInfo ti : mChannels) {
                                // Clears the edit-mode marker that switchEditMode writes into the
                                // meta info, so reloaded rows start in normal mode.
                                ti.setMetaInfo("");
                            }

                            mAdapter.setTracks(mChannels);
                            mAdapter.notifyDataSetChanged();
                            hideLoading();

                            // We have persistent channels, load favorites
                            Object persistentFavChannels = remoteService.readObjectFromDisk(PERSISTENT_FAV_CHANNELS);
                            // Favourites are read only when channels exist. A map entry whose id
                            // is not in the list has no effect.
                            if (persistentFavChannels != null && persistentFavChannels instanceof Map) {
                                mFavouriteChannels = (Map<String, Boolean>) persistentFavChannels;

                                // Mark all favorites and notify adapter
                                for (TrackInfo track : mChannels)
                                    track.setFavourite(mFavouriteChannels.containsKey(track.getId()));

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onTabStop(BaseActivity baseActivity) {
        // Saves whatever the lists hold at this point. A null favourites map was never loaded or
        // toggled, so nothing is written for it.
        if (mChannels != null)
            baseActivity.savePersistentObject(PERSISTENT_USER_CHANNELS, mChannels);

        if (mFavouriteChannels != null)
            baseActivity.savePersistentObject(PERSISTENT_FAV_CHANNELS, mFavouriteChannels);
    }

    private void hideLoading() {
        mLoadingImg.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        mLoadingImg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRemoteSwitch() {
        if(isDetached())
            return;
        // Empties the shown list before reloading, so the old entries are gone even when the
        // reload finds no saved list.
        if (mChannels != null && mAdapter != null) {
            mChannels.clear();
            mAdapter.setTracks(mChannels);
        }
        loadUserChannels();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the tab back into its loading state; loadUserChannels refills the list and adapter
        // from onStart.
        showLoading();
        mChannels.clear();
        mAdapter.setTracks(mChannels);
    }

    @Override
    public boolean handleAction(MenuItem menuItem) {
        // Only the edit action is handled here. It toggles edit mode and returns true to mark the
        // item as consumed.
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                switchEditMode(!inEditMode, menuItem);
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean handlesAction(int actionId) {
        switch (actionId) {
            // Search is claimed here but has no case in handleAction; the filtering happens in
            // onQueryTextChange.
            case R.id.action_search:
            case R.id.action_edit:
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Always filters the full mChannels list, so deleting characters widens the result again.
        // The adapter holds only the filtered subset.
        final List<TrackInfo> filteredModelList = filter(mChannels, newText);
        mAdapter.replaceAll(filteredModelList);
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    private static List<TrackInfo> filter(List<TrackInfo> models, String query) {
        // Case-insensitive substring match on the track name: query "NEWS" keeps "World News". An
        // empty query keeps every named track, and a track with a null name is never kept.
        query = query.toLowerCase();

        final List<TrackInfo> filteredModelList = new ArrayList<TrackInfo>();
        for (TrackInfo model : models) {
            final String track = model.getTrack();
            if (track != null && track.toLowerCase().contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    private void switchEditMode(boolean shouldEdit, final MenuItem menuItem) {
        inEditMode = shouldEdit;

        for(TrackInfo ti : mChannels) {
            // Writes the edit-mode string into each channel's meta info, or an empty string when
            // leaving edit mode.
            ti.setMetaInfo(inEditMode ? "inEditMode" : "");
        }

        mAdapter.notifyDataSetChanged();

        if (getView() != null) {
            final FloatingActionButton fabAddChannel = (FloatingActionButton) getView().findViewById(R.id.fab_add_channel);
            if (fabAddChannel != null) {
                if (inEditMode) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabAddChannel.getLayoutParams();
                    // The scroll behavior is removed before hiding, so scrolling cannot bring the
                    // add button back while editing. requestLayout applies the changed layout
                    // params.
                    layoutParams.setBehavior(null);
                    fabAddChannel.requestLayout();
                    fabAddChannel.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                        @Override
                        public void onHidden(FloatingActionButton fab) {
                            super.onHidden(fab);
                            fab.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabAddChannel.getLayoutParams();
                    // Leaving edit mode installs a new scroll-aware behavior, so the button hides
                    // and shows with scrolling again.
                    layoutParams.setBehavior(new ScrollAwareFABBehavior(getContext(), null));
                    fabAddChannel.requestLayout();
                    fabAddChannel.show();
                }
            }
        }

        ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (abar != null) {
            if (inEditMode) {
                // Remembers the current subtitle, or an empty string when there is none, so
                // leaving edit mode can put it back.
                abSubtitle = abar.getSubtitle() != null ? abar.getSubtitle().toString() : "";
                abar.setSubtitle(R.string.edit_channel_list);
            } else {
                abar.setSubtitle(abSubtitle);
                abSubtitle = "";
            }
        }
        menuItem.setIcon(inEditMode ? R.drawable.ic_dialog_close_dark : R.drawable.ic_edit_white_24dp);
    }

    protected void showAddChannelPopup() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view becomes the popup's content.
        View popupView = inflater.inflate(R.layout.popup_add_channel, null);

        AddChannelPopup infoPopup = new AddChannelPopup((RemoteActivity) getActivity(), popupView);
        infoPopup.setAnimationStyle(R.style.PopupAnimation);
        infoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reloads the saved channels from disk however the popup was closed.
                loadUserChannels();
            }
        });
        // Showing is skipped once the activity is finishing.
        if (!getActivity().isFinishing()) {
            infoPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        }
    }
}
