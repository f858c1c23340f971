/*
 * Lets the user pick one channel or one app and asks the remote service to add it as a shortcut. A
 * switch sets shortcutType, and every handler below uses it to choose between the two source lists
 * and the two adapters. Each switch change and each showing reloads the active list from the
 * remote through showList. showList then puts the matching adapter on the shared RecyclerView and
 * preselects the track the remote reports as current. Typing in the search view filters the loaded
 * list, and the add button sends the adapter's last selection to the service and closes the popup.
 */
package wifi.control.ui.popups;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;

import java.util.ArrayList;
import java.util.List;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.lists.SelectableTrackInfosAdapter;
import wifi.control.ui.lists.TrackInfosAdapter;

public class ShortcutPopup extends BasePopupWindow implements SelectableTrackInfosAdapter.SingleTrackSelectListener, SearchView.OnQueryTextListener
{

		/**
		 * Which list is active: CHANNEL at start, APPLICATION while the switch is checked. The
		 * search, add and row-selection handlers all read it to pick their adapter.
		 */
		private TrackInfo.Type shortcutType = TrackInfo.Type.CHANNEL;

		/**
		 * Full lists as last loaded, which the search filters from. Each is replaced by the newest
		 * load, so a new query never works on an already filtered subset.
		 */
		private List<TrackInfo> mChannels = new ArrayList<>();
		private List<TrackInfo> mApps = new ArrayList<>();
		private RecyclerView mRecyclerView;
		private final Animation mLoadingAnim;
		private final ImageView mLoadingImg;
		/**
		 * One adapter per type, both sorted alphabetically and both reporting selection changes
		 * back to this popup. Only one is on the RecyclerView at a time.
		 */
		private final SelectableTrackInfosAdapter mChAdapter;
		private final SelectableTrackInfosAdapter mAppAdapter;

