/*
 * Pages through video search results using the page tokens each response returns, and fills in
 * view counts for every page with a second request. loadNextPage and loadPreviousPage send the
 * query with the stored token, give the parsed videos to listeners, and then store the
 * nextPageToken and prevPageToken from the same response. Each request captures queryGeneration,
 * and its callbacks return early if clearData has raised it since. bindToRecycler must run before
 * results arrive, because the view-count callback refreshes the bound RecyclerView's adapter.
 */
package com.renlavio.android.mobile.bebar.utils.loader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.media.VideoItem;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListLoader  implements ListLoader<VideoItem> {

    /**
     * Starts non-null so hasNextPage allows the first request; a response without nextPageToken
     * sets it to null, which ends forward paging.
     */
    private String nextPage = "";
    /**
     * Null until a response carries prevPageToken; hasPreviousPage also treats an empty token as
     * absent.
     */
    private String previousPage;
    private boolean isLoading = false;
    /** Raised by clearData, so responses to requests made before it are dropped. */
    private int queryGeneration = 0;
    private HttpClient httpClient;
    private String queryString;
    private LinearLayoutManager layoutManager;
    private List<PageLoadedListener<VideoItem>> loadListeners;
    private RecyclerView recyclerView;

    public YoutubeListLoader(Context context) {
        this.httpClient = HttpClient.getInstance(context);
    }

    @Override
    public void loadNextPage() {
        if (hasNextPage()) {
            isLoading = true;
            String pageToken = nextPage;
            // Copied into a final local so the callback can compare it with the field when the
            // response arrives.
            final int generation = queryGeneration;
            httpClient.searchVideos(
                queryString,
                pageToken,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Responses to requests sent before a clearData are dropped without
                        // touching the tokens, isLoading or listeners.
                        if (generation != queryGeneration) return;
                        String resp = new String(responseBody);
                        JsonParser.parseVideos(resp, new JsonParser.OnListParsedListener<VideoItem>() {
                            @Override
                            public void onDataParsed(List<VideoItem> data) {
                                notifyListenersNextPage(data);
                                loadVideosViews(data);
                            }
                        });
                        // The body is parsed again here only to read the tokens; if it is not
                        // valid JSON, the old tokens are kept.
                        try {
                            JSONObject response = new JSONObject(resp);
                            nextPage = response.has("nextPageToken") ? response.getString("nextPageToken") : null;
                            previousPage = response.has("prevPageToken") ? response.getString("prevPageToken") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        isLoading = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (generation != queryGeneration) return;
                        isLoading = false;
                        // Failures are reported with page sign -1, and the tokens are left
                        // unchanged, so the same page can be requested again.
                        notifyListenersError(-1, error);
                    }
                }
            );
        }

    }

    @Override
    public void loadPreviousPage() {
        if (hasPreviousPage()) {
            // On success both tokens are replaced by those of the returned page, so next and
            // previous always refer to the page loaded last.
            isLoading = true;
            String pageToken = previousPage;
            final int generation = queryGeneration;
            httpClient.searchVideos(
                queryString, pageToken, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (generation != queryGeneration) return;
                        String resp = new String(responseBody);
                        JsonParser.parseVideos(resp, new JsonParser.OnListParsedListener<VideoItem>() {
                            @Override
                            public void onDataParsed(List<VideoItem> data) {
                                // Here listeners receive the page through previousPageLoaded
                                // rather than nextPageLoaded.
                                notifyListenersPreviousPage(data);
                                loadVideosViews(data);
                            }
                        });
                        try {
                            JSONObject response = new JSONObject(resp);
                            nextPage = response.has("nextPageToken") ? response.getString("nextPageToken") : null;
                            previousPage = response.has("prevPageToken") ? response.getString("prevPageToken") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        isLoading = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (generation != queryGeneration) return;
                        isLoading = false;
                        notifyListenersError(-1, error);
                    }
                }
            );
        }
    }

    /**
     * Sends one details request for every id on the page and writes each returned viewCount into
     * the matching VideoItem through the id map. These are the same objects already handed to
     * listeners, so refreshing the adapter shows the counts.
     */
    private void loadVideosViews(final List<VideoItem> videos) {
        final HashMap<String, VideoItem> videosById = new HashMap<>();
        String[] ids = new String[videos.size()];
        for (int i = 0; i < videos.size(); i++) {
            ids[i] = videos.get(i).getId();
            // With duplicate ids the map keeps the last item, so only that one gets its views set.
            videosById.put(videos.get(i).getId(), videos.get(i));
        }
        //我們要撈更多個的詳細資料，拿到views
        httpClient.getVideoDetails(ids, null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody);
                // If an item lacks statistics or viewCount, parsing stops at that item: earlier
                // items keep their counts, and the adapter is not refreshed.
                try {
                    JSONObject response = new JSONObject(resp);
                    JSONArray items = response.getJSONArray("items");
                    // Items are matched by id rather than by position, so the response order does
                    // not need to match the request order.
                    for(int i = 0; i < items.length(); i++) {
                        JSONObject data = items.getJSONObject(i);
                        String id = data.getString("id");
                        JSONObject jsstatistics = data.getJSONObject("statistics");
                        long views = jsstatistics.getLong("viewCount");
                        videosById.get(id).setViews(views);
                    }
                    // Relies on recyclerView having been set by bindToRecycler.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }catch (JSONException e) {}

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    @Override
    public boolean hasNextPage() {
        return nextPage != null;
    }

    @Override
    public boolean hasPreviousPage() {
        return previousPage != null && !previousPage.isEmpty();
    }

    @Override
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public void bindToRecycler(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Loads when the last visible row is within five of the end: with 20 items,
                // positions 15 to 19 trigger it, and isLoading stops overlapping requests.
                if (recyclerView.getAdapter().getItemCount() > 0 && !isLoading && lastVisible >= recyclerView.getAdapter().getItemCount() - 5){
                    loadNextPage();
                }
            }
        });
    }

    @Override
    public void clearData() {
        // Raising the generation makes any pending callbacks return early. Resetting nextPage to a
        // non-null value allows a first request again. queryString is cleared, so setQueryString
        // must be called before the next load.
        queryGeneration++;
        previousPage = null;
        nextPage = "";
        queryString = null;
    }

    @Override
    public void addLoadListener(PageLoadedListener<VideoItem> listener) {
        // The listener list is created on the first add, and null listeners are rejected.
        if (listener == null) throw new IllegalArgumentException("Parameter \"listener\" can not be null");
        if (loadListeners == null) {
            loadListeners = new ArrayList<>();
        }
        loadListeners.add(listener);
    }

    @Override
    public void removeLoadListener(PageLoadedListener<VideoItem> listener) {
        if (listener == null) throw new IllegalArgumentException("Parameter \"listener\" can not be null");
        if (loadListeners != null && loadListeners.size() > 0) {
            loadListeners.remove(listener);
        }
    }

    /**
     * The parameter hides the nextPage field, so inside this method the name refers to the loaded
     * list, not the token.
     */
    private void notifyListenersNextPage(List<VideoItem> nextPage) {
        if (loadListeners != null && loadListeners.size() > 0) {
            for (PageLoadedListener<VideoItem> listener : loadListeners) {
                listener.nextPageLoaded(nextPage);
            }
        }
    }

    private void notifyListenersPreviousPage(List<VideoItem> previousPage) {
        if (loadListeners != null && loadListeners.size() > 0) {
            for (PageLoadedListener<VideoItem> listener : loadListeners) {
                listener.previousPageLoaded(previousPage);
            }
        }
    }

    private void notifyListenersError(int pageSign, Throwable error) {
        if (loadListeners != null && loadListeners.size() > 0) {
            for (PageLoadedListener<VideoItem> listener : loadListeners) {
                listener.errorLoadingPage(pageSign, error);
            }
        }
    }
}
