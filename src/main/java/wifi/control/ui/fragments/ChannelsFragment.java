/*
 * Shows the channels of the remote's current playlist as a fast-scrolling, searchable list with
 * favourites. On start it requests the current playlist and separately asks the remote service to
 * read the saved favourite map from disk. Either result may come first and the tracks still end up
 * flagged: onPlaylistLoaded applies a map that already exists, and the disk callback reapplies the
 * map to loaded channels and refreshes the adapter. Track selection and reloads go through offer.
 * onTabStop writes the map back through the activity under PERSISTENT_FAV_CHANNELS.
 */
package wifi.control.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wifi.control.R;
import wifi.control.activity.BaseActivity;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.model.Constants;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.lists.FullDividerItemDecoration;
import wifi.control.ui.lists.TrackInfosAdapter;
import wifi.control.ui.lists.VerticalSpaceItemDecoration;

public class ChannelsFragment extends MainRemoteFragment.RemoteTabFragment implements TrackInfosAdapter.TrackSelectListener, OnPlaylistLoadListener {

	/**
	 * Key shared by the disk read in onStart and the save in onTabStop.
	 */
	private static final String PERSISTENT_FAV_CHANNELS = "FavoriteChannels";
	private List<TrackInfo> mChannels = new ArrayList<>();
	private FastScrollRecyclerView mRecyclerView;
	private TrackInfosAdapter mAdapter;
	private Animation mLoadingAnim;
	private ImageView mLoadingImg;
	/**
	 * Maps favourite channel ids to true, and only key presence counts. It is null until read from
	 * disk or created by the first favourite click.
	 */
	private Map<String, Boolean> mFavouriteChannels = null;

	public ChannelsFragment() {

	}

	@Override
	public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channels, container, false);

		mLoadingImg = (ImageView) view.findViewById(R.id.loading_channels);
		mLoadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);
		showLoading();

		mRecyclerView = (FastScrollRecyclerView) view.findViewById(R.id.channels_recycler_view);
		// Vertical, non-reversed list.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		mRecyclerView.addItemDecoration(new FullDividerItemDecoration(getActivity(), R.drawable.separator_line));
		mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(Constants.VERTICAL_ITEM_SPACE));
		// The adapter calls back into this fragment for row taps and favourite clicks.
		mAdapter = new TrackInfosAdapter(this, TrackInfo.Type.CHANNEL, TrackInfosAdapter.FAVORITES_ALPHABETICAL_COMPARATOR);
		mRecyclerView.setAdapter(mAdapter);

		return view;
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
		// Toggles the flag, then adds or removes the id, so the map holds only channels that are
		// currently favourites.
		trackInfo.setFavourite(!trackInfo.isFavourite());
		if(mFavouriteChannels == null) {
			mFavouriteChannels = new HashMap<>();
		}
		if(trackInfo.isFavourite()) {
			mFavouriteChannels.put(trackInfo.getId(), true);
		} else {
			mFavouriteChannels.remove(trackInfo.getId());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist request is sent before the favourites are read, so the two results can
		// arrive in either order.
		offer(new RemoteCommandExecutor() {
			@Override
			public void onCommand(WifiRemote remote) {
				remote.getCurrentPlaylist(ChannelsFragment.this);
			}
		});

		// Favourites are read only while no map exists, so changes made in memory survive a
		// restart of this fragment.
		if(mFavouriteChannels == null && getActivity() != null) {
			((RemoteActivity) getActivity()).executeServiceCommand(new RemoteServiceCommandExecutor() {
				@Override
				public void onCommand(RemoteService service) {
					Object o = service.readObjectFromDisk(PERSISTENT_FAV_CHANNELS);
					if(o != null && o instanceof Map) {
						mFavouriteChannels = (Map<String, Boolean>) o;
						// Reapplies flags to channels that may have loaded before the map arrived,
						// then redraws every row.
						for (TrackInfo channel : mChannels) {
							channel.setFavourite(mFavouriteChannels.containsKey(channel.getId()));
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});

		}
	}

	@Override
	protected void onTabStop(BaseActivity previousActivity) {
		// Nothing is saved while the map is still null.
		if(mFavouriteChannels != null) {
			previousActivity.savePersistentObject(PERSISTENT_FAV_CHANNELS, mFavouriteChannels);
		}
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
		if(this.isDetached()) {
			return;
		}
		if(mChannels != null && mAdapter != null) {
			mChannels.clear();
			// mAdapter is null before onTabSetup, so the clear is skipped in that case.
			mAdapter.setTracks(mChannels);
		}
		showLoading();
		offer(new RemoteCommandExecutor() {
			@Override
			public void onCommand(WifiRemote remote) {
				remote.getCurrentPlaylist(ChannelsFragment.this);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Empties the list and shows the spinner, so the reload in onStart refills from scratch.
		showLoading();
		mChannels.clear();
		mAdapter.setTracks(mChannels);
	}

	@Override
	public void onPlaylistLoaded(WifiFolder playlist) {
		hideLoading();
		List<TrackInfo> tracks = playlist.getTracks();
		// Without a map, tracks keep whatever favourite flag they arrived with.
		if(mFavouriteChannels != null) {
			for (TrackInfo track : tracks) {
				track.setFavourite(mFavouriteChannels.containsKey(track.getId()));
			}
		}
		// Appends to the existing list, which onStop and onRemoteSwitch empty before each new
		// request.
		mChannels.addAll(tracks);
		mAdapter.add(mChannels);
	}

	@Override
	public void onPlaylistLoadFailed(int errorCode) {
		hideLoading();
	}

	@Override
	public boolean handlesAction(int id) {
		return id == R.id.action_search;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searches the full mChannels list, not the visible rows, so a shorter query brings
		// removed rows back.
		final List<TrackInfo> filteredModelList = filter(mChannels, newText);
		mAdapter.replaceAll(filteredModelList);
		mRecyclerView.scrollToPosition(0);

		return true;
	}

	private static List<TrackInfo> filter(List<TrackInfo> models, String query) {
		// Case-insensitive substring match on the track name; a null name never matches.
		final String lowerCaseQuery = query.toLowerCase();

		final List<TrackInfo> filteredModelList = new ArrayList<>();
		for (TrackInfo model : models) {
			final String text = model.getTrack();
			if(text != null && text.toLowerCase().contains(lowerCaseQuery)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// False lets the SearchView handle the submit with its default behaviour.
		return false;
	}
}