		public ShortcutPopup(final RemoteActivity activity, View view)
		{
				super(activity, view);

				mRecyclerView = (RecyclerView) view.findViewById(R.id.channels_recycler_view);
				mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

				mChAdapter = new SelectableTrackInfosAdapter(this, R.layout.list_popup_channel_view_item, TrackInfosAdapter.ALPHABETICAL_COMPARATOR);
				mAppAdapter = new SelectableTrackInfosAdapter(this, R.layout.list_popup_app_view_item, TrackInfosAdapter.ALPHABETICAL_COMPARATOR);
				// The channel adapter is attached from the start, matching the initial CHANNEL
				// type.
				mRecyclerView.setAdapter(mChAdapter);

				final TextView title = (TextView) view.findViewById(R.id.title);
				final TextView closeButton = (TextView) view.findViewById(R.id.button_app);
				final TextView addButton = (TextView) view.findViewById(R.id.button_channel);
				final LinearLayout switchContainer = (LinearLayout) view.findViewById(R.id.switch_container);
				final SwitchCompat shortcutSwitch = (SwitchCompat) view.findViewById(R.id.shortcut_switch);
				LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content);
				mLoadingImg = (ImageView) view.findViewById(R.id.loading_channels);
				// Opaque red tint for the loading indicator.
				mLoadingImg.setColorFilter(Color.argb(255, 255, 0, 0));
				mLoadingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.loading_rotate);

				final SearchView search = (SearchView) contentLayout.findViewById(R.id.channel_search);
				search.setOnQueryTextListener(this);
				// While the search field is open, the title and switch are hidden to give room to
				// the query. The close listener below restores them.
				search.setOnSearchClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								title.setVisibility(View.GONE);
								switchContainer.setVisibility(View.GONE);
						}
				});

				search.setOnCloseListener(new SearchView.OnCloseListener()
				{
						@Override
						public boolean onClose()
						{
								title.setVisibility(View.VISIBLE);
								switchContainer.setVisibility(View.VISIBLE);
								// Returning false keeps SearchView's own close behaviour of
								// clearing and collapsing the field.
								return false;
						}
				});


				closeButton.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								dismiss();
						}
				});

				addButton.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								// The type and selection are copied into finals before the service
								// command is built. If the command runs later, it still adds the
								// item chosen at click time, even if the switch has moved since.
								final TrackInfo.Type type = shortcutType;
								TrackInfo lastSelected;
								if (shortcutType == TrackInfo.Type.CHANNEL)
										lastSelected = mChAdapter.getLastSelected();
								else
										lastSelected = mAppAdapter.getLastSelected();
								// With nothing selected, the popup stays open and only shows a
								// toast worded for the active type.
								if (lastSelected != null)
								{
										final TrackInfo selected = lastSelected;
										executeServiceCommand(new RemoteServiceCommandExecutor()
										{
												@Override
												public void onCommand(RemoteService service)
												{
														if (type == TrackInfo.Type.CHANNEL)
																service.addChannelShortcut(selected);
														else
																service.addAppShortcut(selected);
												}
										});
										// The popup closes right after the command is handed to
										// executeServiceCommand.
										dismiss();
								}
								else
								{
										if (shortcutType == TrackInfo.Type.CHANNEL)
												Toast.makeText(mActivity, "You should select a channel... ", Toast.LENGTH_SHORT).show();
										else
												Toast.makeText(mActivity, "You should select an app... ", Toast.LENGTH_SHORT).show();
								}
						}
				});

				shortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
								// Checked means apps. The hint changes at once, while showList
								// replaces the visible list only when the new data arrives.
								if (isChecked)
								{
										shortcutType = TrackInfo.Type.APPLICATION;
										search.setQueryHint("Search for app");
								}
								else
								{
										shortcutType = TrackInfo.Type.CHANNEL;
										search.setQueryHint("Search for channel");
								}
								showList();
						}
				});

				// The content is sized to 85% of the current tab view's width, e.g. a 400 px tab
				// gives (int) 340.0 = 340 px. Without a tab view, the layout keeps its inflated
				// width.
				if (mActivity.getCurrentTabView() != null)
				{
						ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
						layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
						contentLayout.setLayoutParams(layoutParams);
				}


		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
				// Returning false leaves submit to SearchView itself, since filtering already
				// happens on every text change.
				return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
				// Filter
				if (shortcutType == TrackInfo.Type.CHANNEL)
				{
						// Filters from the full list rather than the adapter, so deleting
						// characters widens the result again. Scrolling to 0 keeps the first match
						// in view.
						List<TrackInfo> filtered = filter(mChannels, newText);
						mChAdapter.replaceAll(filtered);
						mRecyclerView.scrollToPosition(0);
				}
				else
				{
						List<TrackInfo> filtered = filter(mApps, newText);
						mAppAdapter.replaceAll(filtered);
						mRecyclerView.scrollToPosition(0);
				}
				// Returning true marks the change as handled.
				return true;
		}

		/**
		 * Case-insensitive substring match on getTrack(), keeping the input order. An empty query
		 * keeps every item, because every string contains the empty string. For example, query
		 * "BB" becomes "bb", which keeps "BBC One" but not "Sky".
		 */
		private static List<TrackInfo> filter(List<TrackInfo> trackInfos, String query)
		{
				query = query.toLowerCase();

				final List<TrackInfo> filteredModelList = new ArrayList<>();
				for (TrackInfo model : trackInfos)
				{
						final String text = model.getTrack().toLowerCase();
						if (text.contains(query))
						{
								filteredModelList.add(model);
						}
				}
				return filteredModelList;
		}

		@Override
		public void onTrackSelected(TrackInfo trackInfo)
		{

		}

		@Override
		public void onFavouriteClick(TrackInfo trackInfo)
		{

		}

		//----------------------------------------------------------------------------------------------

		@Override
		public void showAtLocation(View parent, int gravity, int x, int y)
		{
				// Shows and loads only while the activity is not finishing; otherwise the call
				// does nothing. Each showing reloads the list for the current type.
				if (!mActivity.isFinishing())
				{
						super.showAtLocation(parent, gravity, x, y);
						showList();
				}
		}

		//----------------------------------------------------------------------------------------------

		private void showList()
		{
				// The spinner starts before the request, and the success callbacks stop it.
				showLoading();
				if (shortcutType == TrackInfo.Type.CHANNEL)
				{
						mActivity.executeRemoteCommand(new RemoteCommandExecutor()
						{
								@Override
								public void onCommand(final WifiRemote remote)
								{
										// Channels come from the tracks of the remote's current
										// playlist.
										remote.getCurrentPlaylist(new OnPlaylistLoadListener()
										{
												@Override
												public void onPlaylistLoaded(final WifiFolder result)
												{
														hideLoading();
														mChannels = result.getTracks();
														mChAdapter.add(mChannels);
														// The channel whose id equals the remote's current
														// track is preselected. The adapter stores it as
														// last selected, and only if the adapter finds its
														// position is that position stored and scrolled to.
														// The loop stops at the first id match.
														final TrackInfo currentTrack = remote.getCurrentTrack();
														if (currentTrack != null)
														{
																for (TrackInfo trackInfo : mChannels)
																{
																		if (trackInfo.getId().equals(currentTrack.getId()))
																		{
																				mChAdapter.setLastSelected(trackInfo);
																				int itemPos = mChAdapter.indexOf(trackInfo);
																				if (itemPos != -1)
																				{
																						mChAdapter.setLastSelectedPos(itemPos);
																						mRecyclerView.smoothScrollToPosition(itemPos);
																				}
																				break;
																		}
																}
														}
														// The adapter is attached only after its data and
														// selection are set, which also replaces the app
														// adapter if that was showing.
														mRecyclerView.setAdapter(mChAdapter);
												}

												@Override
												public void onPlaylistLoadFailed(int errorCode)
												{
												}
										});
								}
						});
				}
				else
				{
						mActivity.executeRemoteCommand(new RemoteCommandExecutor()
						{
								@Override
								public void onCommand(final WifiRemote remote)
								{
										remote.getAllPlaylists(new OnPlaylistsLoadedListener()
										{
												@Override
												public void onPlaylistsLoaded(List<WifiFolder> result)
												{
														hideLoading();
														// Apps are taken from the first playlist returned, if any.
														mApps = result.isEmpty() ? new ArrayList<TrackInfo>() : result.get(0).getTracks();
														mAppAdapter.add(mApps);
														// Unlike the channel branch, the last selection is
														// set whenever the remote has a current track. The
														// loop swaps in the list's own object only when an
														// id matches; otherwise the remote's object is
														// passed, and indexOf decides whether a position is
														// stored and scrolled to.
														TrackInfo currentTrack = remote.getCurrentTrack();
														if (currentTrack != null)
														{
																for (TrackInfo trackInfo : mApps)
																{
																		if (trackInfo.getId().equals(currentTrack.getId()))
																		{
																				currentTrack = trackInfo;
																				break;
																		}
																}
																mAppAdapter.setLastSelected(currentTrack);
																int itemPos = mAppAdapter.indexOf(currentTrack);
																if (itemPos != -1)
																{
																		mAppAdapter.setLastSelectedPos(itemPos);
																		mRecyclerView.smoothScrollToPosition(itemPos);
																}
														}
														mRecyclerView.setAdapter(mAppAdapter);
												}

												@Override
												public void onPlaylistsLoadFailed(int errorCode)
												{
												}
										});
								}
						});
				}
		}

		/**
		 * The animation is cleared before hiding. INVISIBLE keeps the indicator's space in the
		 * layout, so the content does not shift.
		 */
		private void hideLoading()
		{
				mLoadingImg.clearAnimation();
				mLoadingImg.setVisibility(View.INVISIBLE);
		}

		private void showLoading()
		{
				mLoadingImg.setVisibility(View.VISIBLE);
				mLoadingImg.startAnimation(mLoadingAnim);
		}

		/**
		 * Redraws both the newly selected and previously selected rows of the active adapter, so
		 * the old highlight is removed and the new one drawn.
		 */
		@Override
		public void onTrackSelected(int currentSelectedPos, int previouslySelectedPos)
		{
				if (shortcutType == TrackInfo.Type.CHANNEL)
				{
						mChAdapter.notifyItemChanged(currentSelectedPos);
						mChAdapter.notifyItemChanged(previouslySelectedPos);
				}
				else
				{
						mAppAdapter.notifyItemChanged(currentSelectedPos);
						mAppAdapter.notifyItemChanged(previouslySelectedPos);
				}
		}
}
