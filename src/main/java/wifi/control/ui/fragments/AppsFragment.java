/*
 * Shows the remote's applications as a searchable list where the user can mark favourites and
 * launch an entry. On start it loads the saved map of favourite ids through the hosting activity,
 * then asks the remote for all playlists. onPlaylistsLoaded flags each returned track against that
 * map and passes the accumulated list to the adapter. Launches and reloads go through offer, which
 * runs a command only while the fragment has an activity. The favourite map is shared by
 * onFavouriteClick, onPlaylistsLoaded and onTabStop, and onTabStop writes it back under
 * PERSISTENT_FAV_APPS.
 */
package wifi.control.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wifi.control.R;
import wifi.control.activity.BaseActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.model.Constants;
import wifi.control.ui.lists.FullDividerItemDecoration;
import wifi.control.ui.lists.TrackInfosAdapter;
import wifi.control.ui.lists.VerticalSpaceItemDecoration;

public class AppsFragment extends MainRemoteFragment.RemoteTabFragment implements TrackInfosAdapter.TrackSelectListener, OnPlaylistsLoadedListener {

	/**
	 * Key under which the favourite map is saved and loaded through BaseActivity.
	 */
	public static final String PERSISTENT_FAV_APPS = "FavouriteApps";
	/**
	 * Holds every track gathered from the latest playlist load; searches filter from it, and
	 * onStop and onRemoteSwitch empty it.
	 */
	private List<TrackInfo> mApps = new ArrayList<>();
	private TrackInfosAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private ImageView mLoadingImg;
	private Animation  mLoadingAnim;
    /**
     * Maps favourite app ids to true, and only key presence is read. It stays null until onStart
     * loads it or the first favourite click creates it, and a null map is never saved.
     */
    private Map<String, Boolean> mFavouriteApps = null;

	public AppsFragment() {
	}

	@Override
	public View onTabSetup(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_apps, container, false);

		mLoadingImg = (ImageView) view.findViewById(R.id.loading_apps);
		mLoadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);
		// The spinner shows before any data is requested; onPlaylistsLoaded or
		// onPlaylistsLoadFailed hide it.
		showLoading();


		mRecyclerView = (RecyclerView) view.findViewById(R.id.apps_recycler_view);
		mRecyclerView.addItemDecoration(new FullDividerItemDecoration(getActivity(), R.drawable.separator_line));
		mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(Constants.VERTICAL_ITEM_SPACE));

		final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(llm);
		// The adapter gets this fragment as its listener, so row taps reach onTrackSelected and
		// onFavouriteClick.
		mAdapter = new TrackInfosAdapter(this, TrackInfo.Type.APPLICATION, TrackInfosAdapter.FAVORITES_ALPHABETICAL_COMPARATOR);
		mRecyclerView.setAdapter(mAdapter);

		return view;
	}

	@Override
	protected void onTabStop(BaseActivity previousActivity) {
		// Saves only once a map exists, so a tab that never loaded or toggled a favourite writes
		// nothing.
		if(mFavouriteApps != null) {
			previousActivity.savePersistentObject(PERSISTENT_FAV_APPS, mFavouriteApps);
		}
	}

	@Override
	public void onTrackSelected(final TrackInfo trackInfo) {
		offer(new RemoteCommandExecutor() {
			@Override
			public void onCommand(WifiRemote remote) {
				remote.playTrack(trackInfo);
			}
		});
	}

	@Override
	public void onFavouriteClick(TrackInfo trackInfo) {
		// Flips the flag first and then mirrors the new state into the map: a favourite adds its
		// id and an unfavourite removes it, so the map holds only current favourites.
		trackInfo.setFavourite(!trackInfo.isFavourite());
        if(mFavouriteApps == null) {
            mFavouriteApps = new HashMap<>();
        }
		if(trackInfo.isFavourite()) {
            mFavouriteApps.put(trackInfo.getId(), true);
		} else {
            mFavouriteApps.remove(trackInfo.getId());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// load favourite apps

		if(mFavouriteApps == null && getActivity() != null) {
			Object loadPersistentObject = ((BaseActivity) getActivity()).loadPersistentObject(PERSISTENT_FAV_APPS);
            // A stored object that is not a Map leaves the map null; the cast assumes String keys.
            if(loadPersistentObject != null && loadPersistentObject instanceof Map){
                mFavouriteApps = (Map<String, Boolean>) loadPersistentObject;
            }
        }
		// The playlist request is sent after the favourites are loaded, so onPlaylistsLoaded can
		// flag the tracks.
		offer(new RemoteCommandExecutor() {
			@Override
			public void onCommand(WifiRemote remote) {
				remote.getAllPlaylists(AppsFragment.this);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the list and shows the spinner, so the reload in the next onStart fills from
		// empty instead of appending to old entries.
		showLoading();
        mApps.clear();
        mAdapter.setTracks(mApps);
	}

	@Override
	public void onPlaylistsLoaded(List<WifiFolder> playlists) {
		hideLoading();
		// Tracks from every playlist merge into one list. Flags are reset from the map, so a track
		// whose id is absent becomes not favourite even if it arrived flagged.
		for (WifiFolder playlist : playlists) {
			List<TrackInfo> tracks = playlist.getTracks();

			if(mFavouriteApps != null) {
				for (TrackInfo track : tracks) {
					track.setFavourite(mFavouriteApps.containsKey(track.getId()));
				}
			}
			mApps.addAll(tracks);
		}
		mAdapter.add(mApps);
	}

	@Override
	public void onPlaylistsLoadFailed(int errorCode) {
		hideLoading();
	}

	private void hideLoading() {
		mLoadingImg.clearAnimation();
		mLoadingImg.setVisibility(View.INVISIBLE);
	}

	private void showLoading() {
		mLoadingImg.setVisibility(View.VISIBLE);
		mLoadingImg.startAnimation(mLoadingAnim);
	}

	@Override
	public void onRemoteSwitch() {
		// cannot do any ui operation on this fragement since it's already detached
		if(this.isDetached()) {
			return;
		}
        // mAdapter is null until onTabSetup has run, hence the check.
        if(mApps != null && mAdapter != null) {
            mApps.clear();
            mAdapter.setTracks(mApps);
        }
		// Shows the spinner and requests the playlists again from the newly selected remote.
		showLoading();

		offer(new RemoteCommandExecutor() {
			@Override
			public void onCommand(WifiRemote remote) {
				remote.getAllPlaylists(AppsFragment.this);
			}
		});
	}

	@Override
	public boolean handlesAction(int id) {
		return id == R.id.action_search;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Filters the full mApps list rather than the rows on screen, so deleting characters
		// widens the results again.
		final List<TrackInfo> filteredModelList = filter(mApps, newText);
		mAdapter.replaceAll(filteredModelList);
		mRecyclerView.scrollToPosition(0);
		return true;
	}

	private static List<TrackInfo> filter(List<TrackInfo> models, String query) {
		// Matching is a case-insensitive substring test on the track name. An empty query matches
		// every track with a non-null name, and tracks with a null name never match.
		final String lowerCaseQuery = query.toLowerCase();

		final List<TrackInfo> filteredModelList = new ArrayList<>();
		for (TrackInfo model : models) {

			final String text = model.getTrack();
			if (text != null && text.toLowerCase().contains(lowerCaseQuery)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behaviour.
		return false;
	}

	@Override
	public void onControlClick(View view) {

	}
}
