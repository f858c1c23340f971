/*
 * Hosts the remote's tabbed screen and defines the base class its tab fragments extend.
 * MainRemoteFragment installs the toolbar and gets a pager adapter from RemoteActivity, built on
 * the child fragment manager. It links the tab strip to the pager, opens the activity's active
 * tab, and tints tab icons as selection changes. RemoteTabFragment fixes the view lifecycle:
 * onCreateView calls onTabSetup, then onTabPrepare, then wires repeat-touch listeners, and onStop
 * runs onTabStop before the framework stop. Each tab is a remote event listener of RemoteActivity
 * from attach until destroy, marks itself current when visible, and sends commands only through
 * offer.
 */
package wifi.control.ui.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.cynolio.wifi.TrackInfo;

import wifi.control.R;
import wifi.control.activity.BaseActivity;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.events.RemoteEventListener;
import wifi.control.events.RepeatListener;
import wifi.control.ui.lists.ActivitySectionsPagerAdapter;

public class MainRemoteFragment extends Fragment {


	/**
	 * Pager holding the tab fragments; setupTabs links it to the tab strip.
	 */
	private ViewPager mViewPager;

	public MainRemoteFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Not attached to container: the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.fragment_main_remote, container, false);

		// The toolbar becomes the activity's action bar, which requires the host to be an
		// AppCompatActivity.
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		FragmentManager childFragmentManager = getChildFragmentManager();
		// Pages are built on the child fragment manager, so the tab fragments are nested in this
		// fragment and follow its lifecycle.
		ActivitySectionsPagerAdapter activitySectionsPagerAdapter = ((RemoteActivity) getActivity()).getSectionsPagerAdapter(childFragmentManager);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) view.findViewById(R.id.content_main_pager);
		mViewPager.setAdapter(activitySectionsPagerAdapter);

		setupTabs(view);

		return view;
	}

	private void setupTabs(View rootView) {
		TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		// setupWithViewPager builds the tabs from the adapter, so icons and the starting page are
		// set only after it.
		tabLayout.setupWithViewPager(mViewPager);

		((RemoteActivity) getActivity()).setupTabsIcons(rootView, tabLayout);
		mViewPager.setCurrentItem(((RemoteActivity) getActivity()).getActiveTabIndex());

		// Extends the pager listener so that super still switches the page. SRC_IN then recolours
		// the icon while keeping its shape: selected tabs get tabSelectedIconColor and unselected
		// ones get tabUnselectedIconColor.
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager)	{
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				int primaryColor = ContextCompat.getColor(getActivity(), R.color.tabSelectedIconColor);
				Drawable drawable = tab.getIcon();
				if(drawable != null) {
					drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				super.onTabUnselected(tab);
				int secondaryColor = ContextCompat.getColor(getActivity(), R.color.tabUnselectedIconColor);
				Drawable drawable = tab.getIcon();
				if(drawable != null) {
					drawable.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
			}
		});
	}

	public static abstract class RemoteTabFragment extends Fragment implements RemoteEventListener, SearchView.OnQueryTextListener {

		/**
		 * Becomes true once onCreateView has built the view; nothing here resets it.
		 */
		protected boolean viewCreated = false;

		/**
		 * Implement to setup view. ALWAYS return a view object.
		 */
		public abstract View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState);

		/**
		 * This is called just after the view has been inflated
		 */
		protected void onTabPrepare(BaseActivity previousActivity) {
		}

		/**
		 * Callback to intercept tab stop event
		 */
		protected void onTabStop(BaseActivity previousActivity) {
		}

		/**
		 * Callback for displaying / fetching size dependent data
		 */
		protected void onSizeChanged(View view, int w, int h) {
		}

		/**
		 * Works once: the listener removes itself on the first global layout, so onSizeChanged
		 * receives the measured size a single time. If the observer is not alive, nothing is
		 * registered.
		 */
		protected void setupLayoutObserverForView(final View view) {
			ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						onSizeChanged(view, view.getWidth(), view.getHeight());
					}
				});
			}
		}

		@Override
		public void onStop() {
			// Subclasses save state while the activity is still reachable, before the framework
			// stop runs.
			onTabStop((BaseActivity) getActivity());
			super.onStop();
		}

		/**
		 * Applies an explicit pixel size and requests a redraw. Any exception, such as a view with
		 * null layout params, is printed and swallowed.
		 */
		protected final void resizeView(View view, int newW, int newH) {
			try {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = newW;
				params.height = newH;
				view.setLayoutParams(params);
				view.invalidate();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}

		protected final void offer(RemoteCommandExecutor remoteCommandExecutor) {
			// Without an activity, before attach or after detach, the command is silently dropped.
			if(getActivity() != null) {
				((RemoteActivity) getActivity()).executeRemoteCommand(remoteCommandExecutor);
			}
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// onTabSetup must return a ViewGroup, because the root is cast and then walked for
			// repeatable controls.
			ViewGroup viewGroup = (ViewGroup) onTabSetup(inflater, container, savedInstanceState);
			viewCreated = true;
			onTabPrepare((BaseActivity)getActivity());
			setupTouchListener(viewGroup);
			return viewGroup;
		}

		private void setupTouchListener(ViewGroup viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				// Missing or non-String tags count as empty and never match.
				String type = child.getTag() != null && child.getTag() instanceof String ? (String) child.getTag() : "";
				// A clickable child tagged "repeatable" gets a RepeatListener built with 200 and
				// 100 and the activity, and its own children are not searched. Any other ViewGroup
				// is descended into recursively.
				if(child.isClickable() && type.equals("repeatable")){
					RepeatListener repeatListener = new RepeatListener(200, 100, (RemoteActivity) getActivity());
					child.setOnTouchListener(repeatListener);
				} else if (child instanceof ViewGroup){
					setupTouchListener((ViewGroup)child);
				}
			}
		}

		public void onControlClick(View view) {
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			// The pager calls this when the page's visibility changes; a visible tab registers
			// itself as the activity's current tab.
			super.setUserVisibleHint(isVisibleToUser);
			if(isVisibleToUser) {
				if(getActivity() != null) {
					((RemoteActivity) getActivity()).setCurrentTab(this);
				}
			}
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			if(getActivity() != null) {
				((RemoteActivity) getActivity()).addRemoteEventListener(this);
				// Covers a tab that was already marked visible before attach, when getActivity was
				// still null and setUserVisibleHint could not register it.
				if(getUserVisibleHint()) {
					((RemoteActivity) getActivity()).setCurrentTab(this);
				}
			}
		}

		@Override
		public void onDestroy() {
			// Undoes the listener registration made in onAttach.
			if(getActivity() != null) {
				((RemoteActivity) getActivity()).removeRemoteEventListener(this);
			}
			super.onDestroy();
		}

		@Override
		public void onChannelUpdate(TrackInfo trackInfo) {

		}

		@Override
		public void onRemoteSwitch() {

		}

		/** Action Menu Methods **/

		public boolean handleAction(MenuItem menuItem) {
			return false;
		}

		public boolean handlesAction(int id) {
			// Tabs return true for the menu ids they handle; by default none are handled.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String s) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			return false;
		}
	}
}
