package com.renlavio.android.mobile.bebar.utils.loader;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Loads a list page by page for a query and tells its listeners about every page.
 */
public interface ListLoader<T> {

    /**
     * Pages arrive through the listeners: nextPageLoaded, or errorLoadingPage on failure.
     */
    void loadNextPage();

    /**
     * Reported through previousPageLoaded, or errorLoadingPage.
     */
    void loadPreviousPage();

    boolean hasNextPage();

    boolean hasPreviousPage();

    void setQueryString(String query);

    void bindToRecycler(RecyclerView recyclerView);

    void clearData();

    void addLoadListener(PageLoadedListener<T> listener);

    void removeLoadListener(PageLoadedListener<T> listener);

    interface PageLoadedListener<T> {
        void nextPageLoaded(List<T> items);

        void previousPageLoaded(List<T> items);

        void errorLoadingPage(int page, Throwable error);
    }
}
