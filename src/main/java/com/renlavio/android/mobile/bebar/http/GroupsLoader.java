/*
 * Fetches lists of groups for the discover screen, with one loadGroups overload per discover item
 * type. Each overload builds request parameters with the device locale and a limit of 10, then
 * issues a GET through the shared HttpClient instance. The category item queries "bars" filtered
 * by its category id, the latest item queries "bars" sorted by "creationDate-", and the suggested
 * item queries "suggested-groups". A successful 200 response with a body is parsed and passed to
 * onGroupsLoaded, and a failure goes to onGroupsLoadFailed. Any other success response calls
 * neither, so callers should not block waiting for a callback.
 */
package com.renlavio.android.mobile.bebar.http;

import android.content.Context;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.discover.GroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.LatestGroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.SuggestedGroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class GroupsLoader {

    /**
     * Supplies the locale string resource and the HttpClient instance lookup.
     */
    private Context context;

    public GroupsLoader(Context context) {
        this.context = context;
    }

    /**
     * The overload is chosen at compile time by the declared type of the argument, not its runtime
     * class.
     */
    public void loadGroups(final GroupsDiscoverItem discoverItem, final OnGroupsLoadedListener groupsListener) {
        RequestParams params = new RequestParams();
        params.put("locale", context.getString(R.string.language));
        params.put("limit", 10);
        // add, unlike put, appends under the array-style key "category[]", so the server receives
        // the category as a list entry.
        params.add("category[]", String.valueOf(discoverItem.getCategoryId()));

        HttpClient.getInstance(context).customGETRequest("bars", params,
                new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A success with another status, such as 204, or a null body falls through
                        // silently, and the listener hears nothing.
                        if (statusCode == 200 && responseBody != null) {
                            String resp = new String(responseBody);
                            // The parsed list arrives through the parser's callback rather than as
                            // a return value.
                            JsonParser.parseGroups(resp, new JsonParser.OnListParsedListener<Group>() {
                                @Override
                                public void onDataParsed(List<Group> parsedList) {
                                    groupsListener.onGroupsLoaded(parsedList);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        groupsListener.onGroupsLoadFailed(error);
                    }
                });
    }

    public void loadGroups(final SuggestedGroupsDiscoverItem discoverItem, final OnGroupsLoadedListener groupsListener) {
        RequestParams params = new RequestParams();
        params.put("locale", context.getString(R.string.language));
        params.put("limit", 10);

        HttpClient.getInstance(context).customGETRequest("suggested-groups", params, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 && responseBody != null) {
                    String resp = new String(responseBody);
                    // Unlike the other overloads, this parser returns the list directly.
                    List<Group> suggested = JsonParser.parseSuggestedGroups(resp);
                    groupsListener.onGroupsLoaded(suggested);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                groupsListener.onGroupsLoadFailed(error);
            }
        });
    }

    public void loadGroups(final LatestGroupsDiscoverItem discoverItem, final OnGroupsLoadedListener groupsListener) {
        RequestParams params = new RequestParams();
        params.put("locale", context.getString(R.string.language));
        params.put("limit", 10);
        // The sort value is sent as is, and otherwise the query matches the category overload
        // without a category filter.
        params.put("sort", "creationDate-");

        HttpClient.getInstance(context).customGETRequest("bars", params,
                new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200 && responseBody != null) {
                            final String resp = new String(responseBody);
                            JsonParser.parseGroups(resp, new JsonParser.OnListParsedListener<Group>() {
                                @Override
                                public void onDataParsed(List<Group> parsedList) {
                                    groupsListener.onGroupsLoaded(parsedList);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        groupsListener.onGroupsLoadFailed(error);
                    }
                });
    }

    /**
     * Callback contract for loadGroups: onGroupsLoaded gets the parsed list after a 200 response
     * with a body, and onGroupsLoadFailed gets the library's error.
     */
    public interface OnGroupsLoadedListener {
        void onGroupsLoaded(List<Group> groups);
        void onGroupsLoadFailed(Throwable error);
    }
}
