/*
 * Shows a three-tab feed of publications in a two-column staggered grid, keeping one Feed record
 * per tab with its paging state, saved scroll position and adapter. All tabs share one
 * RecyclerView, and switching tabs swaps in that tab's adapter and a new layout manager.
 * showPublications rebuilds the adapters and starts loading, and loadPublications fetches the
 * current tab's next page. That fetch is triggered again by the scroll listener near the end of
 * the list, by a tab switch to a short list and by small pages. The host activity, cast to
 * IHomeActivityOps in onCreateView, receives the listeners and the create-menu state, while
 * hasGroups and onActivityResult adjust the feeds from outside.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.adapter.FeedAdapter;
import com.renlavio.android.mobile.bebar.content.WebResourceHelper;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.AsyncFinishedListener;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class HomePopularFragment extends BaseFragment implements INotificationsLoadListener,
		BaseFragment.FragmentVisibilityListener, OnBackPressedListener {

	/**
	 * Replaced on every tab switch and in showPublications; the scroll listener reads this field,
	 * so it always queries the manager currently attached.
	 */
	private StaggeredGridLayoutManager layoutManager;
	private IHomeActivityOps homeActivityOps;
	private RecyclerView recyclerFeed;
	/**
	 * Written only by hasGroups; it gates the create menu and decides whether tab 0 shows the list
	 * or the empty message.
	 */
	private boolean hasFollowedGroups;
	private View view;
	/**
	 * currentTab indexes feeds; previousTab names the tab whose scroll position is saved on the
	 * next switch; type is read from a result to pick which feed gets returned items.
	 */
	private int type = 0, currentTab, previousTab;
	private TabHost tabHost;

	/**
	 * Indexed by tab position in the order setTabHost adds them: 0 my feed, 1 hot, 2 fresh. Each
	 * starts at page 0, able to load, with page count unknown (-1).
	 */
	private Feed[] feeds = {new Feed(0, true, -1, 0, HttpClient.BASE_URL + "/pins"),
			new Feed(0, true, -1, 0, HttpClient.BASE_URL + "/pins/hot"),
			new Feed(0, true, -1, 0, HttpClient.BASE_URL + "/pins")};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void invalidate() {
		// Discards every feed's content and reloads the current tab from its first page.
		showPublications();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home_popular, container, false);
		// The cast throws ClassCastException if the host activity does not implement
		// IHomeActivityOps.
		homeActivityOps = (IHomeActivityOps) getActivity();
		homeActivityOps.addNotificationsListener(this);
		homeActivityOps.getVisibilityManager().addFragmentVisibleListener(this);
		view.findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homeActivityOps.swipeLeft();
			}
		});
		view.findViewById(R.id.notes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homeActivityOps.openAccount();
			}
		});
		// The create button stays disabled until hasGroups reports at least one followed group.
		view.findViewById(R.id.ibContent).setEnabled(false);
		// Tabs are built first, then the list and its first request, then the create-menu
		// listeners, which need the inflated view.
		setTabHost();
		showPublications();
		initMenu();

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// homeActivityOps is only assigned in onCreateView, so the isAdded guard keeps this from
		// running before that field exists.
		if (isAdded()) homeActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
	}

	/**
	 * Called from onCreateView and from hasGroups; setOnClickListener replaces earlier listeners,
	 * so repeated calls leave one listener per view.
	 */
	private void initMenu() {
		if (isAdded()) {
			final LinearLayout menu =  (LinearLayout) view.findViewById(R.id.createMenu);
			ImageView ivCamera = (ImageView) view.findViewById(R.id.ivTakePhoto);
			ImageView ivGallery = (ImageView) view.findViewById(R.id.ivGallery);
			ImageView ivYouTube = (ImageView) view.findViewById(R.id.ivYouTube);
			ImageView ivLink = (ImageView) view.findViewById(R.id.ivLink);
			View ivGiphy = view.findViewById(R.id.ivGiphy);
			View ivGoogle = view.findViewById(R.id.ivGoogle);

			view.findViewById(R.id.ibContent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without followed groups the button only shows a toast. A GONE menu is
					// expanded and registered as the open menu; a visible one is collapsed and
					// unregistered.
					if (hasFollowedGroups) {
						if (menu.getVisibility() == View.GONE) {
							Animator.expandMenu(menu);
							specifyMenu(menu);
						} else {
							Animator.collapseMenu(menu);
							specifyMenu(null);
						}
					} else {
						Utils.toast(getActivity(), getString(R.string.no_groups), Toast.LENGTH_LONG);
					}
				}
			});
			// Tapping the menu's own background closes it, just as the create button does.
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					specifyMenu(null);
				}
			});

			// One Intent is shared by all six icons. Each click overwrites the "type" extra before
			// starting, e.g. camera sends 0, gallery 1, YouTube 2, link 3, Giphy 8, Google 9, all
			// with request code 44044.
			final Intent i = new Intent(getActivity(), CreatePinActivity.class);
			ivCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 0);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
			ivGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 1);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
			ivYouTube.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 2);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
			ivLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 3);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
			ivGiphy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 8);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
			ivGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animator.collapseMenu(menu);
					i.putExtra("type", 9);
					startActivityForResult(i, 44044);
					specifyMenu(null);
				}
			});
		}
	}

	/**
	 * A non-null view marks the menu as open and hands it to the activity as the menu background;
	 * null marks it closed and clears it.
	 */
	private void specifyMenu(View menuBackground) {
		homeActivityOps.setInMenu(menuBackground != null);
		homeActivityOps.setMenuBackground(menuBackground);
	}

	/**
	 * Tabs are added in the same order as the feeds array, so a tab index doubles as a feed index.
	 */
	private void setTabHost() {
		tabHost = (TabHost) view.findViewById(R.id.tabHost);
		tabHost.setup();
		setupTab(R.id.tab1, "tab1", getString(R.string.my_feed));
		setupTab(R.id.tab2, "tab2", getString(R.string.hot));
		setupTab(R.id.tab3, "tab2", getString(R.string.fresh));
		final TabWidget tabWidget = tabHost.getTabWidget();
		// The first tab starts styled as selected (bold, black) and the others as unselected
		// (semibold, grey).
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabsText);
			if (i == 0) {
				tv.setTextColor(ContextCompat.getColor(context, R.color.black));
				tv.setTypeface(BeBarApp.boldTypeface);
			} else {
				tv.setTextColor(ContextCompat.getColor(context, R.color.grey));
				tv.setTypeface(BeBarApp.semiboldTypeface);
			}
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// The outgoing tab's scroll position is saved before its adapter is swapped out.
				currentTab = HomePopularFragment.this.tabHost.getCurrentTab();
				layoutManager = (StaggeredGridLayoutManager) recyclerFeed.getLayoutManager();
				// The array has one slot per span. Index 1 is the second column's first fully
				// visible item, e.g. positions {4, 5} save 5.
				int firstVisible[] = new int[2];
				firstVisible = layoutManager.findFirstCompletelyVisibleItemPositions(firstVisible);
				feeds[previousTab].scrollPosition = firstVisible[1];
				recyclerFeed.setAdapter(feeds[currentTab].adapter);
				// A fresh layout manager is attached on each switch, so no layout state leaks from
				// the previous tab.
				layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
				recyclerFeed.setLayoutManager(layoutManager);
				// Posted so the restore runs after the new adapter and layout manager are
				// attached.
				recyclerFeed.post(new Runnable() {
					@Override
					public void run() {
						layoutManager.scrollToPositionWithOffset(feeds[currentTab].scrollPosition, 0);
					}
				});
				// A tab holding fewer than 10 items requests more; loadPublications still applies
				// its own canLoad and page-count checks.
				if (feeds[currentTab].adapter.getItemCount() < 10) loadPublications();
				// All tabs are reset to the unselected style, and then the current tab is restyled
				// as selected.
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabsText);
					tv.setTypeface(BeBarApp.semiboldTypeface);
					tv.setTextColor(ContextCompat.getColor(context, R.color.grey));
				}
				if (tabHost.getCurrentTabView() != null) {
					TextView tv1 = (TextView) tabHost.getCurrentTabView().findViewById(R.id.tabsText);
					tv1.setTypeface(BeBarApp.boldTypeface);
					tv1.setTextColor(ContextCompat.getColor(context, R.color.black));
				}

				switch (tabId) {
					case "tab2":
					case "tab3":
						view.findViewById(R.id.tvNoPublications).setVisibility(View.GONE);
						break;
					case "tab1":
						// With no followed groups, my feed shows the empty message instead of the
						// list.
						if (!hasFollowedGroups && tabHost.getCurrentTab() == 0) {
							view.findViewById(R.id.tvNoPublications).setVisibility(View.VISIBLE);
							recyclerFeed.setVisibility(View.GONE);
						} else if (hasFollowedGroups) {
							recyclerFeed.setVisibility(View.VISIBLE);
							view.findViewById(R.id.tvNoPublications).setVisibility(View.GONE);
						}
						break;
				}

				// Updated last, so the next switch saves this tab's position.
				previousTab = currentTab;
			}
		});
	}

	/**
	 * viewId is the tab's content view inside the TabHost layout; the indicator is a custom
	 * inflated view rather than plain text.
	 */
	private void setupTab(final int viewId, final String tag, String indicator) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(createTabView(indicator));
		tabSpec.setContent(viewId);
		tabHost.addTab(tabSpec);
	}

	private View createTabView(final String indicator) {
		// Inflated with no parent, since TabHost attaches the indicator itself.
		View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_black, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(indicator);
		return view;
	}

	@Override
	public void onBecameVisible() {
		Utils.log("FVisible", "Feed");
		Analytics.tagScreen("Main feed");
	}

	/**
	 * This rebuilds all three adapters, discarding whatever each feed had shown and its paging,
	 * then requests the current tab's first page. It also adds another scroll listener to the same
	 * RecyclerView on every call.
	 */
	private void showPublications() {
		Animator.clearHash();
		recyclerFeed = (RecyclerView) view.findViewById(R.id.recyclerFeed);
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		recyclerFeed.setLayoutManager(layoutManager);
		for (int i = 0; i < feeds.length; i++) {
			feeds[i].clear();
			// Each adapter gets its tab index; tabs 1 and 2 are marked as global feeds, tab 0 is
			// not.
			feeds[i].adapter = new FeedAdapter(getContext(), true, i);
			feeds[i].adapter.setHasStableIds(true);
			feeds[i].adapter.setGlobalFeed(i != 0);
		}
		recyclerFeed.setAdapter(feeds[currentTab].adapter);

		recyclerFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int lastVisible[] = new int[2];
				lastVisible = layoutManager.findLastVisibleItemPositions(lastVisible);
				// Loads when the second span's last visible position comes within 4 of the item
				// count, e.g. 20 items and position 16 triggers (16 >= 16). canLoad stops repeat
				// requests while one is pending.
				if (feeds[currentTab].adapter != null && lastVisible[1] >= feeds[currentTab].adapter.getItemCount() - 4 && feeds[currentTab].canLoad) {
					loadPublications();
				}
			}
		});
		// Keeps 15 offscreen item views cached, and a null item animator turns off change
		// animations.
		recyclerFeed.setItemViewCacheSize(15);
		recyclerFeed.setItemAnimator(null);

		loadPublications();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After an upload, all feeds are reloaded once and the flag is reset; otherwise the
		// current adapter only rebinds its items.
		if (WebResourceHelper.contentUploaded) {
			for (Feed feed : feeds) {
				feed.clear();
			}
			showPublications();
			WebResourceHelper.contentUploaded = false;
		} else if (feeds[currentTab].adapter != null) {
			feeds[currentTab].adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the visible tab's adapter is told about the pause.
		if (feeds[currentTab].adapter != null) feeds[currentTab].adapter.onPause();
	}

	/**
	 * curPage is advanced before the check. For a new feed, page 0 becomes 1, and page 1 always
	 * passes. Once the first response sets pagesCount to 3, page 4 fails and only the footer is
	 * removed.
	 */
	private void loadPublications() {
		final Feed feed = feeds[currentTab];
		if (isAdded() && feed != null) {
			feed.curPage++;
			feeds[currentTab].adapter.contentPage = feed.curPage;
			if (((feed.curPage == 1 || feed.curPage <= feed.pagesCount) && feed.canLoad)) {
				// Closed while the request is pending, so scrolling and tab switches cannot start
				// a second one for this feed.
				feed.canLoad = false;
				feed.adapter.addFooter();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				AsyncHttpResponseHandler handler = new AsyncResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						Utils.log("Populars", response);
						// The total page count is taken only from the first response, while it is
						// still -1.
						if (feed.pagesCount == -1) feed.pagesCount = JsonParser.getPagesTotal(response);
						if (feed.items == null) feed.items = new ArrayList<>();

						JsonParser.parseMyGroupPublications(response, new JsonParser.OnListParsedListener<Publication>() {
							@Override
							public void onDataParsed(List<Publication> parsedList) {
								ArrayList<Publication> pubs = new ArrayList<>(parsedList);
								// A non-empty page is appended to both the feed's list and its
								// adapter and reopens loading. Fewer than 5 items fetches the next
								// page straight away.
								if (pubs.size() > 0) {
									feed.items.addAll(pubs);
									feed.adapter.removeFooter();
									feed.adapter.addItems(pubs);
									recyclerFeed.requestLayout();
									feed.canLoad = true;
									if (pubs.size() < 5) loadPublications();
								} else {
									// canLoad is still false here, so this call takes the else
									// branch, removes the footer and requests nothing further for
									// this feed until it is cleared.
									System.gc();
									loadPublications();
								}
							}
						});
						feeds[currentTab].adapter.contentPage = feed.curPage;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String response = new String(responseBody);
							Utils.log("Populars error", response);
						}
						// On failure the page counter is rolled back and loading reopened, so the
						// next trigger asks for the same page again.
						feed.curPage--;
						feeds[currentTab].adapter.contentPage = feed.curPage;
						feed.canLoad = true;
					}
				};
				// Tab 0 sends the stored token with an extra true flag, tab 1 sends no token, and
				// tab 2 sends the token without the flag.
				switch (currentTab) {
					case 0:
						httpClient.getPopulars(prefs.getString("token", ""), feed.curPage, true, handler);
						break;
					case 1:
						httpClient.getPopularsHot(feed.curPage, handler);
						break;
					case 2:
						httpClient.getPopulars(prefs.getString("token", ""), feed.curPage, handler);
						break;
				}
			} else {
				feed.adapter.removeFooter();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled.
		if (resultCode == Activity.RESULT_OK) {
			// For request 333, publications saved by Serializer replace the adapter named by the
			// "type" extra. The list then scrolls to the returned "curItem" after layout.
			if (requestCode == 333 && isAdded()) {
				List<Publication> tmp = Serializer.loadPublications(getActivity());
				int page = data.getIntExtra("contentPage", 0);
				// Keeps the larger page value, e.g. curPage 2 and returned 4 gives 4, while
				// returned 1 leaves 2.
				feeds[currentTab].curPage = page < feeds[currentTab].curPage ? feeds[currentTab].curPage : page;
				type = data.getIntExtra("type", 0);
				ArrayList<Item> items = new ArrayList<>();
				items.addAll(tmp);
				System.gc();
				if (feeds[type].adapter != null) {
					feeds[type].adapter.setItems(items);
				}
				if (recyclerFeed != null) {
					recyclerFeed.post(new Runnable() {
						@Override
						public void run() {
							layoutManager.scrollToPositionWithOffset(data.getIntExtra("curItem", 0), 0);
						}
					});
				}
			}
			// For request 55055, a newly joined group triggers a full rebuild. Otherwise the
			// returned group is updated in feed 0, and fewer than 3 remaining items also rebuilds.
			if (requestCode == 55055 && data != null && feeds[0] != null) {
				boolean isJustJoined = false;
				if (data.hasExtra("justJoined")) {
					isJustJoined = data.getBooleanExtra("justJoined", false);
				}
				if (isJustJoined) {
					showPublications();
				} else {
					Group bar = data.getParcelableExtra("bar");
					if (bar != null && recyclerFeed != null) {
						// While my feed is shown, the adapter attached to the list is adopted as
						// feed 0's adapter before the group update is applied.
						if (currentTab == 0) feeds[0].adapter = (FeedAdapter) recyclerFeed.getAdapter();
						if (feeds[0].adapter != null) {
							feeds[0].adapter.updateItemBar(bar);
							if (feeds[0].adapter.getItemCount() < 3) {
								showPublications();
							}
						}
					}
				}
			}
			// The loop bound length - 1 applies the group updates to feeds 0 and 1 only. After
			// each update, an empty feed 0 triggers a rebuild.
			if (requestCode == 333 && data != null && feeds != null && data.hasExtra("bars_to_update")) {
				List<Group> updated = data.getParcelableArrayListExtra("bars_to_update");
				for (int i = 0; i < feeds.length - 1; i++) {
					feeds[i].adapter.updateItemsBar(updated, new AsyncFinishedListener() {
						@Override
						public void taskFinished() {
							if (feeds[0].adapter.getItemCount() < 1) {
								showPublications();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onMessagesLoaded(int messages) {
	}

	@Override
	public void onNotificationsLoaded(int notifications) {
		TextView tvNotes = (TextView) view.findViewById(R.id.tvNotes);
		// A positive count shows the badge and makes it open notifications. Zero or less hides it
		// with INVISIBLE, which keeps its layout space.
		if (notifications > 0) {
			tvNotes.setText(String.valueOf(notifications));
			tvNotes.setVisibility(View.VISIBLE);
			tvNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), NotificationsActivity.class));
				}
			});
		} else {
			tvNotes.setVisibility(View.INVISIBLE);
		}
	}

	public void hasGroups(int groupsCount) {
		if (isAdded() && view != null) {
			// With no groups, the fragment moves off tab 0 before hiding that tab and hides the
			// create button.
			if (groupsCount <= 0) {
				hasFollowedGroups = false;
				if (tabHost.getCurrentTab() == 0) {
					tabHost.setCurrentTab(1);
				}
				tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
				view.findViewById(R.id.ibContent).setEnabled(false);
				view.findViewById(R.id.ibContent).setVisibility(View.INVISIBLE);
			} else {
				hasFollowedGroups = true;
				// When tab 0 reappears, its feed is cleared so paging restarts from page 1 on its
				// next load.
				if (tabHost.getTabWidget().getChildAt(0).getVisibility() == View.GONE) {
					tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
					feeds[0].clear();
				}
				view.findViewById(R.id.ibContent).setEnabled(true);
				view.findViewById(R.id.ibContent).setVisibility(View.VISIBLE);
				view.findViewById(R.id.tvNoPublications).setVisibility(View.GONE);
				recyclerFeed.setVisibility(View.VISIBLE);
			}
		}
		// Runs even when the fragment is not added; initMenu itself does nothing in that case.
		initMenu();
	}

	@Override
	public void internetConnected() {
		super.internetConnected();
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * Holds one tab's state: paging counters, the loading gate, the saved scroll position, the
	 * loaded items and the adapter.
	 */
	private class Feed {

		boolean canLoad = true;
		/**
		 * pagesCount -1 means the total is not known yet; curPage is the last page requested, 0
		 * before any.
		 */
		int pagesCount = -1, curPage, currentItem, scrollPosition;
		String endpoint;
		List<Item> items;
		FeedAdapter adapter;

		Feed(int curPage, boolean canLoad, int pagesCount, int currentItem, String endpoint) {
			this.curPage = curPage;
			this.canLoad = canLoad;
			this.pagesCount = pagesCount;
			this.currentItem = currentItem;
			this.endpoint = endpoint;
			items = new ArrayList<>();
		}

		/**
		 * Restores the initial paging state and empties the list and adapter, keeping the same
		 * adapter object.
		 */
		public void clear() {
			curPage = 0;
			canLoad = true;
			pagesCount = -1;
			currentItem = 0;
			endpoint = null;
			if (items != null) items.clear();
			if (adapter != null) adapter.clear();
		}
	}

}
