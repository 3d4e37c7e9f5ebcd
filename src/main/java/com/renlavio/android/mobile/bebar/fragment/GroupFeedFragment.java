/*
 * Fragment that shows one group's feed of publications as a paged list under a header with the
 * group's name and member count, and that can open a menu for creating new publications.
 * onCreateView reads the group id from the arguments, fills the header and calls showPublications,
 * which builds the adapter and asks for page 1. loadPublications then fetches pages one at a time,
 * appending each to both the items list and the adapter. A scroll listener asks for more pages
 * near the end of the list. The fields curPage, pubsPagesTotal, canLoad and items carry that
 * paging state between these calls. The host activity must implement IGroupActivityOps, which
 * supplies the group, admin state and menu and pager control.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IGroupActivityOps;
import com.renlavio.android.mobile.bebar.adapter.PublicationsAdapter;
import com.renlavio.android.mobile.bebar.content.WebResourceHelper;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MenuHelper;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class GroupFeedFragment extends BaseFragment implements AdminDataLoaded,
		BaseFragment.FragmentVisibilityListener, MenuHelper.MenuStateListener {

	/**
	 * Stays -1 until onCreateView finds "barId" in the arguments; this id is sent with every page
	 * request.
	 */
	private long barId = -1;
	private TextView barNameTv, membersCountTv;
	private View root;
	private IGroupActivityOps groupActivityOps;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private PublicationsAdapter pubsAdapter;
	/**
	 * Last page number requested; loadPublications increments it before each request, so page
	 * numbers start at 1.
	 */
	private int curPage = 0;
	/**
	 * Gate for scroll-triggered loads: the scroll listener clears it before loading, and only a
	 * non-empty parsed page sets it back to true.
	 */
	private boolean canLoad = true;
	/**
	 * Mirror of the publications added to the adapter, used only to find when scrolling nears the
	 * end; it stays null until the first response arrives.
	 */
	private List<Item> items;
	/**
	 * -1 means unknown; it is filled once, from the first successful response, and never
	 * refreshed.
	 */
	private int pubsPagesTotal = -1;
	private MenuHelper menuHelper;
	private boolean isAdmin;

	/**
	 * Stores the id under "barId" so that onCreateView can read it back after the fragment is
	 * recreated.
	 */
	public static GroupFeedFragment newInstance(long barId) {
		Bundle b = new Bundle();
		b.putLong("barId", barId);
		GroupFeedFragment fragment = new GroupFeedFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_group_feed, null);
		Bundle b = getArguments();
		if (b != null && b.containsKey("barId")) {
			barId = b.getLong("barId", -1);
		}
		// The cast throws ClassCastException unless the host activity implements
		// IGroupActivityOps.
		groupActivityOps = (IGroupActivityOps) getActivity();
		root.findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				groupActivityOps.swipeLeft();
			}
		});
		barNameTv = (TextView) root.findViewById(R.id.tvBarName);
		barNameTv.setTypeface(BeBarApp.boldTypeface);
		membersCountTv = (TextView) root.findViewById(R.id.tvMembersCount);
		membersCountTv.setTypeface(BeBarApp.regularTypeface);
		// Header text is filled now, while the fragment is added; adminDataLoaded later decides
		// whether the create button appears.
		invalidate();
		showPublications();
		root.findViewById(R.id.layoutGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				groupActivityOps.showGroupMembers();
			}
		});
		return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The activity's visibility manager is told only while the fragment is attached.
		if (isAdded()) {
			groupActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	public void initCreateMenu() {
		final LinearLayout menu = (LinearLayout) root.findViewById(R.id.createMenu);
		ImageView ivCamera = (ImageView) root.findViewById(R.id.ivTakePhoto);
		ImageView ivGallery = (ImageView) root.findViewById(R.id.ivGallery);
		ImageView ivYouTube = (ImageView) root.findViewById(R.id.ivYouTube);
		ImageView ivLink = (ImageView) root.findViewById(R.id.ivLink);
		View ivGoogle = root.findViewById(R.id.ivGoogle);
		View ivGiphy = root.findViewById(R.id.ivGiphy);
		// The create button is shown only for a followed group; otherwise it stays INVISIBLE and
		// keeps its space in the layout.
		if (groupActivityOps.getBar() != null && groupActivityOps.getBar().isFollowed()) {
			root.findViewById(R.id.ibContent).setVisibility(View.VISIBLE);
			root.findViewById(R.id.ibContent).setTag("inFeed");
			root.findViewById(R.id.ibContent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu's visibility is the toggle state: GONE means closed, so a tap
					// expands it and reports it as the open menu background.
					if (menu.getVisibility() == View.GONE) {
						Animator.expandMenu(menu);
						specifyMenu(menu);
					} else {
						Animator.collapseMenu(menu);
						specifyMenu(null);
					}
				}
			});
		} else {
			root.findViewById(R.id.ibContent).setVisibility(View.INVISIBLE);
		}
		// Tapping the expanded menu outside its items closes it and tells the host that no menu is
		// open.
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				specifyMenu(null);
			}
		});
		// One intent is shared by every button; each click overwrites the "bar" and "type" extras
		// before launching, so only the tapped button's values are sent.
		final Intent intent = new Intent(getActivity(), CreatePinActivity.class);
		ivCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 0);
				// All create buttons use this request code; onActivityResult handles any code
				// other than 333 by refreshing the header when data comes back.
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
		ivGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 1);
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
		ivYouTube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 2);
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
		ivLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 3);
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
		ivGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 9);
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
		ivGiphy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animator.collapseMenu(menu);
				intent.putExtra("bar", (Parcelable) groupActivityOps.getBar());
				intent.putExtra("type", 8);
				startActivityForResult(intent, 44044);
				specifyMenu(null);
			}
		});
	}

	/**
	 * A null background means no menu is open; otherwise the view is handed to the host as the
	 * background of the open menu.
	 */
	private void specifyMenu(View menuBackground) {
		groupActivityOps.setInMenu(menuBackground != null);
		groupActivityOps.setMenuBackground(menuBackground);
	}

	@Override
	public void onBecameVisible() {
		Utils.log("FVisible", "Group feed");
		Analytics.tagScreen("Group's feed");
	}

	private void showPublications() {
		// A null items list is only logged; it is not reset, so items loaded earlier stay in the
		// list.
		if (items == null) {
			Utils.log("Items", "null");
		}
		if (root != null) {
			// Resets the page counters so the next call to loadPublications asks for page 1 and
			// reads the page total again.
			curPage = 0;
			pubsPagesTotal = -1;
			recyclerView = (RecyclerView) root.findViewById(R.id.recycler_feed);
			layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
			pubsAdapter = new PublicationsAdapter(getActivity(), false, -1);
			menuHelper = new MenuHelper(getActivity(), root.findViewById(R.id.pinMenuLayout));
			menuHelper.addMenuStateListener(this);
			// The admin flag is copied into the menu helper only when attached; later changes
			// arrive through setAdmin.
			if (isAdded()) {
				menuHelper.setAdmin(groupActivityOps.isAdmin());
			}
			pubsAdapter.setMenuHelper(menuHelper);
			recyclerView.setAdapter(pubsAdapter);
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Visibility checks run only for vertical moves larger than 2 pixels.
					if (Math.abs(dy) > 2) {
						pubsAdapter.checkVisibility(recyclerView);
					}
					// PAGINATION START
					int lastVisible = layoutManager.findLastVisibleItemPosition();
					// Loads the next page once the last visible row is within two of the end: with
					// 20 items, position 18 triggers it. Before the first response, items is null
					// and scrolling loads nothing.
					if (items != null && lastVisible >= items.size() - 2 && canLoad) {
						canLoad = false;
						loadPublications();
					}
					// PAGINATION END
				}
			});
			recyclerView.setItemViewCacheSize(15);
			recyclerView.setItemAnimator(null);
			loadPublications();
		}
	}

	private void loadPublications() {
		if (isAdded()) {
			root.findViewById(R.id.tvNoPublications).setVisibility(View.GONE);
			// The adapter's contentPage is set before the request, so it already names the page
			// being fetched.
			curPage++;
			pubsAdapter.contentPage = curPage;
			// Page 1 is always fetched. A later page is fetched only while it is at most the
			// total: with 3 pages, pages 2 and 3 are fetched, and at page 4 the footer is removed
			// and no request is sent. canLoad stays false after that, so further scrolling loads
			// nothing.
			if (curPage != 1 && curPage > pubsPagesTotal) {
				pubsAdapter.removeFooter();
				if (pubsAdapter.getItemCount() <= 0) {
					root.findViewById(R.id.tvNoPublications).setVisibility(View.VISIBLE);
				}
			} else {
				// The footer is shown while a request is pending and removed once the page is
				// parsed.
				pubsAdapter.addFooter();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The token is read from default shared preferences; if it is missing, an empty
				// string is sent.
				httpClient.getPinsFromGroup(prefs.getString("token", ""), barId, curPage,
						new AsyncResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								String response = new String(responseBody);
								Utils.log("Populars", response);
								// Only the first successful response sets the page total; later
								// pages leave it as it is.
								if (pubsPagesTotal == -1) {
									pubsPagesTotal = JsonParser.getPagesTotal(response);
								}
								if (items == null) {
									items = new ArrayList<>();
								}
								JsonParser.parseGroupPublications(response,
										new JsonParser.OnListParsedListener<Publication>() {
									@Override
									public void onDataParsed(List<Publication> parsedList) {
										ArrayList<Publication> pubs = new ArrayList<>(parsedList);
										// A non-empty page is added to items and the adapter and
										// re-enables scroll loading; a page with fewer than 5
										// entries at once triggers the next page so the screen can
										// fill.
										if (pubs.size() > 0) {
											pubsAdapter.removeFooter();
											items.addAll(pubs);
											pubsAdapter.removeFooter();
											pubsAdapter.addItems(pubs);
											// The insert is reported only at the last position,
											// even when several items were added.
											pubsAdapter.notifyItemInserted(pubsAdapter.getItemCount() - 1);
											pubsAdapter.contentPage = curPage;
											canLoad = true;
											if (pubs.size() < 5) {
												loadPublications();
											}
										} else {
											// An empty page moves straight on to the next page;
											// the page check in loadPublications ends this chain
											// once curPage passes the total.
											System.gc();
											loadPublications();
										}
									}
								});
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
									Throwable error) {
								// A failure only logs the body; canLoad stays false, so scrolling
								// does not retry the same page.
								if (responseBody != null) {
									String response = new String(responseBody);
									Utils.log("Populars error", response);
								}
							}
						});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume asks the adapter to redraw all rows.
		if (pubsAdapter != null) {
			pubsAdapter.notifyDataSetChanged();
		}
		if (!WebResourceHelper.contentUploaded && pubsAdapter != null) {
			pubsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pubsAdapter.onPause();
		if (menuHelper != null) {
			menuHelper.onPause();
		}
	}

	@Override
	public void invalidate() {
		// Needs the fragment to be attached, because getResources is used for the member count.
		if (isAdded()) {
			Group bar = groupActivityOps.getBar();
			if (bar != null) {
				barNameTv.setText(bar.getName());
				// The plural form is chosen from the follower count, and the count is also the
				// format argument: with 1 follower, the singular form is used with "1".
				membersCountTv.setText(getResources().getQuantityString(R.plurals.members, bar.getFollowers(),
						bar.getFollowers()));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Returning with request 333 restores the list saved by Serializer and continues
			// paging after the page reported in "contentPage". If that extra is missing, it counts
			// as 0, so the next load asks for page 1.
			if (requestCode == 333) {
				curPage = data.getIntExtra("contentPage", 0);
				if (items == null) {
					items = new ArrayList<>();
				}
				items.clear();
				items.addAll(Serializer.loadPublications(getActivity()));
				System.gc();
				if (pubsAdapter != null) {
					pubsAdapter.setItems(items);
				}
				Utils.log("Cur item", "" + data.getIntExtra("curItem", 0));

				if (recyclerView != null) {
					// The scroll is posted so that it runs after the list has handled the replaced
					// items.
					recyclerView.post(new Runnable() {
						@Override
						public void run() {
							layoutManager.scrollToPositionWithOffset(data.getIntExtra("curItem", 0), 0);
						}
					});
				}
			} else {
				// Any other OK result refreshes the header only when it brings back data.
				if (data != null) {
					invalidate();
				}
			}
		}
	}

	@Override
	public void adminDataLoaded() {
		if (isAdded()) {
			Group bar = groupActivityOps.getBar();
			if (!groupActivityOps.isOwner() && (!bar.isFollowed() || !bar.isAllowedToPublish())) {
				root.findViewById(R.id.ibContent).setVisibility(View.GONE);
			} else {
				initCreateMenu();
			}
		}
	}

	public void deletePublication(long pinId) {
		if (pubsAdapter != null && pubsAdapter.getItemCount() > 0) {
			pubsAdapter.removePublication(pinId, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The adapter reports the remaining count under "itemsCount"; at zero, the
					// empty-feed label is shown.
					if (msg != null && msg.getData() != null) {
						if (msg.getData().getInt("itemsCount") <= 0) {
							root.findViewById(R.id.tvNoPublications).setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			});
		}
	}

	public void userJoined() {
		// Forwarded only when the adapter already holds rows.
		if (pubsAdapter != null && pubsAdapter.getItemCount() > 0) {
			pubsAdapter.userJoined();
		}
	}

	public void addPin(long pinId) {
		httpClient.getPin(pinId, new AsyncResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The fetched pin is added only when its message resource has a non-empty image
				// and the adapter exists; any other pin is dropped.
				Publication pin = JsonParser.parsePublication(new String(responseBody));
				if (pin != null && pin.getMessage() != null && pin.getMessage().getResource() != null
						&& pin.getMessage().getResource().getImage() != null
						&& !pin.getMessage().getResource().getImage().isEmpty() && pubsAdapter != null) {
					pubsAdapter.addFreshItem(pin);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody != null) {
					new String(responseBody);
				}
			}
		});
	}

	@Override
	public void onMenuStateChanged(boolean isOpened) {
		if (isAdded()) {
			specifyMenu(isOpened ? root.findViewById(R.id.menuBackground) : null);
			groupActivityOps.setPagerEnabled(!isOpened);
		}
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	/**
	 * Saved here and passed to the menu helper if it exists; a helper created later takes its
	 * value from the activity instead.
	 */
	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
		if (menuHelper != null) {
			menuHelper.setAdmin(isAdmin);
		}
	}

	/**
	 * Disables and hides the create button while attached; endModeMG enables and shows it again.
	 */
	public void setBlockMGmode(int seconds) {
		if (isAdded() && root != null) {
			root.findViewById(R.id.ibContent).setEnabled(false);
			root.findViewById(R.id.ibContent).setVisibility(View.INVISIBLE);
		}
	}

	public void endModeMG() {
		if (isAdded() && root != null) {
			root.findViewById(R.id.ibContent).setEnabled(true);
			root.findViewById(R.id.ibContent).setVisibility(View.VISIBLE);
		}
	}

}
