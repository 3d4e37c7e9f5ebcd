/*
 * Shows publications as swipeable pages, one PublicationFragment per page, and fetches more feed
 * pages as the user nears the end. The list comes from the intent, from serialized storage, or,
 * when only a pin id is given, from a single fetch that then builds the pager. loadPubs picks an
 * endpoint from the intent flags (profile, group, own, hot or popular feed) and appends the parsed
 * results to both the shared pubs list and the adapter. While the menu is open, results wait in
 * nextPubs until onMenuStateChanged releases them. A WebView plus a custom-view container play
 * embedded video full screen, and finishing returns the current position, the content page and any
 * unfollowed groups to the caller.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.fragment.PublicationFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MenuHelper;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.CustomViewPager;
import com.commonsware.cwac.pager.PageDescriptor;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nakama.arraypageradapter.ArrayFragmentStatePagerAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class PublicationsActivity extends BaseActivity implements MenuHelper.MenuStateListener {
    private CustomViewPager pager;
    private List<PageDescriptor> descriptors;
    private List<Fragment> fragments;
    private PublicationsPagerAdapter adapter;

    private List<Publication> pubs;
    private PubsPagerAdapter pubsAdapter;
    private FrameLayout customViewContainer;
    private WebView webView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Position the pager jumps to once it is laid out; overwritten by the "page" extra and by each
     * newly built fragment's position.
     */
    private int currentPage = 0;
    /**
     * Last feed page requested from the server; seeded from the "contentPage" extra so loading
     * continues where the caller stopped, and handed back on finish.
     */
    private int contentPage = 0;
    /**
     * -1 means the page count is unknown; it is filled from the first successful response only.
     */
    private int pagesTotal = -1;
    /**
     * Guard that lets only one feed request run at a time; cleared before a request and set again
     * on success or failure.
     */
    private boolean canLoad = true;
    private boolean fromBar;
    private boolean isLandscape = false;
    //Page position from which more publications get loaded
    private int preLast;
    private myWebChromeClient mWebChromeClient;
    private View mCustomView;
    /**
     * Flags read from the intent in createList; they pick the endpoint in loadPubs and whether
     * more pages load at all.
     */
    private boolean fromProfile, single, isAdmin, isMine;
    private long userId;
    /**
     * Groups reported back by child screens with request code 55055, returned to the caller as
     * "bars_to_update".
     */
    List<Group> unfollowed;
    /**
     * -1 means no video item; the id is saved across recreation only while in landscape.
     */
    private long videoItemId = -1;
    /**
     * Results that arrived while the menu was open, held back so the pager does not change under
     * the menu.
     */
    private List<Publication> nextPubs;
    public boolean inMenu;
    public boolean inComments;

    private int feedType;
    public View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publications);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        // The WebView must exist before the restoreState call further down.
        prepareWebView();
        // Reads the intent extras, including pubs, which the next check depends on.
        createList();
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressPublications);
        bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // With no list but a pin id, the publication is fetched first and the pager is built in
        // the success callback; otherwise the pager is built now.
        if (pubs == null && getIntent().hasExtra("pinId")) {
            showPublication(getIntent().getLongExtra("pinId", -1));
        } else {
            initPager();
        }

        // In landscape, a visible video back button means a video is open, so close first
        // dismisses the video instead of leaving the screen.
        findViewById(R.id.ivClose).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isLandscape) {
                    onBackPressed();
                } else {
                    if (findViewById(R.id.videoBack).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.videoBack).performClick();
                    } else {
                        onBackPressed();
                    }
                }
            }
        });
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            webView.onResume();
            if (savedInstanceState.containsKey("isLandscape")) {
                isLandscape = savedInstanceState.getBoolean("isLandscape");
            }
            if (savedInstanceState.containsKey("inMenu")) {
                inMenu = savedInstanceState.getBoolean("inMenu");
            }
        }


    }

    private void initPager() {
        descriptors = new ArrayList<>();
        pager = (CustomViewPager) findViewById(R.id.pubsPager);
        // Keeps up to five pages on each side of the current one alive, so nearby fragments are
        // not rebuilt while swiping.
        pager.setOffscreenPageLimit(5);
        // An IllegalArgumentException from filling the adapter is only printed; the pager still
        // receives the adapter.
        try {
            pubsAdapter = new PublicationsActivity.PubsPagerAdapter(getSupportFragmentManager());
            pubsAdapter.addAll(pubs);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        pager.setAdapter(pubsAdapter);
        //Setting the pager to show a specific item given in the intent
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent().hasExtra("page")) {
                    currentPage = getIntent().getIntExtra("page", 0);
                    Utils.log("PAGEtogo", "" + currentPage);
                }
                Utils.log("PAGEtogo", "" + currentPage);
                pager.setCurrentItem(currentPage, false);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Utils.hideKeyboard(PublicationsActivity.this);
            }

            @Override
            public void onPageSelected(int position) {
                if (fragments.size() > 0) {
                    fragments.get(position).setUserVisibleHint(true);

                    if ((position - 1) > 0) {
                        // Set all other fragments invisible
                        fragments.get(position - 1).setUserVisibleHint(false);
                    }
                    if ((position + 1) < (fragments.size() - 1)) {
                        // Set all other fragments invisible
                        fragments.get(position - 1).setUserVisibleHint(false);
                    }
                }

                //To lazy load pubs when scrolling down
                if(position>=preLast && !single) loadPubs();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The search runs off the main thread; the list and adapter change later, in the task's
     * onPostExecute.
     */
    public void removePublication(long pinId) {
        pubsAdapter.removeItem(pinId);
    }

    public void hideCloseButton() {
        findViewById(R.id.ivClose).setVisibility(View.GONE);
    }

    public void showCloseButton() {
        findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
    }

    public boolean getFromBar() {
        return fromBar;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isLandscape", isLandscape);
        if (isLandscape && videoItemId != -1) {
            outState.putLong("itemId", videoItemId);
        }
        webView.saveState(outState);
        outState.putBoolean("inMenu",inMenu);
        super.onSaveInstanceState(outState);
    }

    /**
     * Extras are read in a fixed order: "pubs" wins over "toLoad", "user" wins over the stored
     * user id, and isAdmin is read only for a group feed.
     */
    private void createList() {
        fragments = new ArrayList<>();
        Intent intent = getIntent();
        if (intent.hasExtra("contentPage")) {
            contentPage = intent.getIntExtra("contentPage", 0);
        }
        if (intent.hasExtra("pubs")) {
            pubs = getIntent().getParcelableArrayListExtra("pubs");
            // Until a page fragment resets it, loading starts only when the last passed
            // publication is reached; e.g. 8 passed gives preLast 7.
            preLast = pubs.size() - 1;
        } else if (intent.hasExtra("toLoad")) {
            pubs = Serializer.loadPublications(this);
        }
        if (intent.hasExtra("fromGlobalFeed"))
            fromBar = intent.getBooleanExtra("fromGlobalFeed", false);
        if (intent.hasExtra("fromProfile"))
            fromProfile = intent.getBooleanExtra("fromProfile", false);
        if (intent.hasExtra("user")) {
            userId = ((User) intent.getParcelableExtra("user")).getId();
        } else {
            userId = prefs.getLong("userId", -1);
        }
        if (intent.hasExtra("single"))
            single = intent.getBooleanExtra("single", false);
        if (intent.hasExtra("isMine"))
            isMine = intent.getBooleanExtra("isMine", false);
        if (fromBar && getIntent().hasExtra("isAdmin"))
            isAdmin = getIntent().getBooleanExtra("isAdmin", false);

        if (getIntent().hasExtra("groups_type"))
            feedType = getIntent().getIntExtra("groups_type", 0);
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    @Override
    public void onMenuStateChanged(boolean isOpened) {
        inMenu = isOpened;
        if (!inMenu) {
            if (nextPubs != null && nextPubs.size() > 0) {
                pubs.addAll(nextPubs);
                pubsAdapter.addAll(nextPubs);
                nextPubs.clear();
            }
        }
    }

    public void disablePager() {
        pager.setPagingEnabled(false);
    }

    public void enablePager() {
        pager.setPagingEnabled(true);
    }

    private void loadPubs() {
        // A call while a page is in flight returns before the page counter is advanced, so no page
        // is skipped; past the last page the counter is still advanced and the call returns.
        // onFailure undoes its own increment by decrementing it.
        if (!canLoad) return;
        contentPage++;
        if (pagesTotal != -1 && contentPage > pagesTotal) return;
        canLoad = false;
        // Supplies the auth token; an empty string is sent when none is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AsyncHttpResponseHandler handler = new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (pagesTotal == -1) {
                    pagesTotal = JsonParser.getPagesTotal(response);
                }

                JsonParser.OnListParsedListener<Publication> listener = new JsonParser.OnListParsedListener<Publication>() {
                    @Override
                    public void onDataParsed(List<Publication> list) {
                        try {
                            // Results go into both pubs and the adapter so pubs indexes keep
                            // matching pager positions.
                            if (!inMenu){
                                pubs.addAll(list);
                                pubsAdapter.addAll(list);
                                nextPubs.clear();
                            }else {
                                // Kept until the menu closes
                                if (nextPubs == null){
                                    nextPubs = new ArrayList<>();
                                }
                                nextPubs.addAll(list);
                            }
                        } catch (NullPointerException ex) {
                        }
                    }
                };
                // Own-group responses and other feeds are parsed by different JsonParser methods.
                if(isMine){
                    JsonParser.parseMyGroupPublications(response, listener);
                }else{

                    JsonParser.parseAllGroupPublications(response, listener);
                }
                // Reopens loading only after the response was handed to the parser.
                canLoad = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String response = new String(responseBody);
                    Utils.log("Populars error", response);
                }
                contentPage--;
                canLoad = true;
            }
        };
        Utils.log("Loading page details", String.valueOf(contentPage));
        // Endpoint choice: the profile flag wins over the group flag; the hot feed (feedType 1) is
        // requested without a token; the group feed uses the first publication's group id, so it
        // needs pubs to be non-empty.
        if (fromProfile) {
            httpClient.getPinsFromUser(prefs.getString("token", ""), userId, contentPage, handler);
        } else if (!fromBar) {
            if (isMine) {
                httpClient.getPopulars(prefs.getString("token", ""), contentPage, true, handler);
            } else {
                if(feedType==1){
                    httpClient.getPopularsHot(contentPage,handler);
                }else {
                    httpClient.getPopulars(prefs.getString("token", ""), contentPage, handler);
                }
            }
        } else {
            httpClient.getPinsFromGroup(prefs.getString("token", ""), pubs.get(0).getBar().getId(), contentPage, handler);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //We are in fullscreen mode
            isLandscape = true;
            if (webView != null) {
                webView.getLayoutParams().height = (int) (Utils.screenHeight(this) * 0.85);
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //We are in windows mode
            isLandscape = false;
            if (webView != null) {
                webView.getLayoutParams().height = Utils.screenHeight(this) / 2;
            }
        }
    }

    public FrameLayout getVideoContainer() {
        return customViewContainer;
    }


    private void prepareWebView() {
        webView = (WebView) findViewById(R.id.video);
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(Color.WHITE);

        Utils.prepareWebView(webView);
    }

    /**
     * Has side effects: it resumes the WebView and shows the video back button, whose click hides
     * the video, loads about:blank to stop playback and pauses the WebView.
     */
    public WebView getWebView() {
        webView.onResume();
        findViewById(R.id.videoBack).setVisibility(View.VISIBLE);
        findViewById(R.id.videoBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                findViewById(R.id.videoBack).setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                customViewContainer.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                webView.onPause();
            }
        });

        return webView;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.tagScreen("Publication details");
    }

    public void setLandscape(boolean isFullScreen) {
        this.isLandscape = isFullScreen;
    }

    public boolean isLandscape() {
        return this.isLandscape;
    }

    public void setVideoItemId(long id) {
        videoItemId = id;
    }

    public long getVideoItemId() {
        return this.videoItemId;
    }

    /**
     * While comments or the menu are open, back is delegated to the back button a fragment
     * registered; if none is registered, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (!inComments && !inMenu) {
            finishWithResult();
            super.onBackPressed();
        } else {
            if (backButton != null) {
                backButton.performClick();
            }

        }
    }

    /**
     * Saves pubs through Serializer, the same store createList reads when started with "toLoad",
     * then returns the feed type, position and content page.
     */
    private void finishWithResult() {
        Serializer.savePublications(pubs, this);
        Intent ret = new Intent();
        ret.putExtra("type", getIntent().getIntExtra("groups_type", 0));
        // The pager does not exist yet when a publication opened by pin id was never fetched.
        ret.putExtra("curItem", pager != null ? pager.getCurrentItem() : 0);
        ret.putExtra("contentPage", contentPage);
        if(unfollowed != null && unfollowed.size() >0) ret.putParcelableArrayListExtra("bars_to_update", (ArrayList) unfollowed);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Request 55055 returns a group the user changed; it is recorded, and the follow flag is
     * copied to every publication of that group.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 55055) {
                Group unfollowing = data.getParcelableExtra("bar");
                if (unfollowing != null) {
                    if (unfollowed == null)
                        unfollowed = new ArrayList<>();
                    unfollowed.add(unfollowing);

                    pubsAdapter.setGroupFollowship(unfollowing);
                    // Leaves the screen when no publications remain.
                    if (pubs.size() <= 0) {
                        onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * On success, pubs is replaced by a one-item list; a null body leaves pubs as it was, and an
     * unparseable body shows a toast. The progress bar is hidden on every outcome.
     */
    public void showPublication(long id) {
        findViewById(R.id.progressPublications).setVisibility(View.VISIBLE);
        HttpClient.getInstance(this).getPublication(id, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Publication pinObj = JsonParser.parsePublication(resp);
                    if (pinObj != null) {
                        pubs = new ArrayList<>();
                        pubs.add(pinObj);
                        // The pager is not set up yet when started with a pin id only
                        if (pubsAdapter == null) {
                            // Builds the pager only the first time; later calls just refresh the
                            // existing adapter.
                            initPager();
                        } else {
                            pubsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Utils.toast(PublicationsActivity.this, getString(R.string.corrupted_pin), Toast.LENGTH_LONG);
                    }
                }
                findViewById(R.id.progressPublications).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                findViewById(R.id.progressPublications).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Leaves URL loading to the default behaviour and zooms back out whenever the page scale
     * changes.
     */
    class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,  String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            webView.zoomOut();
            Utils.log("Video", "scale changed " + newScale);

        }
    }

    /**
     * Shows full-screen video in the container. Only one custom view is accepted at a time; a
     * second request is ended at once through its callback.
     */
    class myWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;


        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            } else {
                mCustomView = view;
                webView.setVisibility(View.GONE);
                // Renders the hidden WebView in software while the custom view covers the screen.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                ((FrameLayout) getVideoContainer()).addView(mCustomView);
                customViewCallback = callback;
                // Marks the screen as full screen so the close button and saved state treat a
                // video as open.
                setLandscape(true);

            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The loading view is inflated once and reused for every later video.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(PublicationsActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        /**
         * Does nothing if no custom view is showing. The WebView is shown again unless it was made
         * INVISIBLE, which is how the video back button marks a video the user closed.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null)
                return;
            else {
                // Hide the custom view.
                // Remove the custom view from its container.
                if (webView.getVisibility() != View.INVISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                getVideoContainer().setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                ((FrameLayout) getVideoContainer()).removeView(mCustomView);
                customViewCallback.onCustomViewHidden();
                // Clearing the reference lets the next onShowCustomView be accepted.
                mCustomView = null;
                webView.requestLayout();

                setLandscape(false);

            }
        }
    }

    /**
     * Pager adapter that caches built fragments by position in a LongSparseArray and reads its
     * pages from pubs.
     */
    private class PublicationsPagerAdapter extends FragmentStatePagerAdapter {

        private LongSparseArray<Fragment> fragments = new LongSparseArray<>();

        public PublicationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Finds the first Publication with the given id on the thread pool, then removes it from
         * pubs and the cache on the main thread; the screen finishes when both pubs and nextPubs
         * are empty.
         */
        public void removeItem(final long pinId) {
            AsyncTask<List, Void, Integer> task = new AsyncTask<List, Void, Integer>() {
                @Override
                protected Integer doInBackground(List... params) {
                    List<Item> items = params[0];
                    Integer index = null;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof Publication) {
                            if (items.get(i).getId() == pinId) {
                                index = i;
                                break;
                            }
                        }
                    }
                    return index;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    if (integer != null) {
                        pubs.remove(integer.intValue());
                        fragments.remove(integer);
                        pager.setPagingEnabled(true);
                        if (pubs.size() < 1) {
                            if (nextPubs == null || nextPubs.size() < 1)
                                finishWithResult();
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pubs);
        }

        @Override
        public Fragment getItem(int position) {
            System.gc();
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                if (position >= preLast && canLoad && !single) {
                    canLoad = false;
                    loadPubs();
                }
                currentPage = position;
                boolean comments = false;
                // The comments flag is honoured once, for the "page" extra position, and then
                // cleared in the intent so a rebuilt fragment does not reopen comments.
                if (position == getIntent().getIntExtra("page", 0) && getIntent().getBooleanExtra("comments", false)) {
                    comments = true;
                    getIntent().putExtra("comments", false);
                }
                Utils.log("PublicationComments", pubs.get(position).getId() + " " + comments);
                fragment = PublicationFragment.newInstance(pubs.get(position), comments);

                fragments.append(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pubs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            int index = pubs.indexOf(object);
            return index == -1 ? POSITION_NONE : index;
        }
    }

    /**
     * Adapter in use by the pager; it keeps its own item list, filled through addAll and remove
     * alongside pubs, and builds fragments from pubs by position.
     */
    private class PubsPagerAdapter extends ArrayFragmentStatePagerAdapter<Publication> {

        private LongSparseArray<Fragment> fragments = new LongSparseArray<>();

        public PubsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(Publication item, int position) {
            System.gc();
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                // Moves the load threshold three pages before the end; e.g. with 10 publications,
                // reaching position 7 starts the next load.
                preLast = pubs.size() - 3;
                currentPage = position;
                boolean comments = false;
                // Same one-shot comments handling as in PublicationsPagerAdapter.getItem.
                if (position == getIntent().getIntExtra("page", 0) && getIntent().getBooleanExtra("comments", false)) {
                    comments = true;
                    getIntent().putExtra("comments", false);
                }
                Utils.log("PublicationComments", pubs.get(position).getId() + " " + comments);
                fragment = PublicationFragment.newInstance(pubs.get(position), comments);
            }
            return fragment;
        }

        /**
         * Same thread-pool search as PublicationsPagerAdapter.removeItem, but the match is removed
         * from pubs and from this adapter's own list, then paging is turned back on.
         */
        public void removeItem(final long pinId) {
            AsyncTask<List, Void, Integer> task = new AsyncTask<List, Void, Integer>() {
                @Override
                protected Integer doInBackground(List... params) {
                    List<Item> items = params[0];
                    Integer index = null;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof Publication) {
                            if (items.get(i).getId() == pinId) {
                                index = i;
                                break;
                            }
                        }
                    }
                    return index;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    if (integer != null) {
                        pubs.remove(integer.intValue());
                        pubsAdapter.remove(integer);
                        pager.setPagingEnabled(true);
                        if (pubs.size() < 1) {
                            if (nextPubs == null || nextPubs.size() < 1)
                                finishWithResult();
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pubs);
        }

        /**
         * Copies the group's follow state into every publication of that group, then refreshes the
         * pager so visible pages show it.
         */
        public void setGroupFollowship(Group visited) {
            for (int i = pubs.size() - 1; i >= 0; i--) {
                if (pubs.get(i).getBar().getId() == visited.getId()) {
                    pubs.get(i).getBar().setFollowed(visited.isFollowed());
                }
            }
            notifyDataSetChanged();
        }
    }


}
