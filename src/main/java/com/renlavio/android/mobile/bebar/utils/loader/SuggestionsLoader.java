/*
 * Pages through a group's follower search results for a list, fetching one page per request
 * through the shared HttpClient and passing each parsed page of members to registered listeners.
 * loadNextPage asks for page currentPage + 1 with the current filter. Its success callback
 * advances currentPage, reads the page total once from the first response, and then notifies
 * listeners. bindToRecycler ties scrolling to loadNextPage, and isLoading stops a second request
 * from starting while one is pending. clearData resets paging, so the next load starts again at
 * page 1.
 */
package com.renlavio.android.mobile.bebar.utils.loader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsLoader implements ListLoader<Member> {
    private boolean isLoading;
    private int currentPage = 0;
    /**
     * -1 means no response has reported a page count yet; the count is read only once, from the
     * first successful response after construction or clearData.
     */
    private int totalPages = -1;
    private String filter;

    private Context context;
    private HttpClient httpClient;
    private Group group;

    private List<PageLoadedListener<Member>> loadListeners;

    public SuggestionsLoader (Context context, Group group) {
        this.context = context;
        this.httpClient = HttpClient.getInstance(context);
        this.group = group;
    }

    @Override
    public void loadNextPage() {
        if (hasNextPage()) {
            isLoading = true;
            httpClient.searchFollowers(group.getId(), currentPage + 1, filter,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The counter advances even when the body is null; in that case totalPages can
                    // stay -1, and hasNextPage turns false after the first page.
                    currentPage++;
                    isLoading = false;
                    if (responseBody != null) {
                        String resp = new String(responseBody);
                        if (totalPages == -1) {
                            totalPages = JsonParser.getPagesTotal(resp);
                        }
                        notifyListenersNextPage(JsonParser.parseFollowers(resp));
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    isLoading = false;
                    // Errors are reported with page sign 1; currentPage is not advanced, so the
                    // next call asks for the same page again.
                    notifyListenersError(1, error);
                }
            });
        }
    }

    @Override
    public void loadPreviousPage() {
    }

    @Override
    public boolean hasNextPage() {
        // Before any page loads, currentPage is 0 and the first clause lets the first request
        // through; later, with totalPages 3 and currentPage 2, 2 <= 3 allows the request for page
        // 3.
        return currentPage + 1 == 1 || currentPage <= totalPages;
    }

    @Override
    public boolean hasPreviousPage() {
        return false;
    }

    @Override
    public void setQueryString(String queryString) {
    }

    @Override
    public void bindToRecycler(RecyclerView recyclerView) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Loads when the last visible row is within three of the end: with 20 items,
                // positions 17 to 19 trigger it. The isLoading check keeps repeated scroll events
                // from sending duplicate requests, and an empty adapter never triggers a load.
                if (recyclerView.getAdapter().getItemCount() > 0 && !isLoading && lastVisible >= recyclerView.getAdapter().getItemCount() - 3){
                    loadNextPage();
                }
            }
        });


    }

    @Override
    public void clearData() {
        // Filter and listeners are kept; only the paging state goes back to its starting values.
        currentPage = 0;
        totalPages = -1;
        isLoading = false;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void addLoadListener(PageLoadedListener<Member> listener) {
        // The listener list is created on the first add, and null is rejected so the notify loops
        // never meet a null listener.
        if (listener == null) throw new IllegalArgumentException("Parameter \"listener\" can not be null");
        if (loadListeners == null) {
            loadListeners = new ArrayList<>();
        }
        loadListeners.add(listener);
    }

    @Override
    public void removeLoadListener(PageLoadedListener<Member> listener) {
        if (listener == null) throw new IllegalArgumentException("Parameter \"listener\" can not be null");
        if (loadListeners != null && loadListeners.size() > 0) {
            loadListeners.remove(listener);
        }
    }

    private void notifyListenersNextPage(List<Member> nextPage) {
        if (loadListeners != null && loadListeners.size() > 0) {
            // Listener callbacks run while the loader's own monitor is held.
            synchronized (this) {
                for (PageLoadedListener<Member> listener : loadListeners) {
                    listener.nextPageLoaded(nextPage);
                }
            }
        }
    }

    private void notifyListenersPreviousPage(List<Member> previousPage) {
        if (loadListeners != null && loadListeners.size() > 0) {
            synchronized (this) {
                for (PageLoadedListener<Member> listener : loadListeners) {
                    listener.previousPageLoaded(previousPage);
                }
            }
        }
    }

    private void notifyListenersError(int pageSign, Throwable error) {
        if (loadListeners != null && loadListeners.size() > 0) {
            synchronized (this) {
                for (PageLoadedListener<Member> listener : loadListeners) {
                    listener.errorLoadingPage(pageSign, error);
                }
            }
        }
    }

}
