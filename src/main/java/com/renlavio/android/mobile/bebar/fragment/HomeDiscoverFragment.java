/*
 * Runs a discover screen with three modes: a list of discover sections (suggested, trending,
 * latest and one per category), a paged list of groups loaded by category, special id or name
 * search, and a suggested-groups picker for users with no groups. The host activity, cast to
 * IHomeActivityOps in onCreateView, supplies navigation, back-press, notification and visibility
 * hooks. hasGroups, called from outside, decides after a delay whether the picker or the discover
 * sections appear. Paging state in groupsPage, pagesTotal and canLoad is shared by loadGroups and
 * loadSuggestedGroups. Categories are kept across state saves so the sections can be rebuilt
 * without a request.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IHomeActivityOps;
import com.renlavio.android.mobile.bebar.activity.interfaces.INotificationsLoadListener;
import com.renlavio.android.mobile.bebar.adapter.CategoriesAdapter;
import com.renlavio.android.mobile.bebar.adapter.GroupsAdapter;
import com.renlavio.android.mobile.bebar.adapter.SuggestedGroupsAdapter;
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.ItemsSelectedListener;
import com.renlavio.android.mobile.bebar.model.discover.DiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.GroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.LatestGroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.PublicationsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.SuggestedGroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.CustomSwipeRefreshLayout;
import com.renlavio.android.mobile.bebar.utils.ui.ItemOffsetDecoration;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeDiscoverFragment extends BaseFragment implements OnBackPressedListener,
        ItemsSelectedListener, INotificationsLoadListener, BaseFragment.FragmentVisibilityListener {

    /**
     * Panel slid in and out by setFiltersLayout and hideFilters; it stays null until
     * setFiltersLayout binds it, which is why hideFilters checks for null.
     */
    private View filters;
    private ImageView clearBtn;

    /**
     * One recycler is shared by the suggested-groups picker and the category or search list;
     * showSuggestedGroups and showGroups each look it up again and give it a new layout manager.
     */
    private RecyclerView recyclerGroups;
    /**
     * Groups loaded so far for the current list. Its size sets the scroll threshold in showGroups,
     * and a null or empty list makes showGroups bind a new adapter and request page 1.
     */
    private List<Group> groups;
    /**
     * Categories from the server or from saved state; setDiscoverScreen builds one section per
     * entry.
     */
    private List<Category> categories;
    private GroupsAdapter adapter;
    private SuggestedGroupsAdapter suggestedAdapter;
    private CategoriesAdapter catAdapter;
    private DiscoverAdapter discoverAdapter;
    private RecyclerView.ItemDecoration decoration;

    private EditText etSearch;
    private TextView selectAll;

    private View view;

    private ProgressBar pb;

    private IHomeActivityOps homeActivityOps;

    /**
     * Either a real category id or one of the special section ids. loadGroups receives it as the
     * single element of its selection on every page of the list.
     */
    private long currentCategory;
    private RecyclerView recyclerDiscover;
    private List<DiscoverItem> discoverItems;

    /**
     * Last page requested, counted from 1 after the increment in a load method; 0 means the next
     * load asks for page 1.
     */
    private int groupsPage = 0;
    /**
     * Page count read from the first response of a list, or -1 while unknown; the load methods
     * request no page above it.
     */
    private int pagesTotal = -1;
    /**
     * Written by hasGroups; showLabels uses it to end on either the discover sections or the
     * suggested-groups picker.
     */
    private boolean hasGroups;
    /**
     * Non-null only while a delayed check from hasGroups is pending, so calls in that window only
     * update hasGroups and post no second check.
     */
    Handler groupsHandler;

    /**
     * Builds the fragment with an empty argument bundle; this class reads nothing from its
     * arguments.
     */
    public static HomeDiscoverFragment newInstance() {
        Bundle args = new Bundle();
        HomeDiscoverFragment fragment = new HomeDiscoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void invalidate() {
    }

    /**
     * Inflates the layout and wires the views, then registers this fragment with the host for back
     * presses, notification counts and visibility changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_discover_new, container, false);

        pb = (ProgressBar) view.findViewById(R.id.progressGroups);
        // Tints the indeterminate spinner with the primary color, so it matches the rest of the
        // screen.
        pb.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        setSuggestedLayout();
        setSearchLayout();

        // The back button reads homeActivityOps only when clicked, which is after the assignment
        // below has run.
        view.findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityOps.swipeRight();
            }
        });

        // The host activity must implement IHomeActivityOps, or this cast throws
        // ClassCastException.
        homeActivityOps = (IHomeActivityOps) getActivity();
        homeActivityOps.addOnBackPressedListener(this);
        homeActivityOps.addNotificationsListener(this);

        setOverScrollListener();

        homeActivityOps.getVisibilityManager().addFragmentVisibleListener(this);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint reaches the host's visibility manager only while the fragment is added, since
        // that manager is reached through the activity.
        if (isAdded()) homeActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
    }

    /**
     * Y of the first touch in the current gesture on the swipe-refresh layout, or -1 when no
     * gesture is being tracked. The refresh callback reads it and then resets it; a gesture that
     * ends without a refresh resets it too.
     */
    float startY = -1;

    /**
     * Turns a pull-down on the swipe-refresh layout into a shortcut to the account screen; no data
     * is reloaded. The touch listener records where the gesture began in startY, and the refresh
     * listener consumes that value.
     */
    private void setOverScrollListener() {
        final LinearLayout header = (LinearLayout) view.findViewById(R.id.header);

        final CustomSwipeRefreshLayout overswipe = (CustomSwipeRefreshLayout) view.findViewById(R.id.overscroll);
        overswipe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.log("TOUCH " + event.getAction(), startY + "   " + header.getBottom());
                // Only the first event of a gesture records its Y; later events find startY
                // already set.
                if (startY == -1) startY = event.getY();
                // The reset is posted so that a refresh fired by the same ACTION_UP reads startY
                // first; while a refresh is running, the refresh listener does the reset instead.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!overswipe.isRefreshing()) startY = -1;
                        }
                    });
                // Returning false leaves the event to the layout, so its own pull handling still
                // runs.
                return false;
            }
        });

        overswipe.setProgressViewOffset(false, -200, -180);
        // A pull of a quarter of the screen height triggers a refresh, for example 480 px on a
        // 1920 px tall screen.
        overswipe.setDistanceToTriggerSync(Utils.screenHeight(getActivity()) / 4);
        overswipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, because the pull only serves as a gesture.
                overswipe.setRefreshing(false);
                // Example: with the header bottom at 150 px, a gesture starting at y=100 opens the
                // account screen, while one starting at y=400 only resets startY.
                if (startY <= header.getBottom() && startY != -1) {
                    // Pull started on the header: open the account screen
                    homeActivityOps.openAccount();
                }
                startY = -1;
            }
        });

        view.findViewById(R.id.notes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                homeActivityOps.openAccount();
            }
        });
    }

    /**
     * When the saved bundle marks the panel as hidden, restores the filter panel, the group list
     * and the search text. Separately, rebuilds the discover sections from saved categories if
     * none are held in memory.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("isHidden")) {
            if (savedInstanceState.getBoolean("isHidden")) {
                // The panel is measured first so its height is known; 100 ms later it is moved
                // down by that height while it stays invisible.
                Animator.measureView(filters, getActivity());
                filters.setVisibility(View.INVISIBLE);
                filters.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filters.setY(filters.getMeasuredHeight());
                        Utils.log("Move Y", "" + filters.getMeasuredHeight());
                    }
                }, 100);
                showGroups(savedInstanceState);
                String filter = savedInstanceState.getString("filter", "");
                etSearch.setText(filter);
                // The cursor is placed after the restored text, so typing continues at its end.
                if (filter.length() > 0) {
                    etSearch.setSelection(filter.length());
                }
            }
        }
        // The null check keeps a category list already loaded in memory from being replaced by the
        // saved copy.
        if (savedInstanceState != null && savedInstanceState.containsKey("categories") && categories == null) {
            categories = savedInstanceState.getParcelableArrayList("categories");
            if (categories != null) setDiscoverScreen();
        }
    }

    public void hideFilters() {
        if (filters != null) {
            filters.setVisibility(View.INVISIBLE);
            Animator.slide(filters, getActivity(), 1);
        }
    }

    /**
     * Resets paging. Unless the suggested-groups picker is showing, it leaves the search panel or
     * group list for the discover sections and restores the search icon. It then hides the
     * keyboard for whatever view has focus.
     */
    @Override
    public void onBackPressed() {
        groupsPage = 0;
        Utils.log("Filters back", "" + System.identityHashCode(this));
        if (!inSuggestedGroups()) {
            if (view.findViewById(R.id.discoverLayout).getVisibility() != View.VISIBLE) {
                if (view.findViewById(R.id.searchLayout).getVisibility() == View.VISIBLE) {
                    view.findViewById(R.id.searchLayout).setVisibility(View.GONE);
                }
                ((ImageView) view.findViewById(R.id.ibSearch)).setImageResource(
                        R.drawable.ic_search
                );
                view.findViewById(R.id.discoverLayout).setVisibility(View.VISIBLE);
            }
        }

        // This local variable shadows the view field and holds the activity's focused view, which
        // may be null.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        System.gc();
    }

    @Override
    public void onBecameVisible() {
        Utils.log("FVisible", "Discover");
        Analytics.tagScreen("Discover groups");
    }

    /**
     * The casts need categories and groups to be ArrayList instances or null; the "categories" and
     * "filter" keys are read back in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("categories", (ArrayList<? extends Parcelable>) categories);
        outState.putParcelableArrayList("groups", (ArrayList<? extends Parcelable>) groups);
        outState.putString("filter", etSearch.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Makes sure categories are present, taken from the bundle when one is given or fetched from
     * the server when the list is null or empty. It then shows the discover sections if the user
     * has groups, or the picker if not. With a null bundle and categories already held, no request
     * is made.
     */
    private void showLabels(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (categories != null && categories.size() < 1) {
            }
        } else {
            categories = savedInstanceState.getParcelableArrayList("categories");
        }
        if (categories == null || categories.size() < 1) {
            httpClient.getCategories(new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The response can arrive after the fragment is detached; in that case nothing
                    // is touched.
                    if (getActivity() == null) return;
                    String response = new String(responseBody);
                    Utils.log("Resp", response);
                    categories = JsonParser.parseCategories(response, getActivity());
                    if (hasGroups) setDiscoverScreen();
                    else {
                        showSuggestedGroups(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        Utils.log("Resp error", response);
                    }
                }
            });
        } else {
            if (hasGroups) setDiscoverScreen();
            else {
                showSuggestedGroups(null);
            }
        }
    }

    /**
     * Returns without effect when detached or while a load is in flight, so a call made during
     * loading is dropped. Otherwise hides the discover sections, binds a new
     * SuggestedGroupsAdapter to the shared recycler and requests page 1.
     */
    private void showSuggestedGroups(Bundle savedInstanceState) {
        if (!isAdded() || !canLoad) return;
        view.findViewById(R.id.discoverLayout).setVisibility(View.GONE);
        recyclerGroups = (RecyclerView) view.findViewById(R.id.recycler_groups);
        final LinearLayoutManager linearManager = new LinearLayoutManager(getActivity());
        recyclerGroups.setLayoutManager(linearManager);

        if (groups == null)
            groups = new ArrayList<>();
        suggestedAdapter = new SuggestedGroupsAdapter(getActivity(), categories);
        recyclerGroups.setAdapter(suggestedAdapter);
        groupsPage = 0;
        loadSuggestedGroups();

    }

    /**
     * Increments the page before checking it: page 1 always passes, and later pages pass only up
     * to pagesTotal. Nothing here sets pagesTotal, so with it at -1 a second call moves groupsPage
     * from 1 to 2 and returns without a request.
     */
    private void loadSuggestedGroups() {
        groupsPage++;
        if (!(groupsPage == 1 || groupsPage <= pagesTotal)) return;
        pb.setVisibility(View.VISIBLE);
        // Clearing canLoad holds off showSuggestedGroups and scroll-triggered loads until this
        // request succeeds or fails.
        canLoad = false;
        httpClient.getSuggestedGroups(groupsPage, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.log("suggestedGroups", new String(responseBody));
                List<Group> tmp = JsonParser.parseSuggestedGroups(new String(responseBody));
                if (groups == null) groups = new ArrayList<>();
                // Parsed groups go into both the groups list and the adapter; an empty page shows
                // a nothing-found toast while the fragment is added.
                groups.addAll(tmp);
                suggestedAdapter.addItems(tmp);
                if (tmp == null || tmp.size() < 1) {
                    if (isAdded()) Utils.toast(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT);
                }
                pb.setVisibility(View.GONE);
                canLoad = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.log("suggestedGroups", error.getMessage());
                canLoad = true;
                pb.setVisibility(View.GONE);
                // The decrement undoes the increment, so the next load asks for the same page
                // again.
                groupsPage--;
            }
        });
    }

    /**
     * Rebuilds the section list from scratch: three fixed sections at positions 0 to 2, then one
     * per category. Example: with two categories the items get ids 0 to 4. Needs categories to be
     * non-null. This fragment is passed to the adapter as its callback target.
     */
    private void setDiscoverScreen() {
        view.findViewById(R.id.suggestedGroupsTV).setVisibility(View.GONE);
        view.findViewById(R.id.discoverLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ibSearch).setVisibility(View.VISIBLE);
        discoverItems = new ArrayList<>();

        // Category ids -3 and -2 stand for the suggested and the latest groups
        discoverItems.add(new SuggestedGroupsDiscoverItem(0, getString(R.string.suggested_groups), -3));
        discoverItems.add(new PublicationsDiscoverItem(1, getString(R.string.in_trend)));
        discoverItems.add(new LatestGroupsDiscoverItem(2, getString(R.string.new_groups), -2));

        // Section ids continue after the three fixed sections.
        int id = 3;
        for (Category cat : categories) {
            discoverItems.add(new GroupsDiscoverItem(id, getString(R.string.groups_from_category, cat.getName()), cat.getId()));
            id++;
        }

        recyclerDiscover = (RecyclerView) view.findViewById(R.id.recyclerDiscover);
        discoverAdapter = new DiscoverAdapter(getActivity(), this);
        discoverAdapter.setItems(discoverItems);
        recyclerDiscover.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerDiscover.setAdapter(discoverAdapter);
    }

    /**
     * Clearing the search text makes loadGroups take the category branch instead of the name
     * search. Nulling groups makes showGroups bind a new adapter and request page 1 for
     * categoryId.
     */
    public void showGroupsFromCategory(long categoryId) {
        currentCategory = categoryId;
        view.findViewById(R.id.discoverLayout).setVisibility(View.GONE);
        etSearch.setText("");
        groups = null;
        showGroups(null);
    }

    /**
     * Guard shared by all list loaders: false while a groups request is out, and set back to true
     * when a parsed result or a failure arrives.
     */
    private boolean canLoad = true;

    /**
     * Resets paging and adds a scroll listener that requests the next page when three conditions
     * hold: the last visible position is within 6 of the end of groups, the user scrolls down, and
     * canLoad is true. Example: with 20 groups loaded, last visible position 14 meets 14 >= 14 and
     * triggers a load.
     */
    private void showGroups(Bundle savedInstanceState) {
        if (!isAdded()) return;
        groupsPage = 0;
        pagesTotal = -1;
        recyclerGroups = (RecyclerView) view.findViewById(R.id.recycler_groups);
        final LinearLayoutManager linearManager = new LinearLayoutManager(getActivity());
        recyclerGroups.setLayoutManager(linearManager);

        recyclerGroups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = linearManager.findLastVisibleItemPosition();
                Utils.log("LastVisible", lastVisible + "  " + (groups.size() - 6));
                if (lastVisible >= groups.size() - 6 && canLoad && dy > 0) {
                    canLoad = false;
                    Utils.log("Discover", "scroll load");
                    loadGroups(new ArrayList<Long>(Arrays.asList(currentCategory)));
                }
            }
        });

        // The existing adapter is emptied before deciding whether to reload.
        if (adapter != null) adapter.clearItems();

        // Only when no groups are held is a new adapter bound and page 1 requested; with groups
        // present, no request is made here.
        if (groups == null || groups.size() < 1) {
            groups = new ArrayList<>();
            adapter = new GroupsAdapter(getActivity(), categories);
            recyclerGroups.setAdapter(adapter);
            loadGroups(new ArrayList<Long>(Arrays.asList(currentCategory)));
        }
    }

    /**
     * With empty search text and a non-null selection, loads by the first selected id: -3 goes to
     * the suggested endpoint, -2 to the latest endpoint, and any other id sends the whole list to
     * the category endpoint. Otherwise runs a name search with the current text and hides the
     * discover sections. The page gate is the same as in loadSuggestedGroups.
     */
    private void loadGroups(ArrayList<Long> selected) {
        groupsPage++;
        if (!(groupsPage == 1 || groupsPage <= pagesTotal)) return;
        pb.setVisibility(View.VISIBLE);
        if (etSearch.getText().toString().isEmpty() && selected != null) {
            canLoad = false;
            Utils.log("Discover", "groups page" + groupsPage);
            AsyncHttpResponseHandler handler = new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        Utils.log("Discover", response);
                        // pagesTotal is read once per list, and showGroups resets it to -1 so a
                        // new list reads it again. Example: with pagesTotal 3, pages 1 to 3 are
                        // requested, and the fourth call moves groupsPage to 4 and returns.
                        if (pagesTotal == -1) pagesTotal = JsonParser.getPagesTotal(response);
                        // Appends each page to both the groups list and the adapter, toasts when
                        // the page is empty, and re-opens loading.
                        JsonParser.OnListParsedListener<Group> listener = new JsonParser.OnListParsedListener<Group>() {
                            @Override
                            public void onDataParsed(List<Group> parsedList) {
                                ArrayList<Group> tmp = new ArrayList<Group>(parsedList);
                                if (groups == null) groups = new ArrayList<Group>();
                                groups.addAll(tmp);
                                adapter.addItems(tmp);
                                if (tmp.size() < 1) {
                                    if (isAdded()) Utils.toast(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT);
                                }
                                pb.setVisibility(View.GONE);
                                canLoad = true;
                            }
                        };
                        // A response containing "suggested-groups" goes through the
                        // suggested-groups parser and is handed straight to the same listener, so
                        // both formats end up in one place.
                        if (!response.contains("suggested-groups")) {
                            JsonParser.parseGroups(response, listener);
                        } else {
                            listener.onDataParsed(JsonParser.parseSuggestedGroups(response));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Undoing the increment makes the next scroll retry the same page.
                    groupsPage--;
                    canLoad = true;
                    pb.setVisibility(View.GONE);
                    if (responseBody != null) {
                        String resp = new String(responseBody);
                        Utils.log("Groups fail", resp);
                    }
                }
            };

            if (selected.get(0) == -3) httpClient.getSuggestedGroups(groupsPage, handler);
            else if (selected.get(0) == -2) httpClient.getLatestGroups(groupsPage, handler);
            else httpClient.getGroupsByCategories(selected, groupsPage, handler);
        } else {
            view.findViewById(R.id.discoverLayout).setVisibility(View.GONE);
            // The search branch pages the same way, reading pagesTotal from its first response.
            httpClient.getGroupsByName(etSearch.getText().toString(), groupsPage, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        if (pagesTotal == -1) pagesTotal = JsonParser.getPagesTotal(response);
                        JsonParser.parseGroups(response, new JsonParser.OnListParsedListener<Group>() {
                            @Override
                            public void onDataParsed(List<Group> parsedList) {
                                ArrayList<Group> tmp = new ArrayList<Group>(parsedList);
                                if (tmp == null || tmp.size() < 1) {
                                    if (isAdded()) Utils.toast(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT);
                                }
                                groups.addAll(tmp);
                                adapter.addItems(tmp);
                                canLoad = true;
                                pb.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    groupsPage--;
                    canLoad = true;
                    pb.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Replaces the label row with one chip per category, colored through the group adapter when
     * one exists; an empty list hides the row and shows the search panel instead. The clear button
     * hides the row, unselects every entry in catAdapter, empties groups and reloads through
     * showGroups.
     */
    private void addCategoryLabels(final List<Category> categs) {
        // This local variable shadows the categories field and holds the label container.
        final LinearLayout categories = (LinearLayout) view.findViewById(R.id.categories);
        categories.removeAllViews();

        if (categs.size() > 0) {
            view.findViewById(R.id.searchLayout).setVisibility(View.GONE);
            view.findViewById(R.id.categoriesHolder).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivClearCategories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.categoriesHolder).setVisibility(View.GONE);
                    groupsPage = 0;
                    categories.removeAllViews();
                    catAdapter.unselectAll();
                    groups.clear();
                    showGroups(null);
                }
            });
            for (Category cat : categs) {
                final View label = LayoutInflater.from(getContext()).inflate(R.layout.category_label, null);
                final TextView category = (TextView) label.findViewById(R.id.tvCategory);
                category.setText(cat.getName());
                if (adapter != null) {
                    // The cast requires the tvCategory background in category_label to be a
                    // GradientDrawable.
                    GradientDrawable background = (GradientDrawable) label.findViewById(R.id.tvCategory).getBackground();
                    background.setColor(adapter.getCategoryColor(cat.getName()));
                }
                categories.addView(label);
            }
        } else {
            view.findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.categoriesHolder).setVisibility(View.GONE);
        }

    }

    private void setCategoriesRescycler() {
    }

    @Override
    public void onSelectionChanged(boolean allSelected) {
        if (allSelected) {
            selectAll.setText(getString(R.string.unselect_all));
        } else {
            selectAll.setText(getString(R.string.select_all));
        }
    }

    @Override
    public void noInternet() {
        super.noInternet();
        if (isAdded()) {
            // Hiding the spinner is posted to the view's queue, so it runs on the UI thread after
            // pending view work.
            view.findViewById(R.id.progressGroups).post(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.progressGroups).setVisibility(View.GONE);
                    Utils.log("Hide PB", "hide");
                }
            });
        }
    }

    @Override
    public void internetConnected() {
        super.internetConnected();

    }

    /**
     * Stores the latest count at once but acts only 700 ms after the first call of a burst, using
     * whatever hasGroups holds by then. Example: calls with 0 and then 5 inside that window lead
     * to one check that sees true. Without groups it shows the picker and loads categories first
     * if none are held.
     */
    public void hasGroups(final int groupsCount) {
        Utils.log("has groups", "count: " + groupsCount);
        hasGroups = groupsCount > 0;
        if (groupsHandler == null) {
            groupsHandler = new Handler();
            groupsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        if (!hasGroups && isAdded()) {
                            view.findViewById(R.id.ibSearch).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.joinBtn).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.suggestedGroupsTV).setVisibility(View.VISIBLE);
                            if (categories == null || categories.size() < 1) {
                                showLabels(null);
                            } else {
                                showSuggestedGroups(null);
                            }
                        } else if (
                                (view.findViewById(R.id.searchLayout).getVisibility() != View.VISIBLE &&
                                        (discoverAdapter == null || discoverAdapter.getItemCount() < 1)
                                ) || view.findViewById(R.id.joinBtn).getVisibility() == View.VISIBLE) {
                            // The held groups are dropped only when no GroupsAdapter exists yet.
                            if (adapter == null) groups = null;
                            view.findViewById(R.id.ibSearch).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.joinBtn).setVisibility(View.GONE);
                            view.findViewById(R.id.suggestedGroupsTV).setVisibility(View.GONE);
                            showLabels(null);
                        }
                    }
                    // Cleared last, so the next call can schedule a fresh check.
                    groupsHandler = null;
                }
            }, 700);
        }

    }

    @Override
    public void onMessagesLoaded(int messages) {

    }

    /**
     * Shows the notification count as a badge that opens NotificationsActivity; a count of 0 or
     * less hides it.
     */
    @Override
    public void onNotificationsLoaded(int notifications) {
        TextView tvNotes = (TextView) view.findViewById(R.id.tvNotes);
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

    /**
     * A successful result for request 55055 that carries a "bar" Group updates the matching item
     * in whichever adapters exist. The group adapter is read again from the recycler before it is
     * updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 55055 && data != null) {
            Group bar = data.getParcelableExtra("bar");
            if (bar != null) {
                if (adapter != null) {
                    adapter = (GroupsAdapter) recyclerGroups.getAdapter();
                    adapter.updateItem(bar);
                }
                if (discoverAdapter != null)
                    discoverAdapter.updateItem(bar);
            }
        }
    }

    /**
     * The search icon toggles between the search panel and the discover sections and swaps its
     * image. Opening search empties groups and resets paging, so the first search starts at page
     * 1. The search button and the keyboard's search action both restart showGroups with the
     * current text.
     */
    private void setSearchLayout() {
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        final ImageView searchTrigger = (ImageView) view.findViewById(R.id.ibSearch);
        final View searchLayout = view.findViewById(R.id.searchLayout);
        searchTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchTrigger.setImageResource(
                            R.drawable.ic_search
                    );
                    searchLayout.setVisibility(View.GONE);
                    Utils.hideKeyboard(getActivity());
                    view.findViewById(R.id.discoverLayout).setVisibility(View.VISIBLE);
                } else {
                    Utils.showKeyboard(etSearch);
                    searchTrigger.setImageResource(
                            R.drawable.ic_top_bar_discover_black
                    );
                    searchLayout.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.discoverLayout).setVisibility(View.GONE);
                    if (groups != null) groups.clear();
                    groupsPage = 0;
                }
            }
        });

        view.findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groups != null) groups.clear();
                groupsPage = 0;
                showGroups(null);
                Utils.hideKeyboard(getActivity());
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (groups != null) groups.clear();
                    groupsPage = 0;
                    showGroups(null);
                    Utils.hideKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });

        clearBtn = (ImageView) view.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                groupsPage = 0;
                Utils.hideKeyboard(getActivity());
                // performClick runs the trigger's handler, which closes the search panel when it
                // is open.
                searchTrigger.performClick();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                if (s.length() > 0) {
                    clearBtn.setVisibility(View.VISIBLE);
                } else clearBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The join button follows all selected suggested groups. Their ids are collected in item order
     * and sent as one request per batch, and a toast appears when nothing is selected.
     */
    private void setSuggestedLayout() {
        view.findViewById(R.id.joinBtn).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (suggestedAdapter != null && suggestedAdapter.countSelected() > 0) {
                    pb.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.joinBtn).setEnabled(false);
                    // Selected group ids are sent in batches of at most 15
                    ArrayList<ArrayList<Long>> ids = new ArrayList<>();
                    ArrayList<Long> tmp = new ArrayList<>();
                    for (int i = 0; i < suggestedAdapter.getItems().size(); i++) {
                        Group group = suggestedAdapter.getItems().get(i);
                        if (group.isSelected()) tmp.add(group.getId());
                        // A batch is flushed when it is full or the last item is reached. Example:
                        // 32 selected items give batches of 15, 15 and 2.
                        if (tmp.size() == 15 || i == suggestedAdapter.getItems().size() - 1) {
                            ids.add((ArrayList<Long>) tmp.clone());
                            tmp.clear();
                        }
                    }

                    AsyncHttpResponseHandler handler = new AsyncResponseHandler() {
                        // One handler is shared by every batch request; this counter tracks how
                        // many of them have succeeded.
                        int responsesCount = 0;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            responsesCount++;
                            // Home and feed are refreshed and the screen swiped only once every
                            // batch has succeeded. Each single success still re-enables and hides
                            // the join button and rebuilds the discover sections.
                            if (responsesCount == ids.size()) {
                                homeActivityOps.invalidateHome();
                                homeActivityOps.invalidateFeed();
                                homeActivityOps.swipeRight();
                                suggestedAdapter.clearItems();
                            }
                            view.findViewById(R.id.joinBtn).setEnabled(true);
                            view.findViewById(R.id.joinBtn).setVisibility(View.GONE);
                            pb.setVisibility(View.GONE);
                            if (isAdded()) setDiscoverScreen();
                            Utils.log("follow suggested groups", "" + System.identityHashCode(this));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            pb.setVisibility(View.GONE);
                            view.findViewById(R.id.joinBtn).setEnabled(true);
                            Utils.log("Filters back", "" + System.identityHashCode(this));
                        }
                    };

                    for (int i = 0; i < ids.size(); i++) {
                        // Each batch is sent with the stored token, which defaults to an empty
                        // string when none is saved.
                        httpClient.followSuggestedGroups(prefs.getString("token", ""), ids.get(i), handler);
                    }
                } else {
                    Utils.toast(getActivity(), getString(R.string.empty_suggested), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Binds the filter panel, places it at screen height and slides it. It also rebinds the search
     * icon to hide the keyboard and clear the text, which replaces the listener set in
     * setSearchLayout.
     */
    private void setFiltersLayout() {
        filters = view.findViewById(R.id.filters);
        View filterBtn = view.findViewById(R.id.ibFilter);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animator.slide(filters, getActivity(), 1);
                if (groups != null) groups.clear();
                groupsPage = 0;
                showGroups(null);
            }
        });
        view.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animator.slide(filters, getActivity(), 1);
            }
        });
        Animator.slide(filters, getActivity(), 1, 10);
        if (groups != null) groups.clear();

        selectAll = (TextView) view.findViewById(R.id.tvSelectAll);
        decoration = new ItemOffsetDecoration(Utils.dpToPix(2, getActivity()));
        filters.setY(Utils.screenHeight(getActivity()));

        view.findViewById(R.id.ibSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                etSearch.setText("");
            }
        });
    }

    /**
     * True whenever the discover sections are not visible, as while the search panel or a group
     * list is showing.
     */
    public boolean discoverHidden() {
        return view.findViewById(R.id.discoverLayout).getVisibility() != View.VISIBLE;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The picker counts as active while its heading is visible; onBackPressed uses this to stay on
     * the picker.
     */
    public boolean inSuggestedGroups() {
        return view.findViewById(R.id.suggestedGroupsTV).getVisibility() == View.VISIBLE;
    }
}
