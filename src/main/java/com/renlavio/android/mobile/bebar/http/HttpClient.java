/*
 * Maps each server operation to an HTTP method, a path under BASE_URL and request parameters, and
 * sends it through one shared AsyncClient. The single instance is made lazily from the application
 * context, and its constructor also creates the static client that getClient returns. Before every
 * request the Authorization header is set from the "token" preference, so the header always
 * reflects what is stored at that moment. Lists are paged through a "page" parameter, id lists
 * repeat an array-style key once per id, and the caller's handler receives each response
 * unprocessed.
 */
package com.renlavio.android.mobile.bebar.http;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renlavio.android.mobile.bebar.model.Link;
import com.renlavio.android.mobile.bebar.model.User;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * Single entry point to the app server: every call builds its path and parameters here and is sent
 * through one AsyncClient with the stored session token as a Bearer header. The outside services
 * (image and video search, oEmbed, link shortening) are reached through the same server.
 */
public class HttpClient {

    // Not final so runs and tests can point them at another server before the first request.
    public static String ROOT = "https://appserver.example";
    /**
     * Every doGet, doPost, doPatch and doDelete path is appended to this, while get(url) prefixes
     * relative addresses with ROOT instead.
     */
    public static String BASE_URL = "https://appserver.example/api";
    public static String ROOT_IMG = "https://media-host.example/";
    public static String ROOT_IMG_M = "https://media-host.example/";

    /**
     * Null until the first getInstance call.
     */
    private static HttpClient instance;
    /**
     * Static but assigned in the constructor, so getClient returns null until getInstance has run
     * once.
     */
    private static AsyncClient client;
    /**
     * The application context, used for preferences and as the Context of most PATCH calls, so no
     * activity is kept alive by the singleton.
     */
    private final Context appCtx;

    private HttpClient(Context appCtx) {
        this.appCtx = appCtx;
        // One client for the whole app, so headers set through authorizedClient apply to every
        // later request sent through it.
        client = new AsyncClient(appCtx);
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances, each
     * replacing the static client.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null)
            instance = new HttpClient(context.getApplicationContext());
        return instance;
    }

    public static AsyncClient getClient() {
        return client;
    }

    // The token is read on every request, so a token stored or refreshed later is used at once.
    private AsyncClient authorizedClient() {
        client.addHeader("Authorization", "Bearer "
                + PreferenceManager.getDefaultSharedPreferences(appCtx).getString("token", ""));
        return client;
    }

    /**
     * Each helper goes through authorizedClient, so no request is sent without first setting the
     * header.
     */
    private void doGet(String path, RequestParams params, AsyncHttpResponseHandler h) {
        authorizedClient().get(BASE_URL + path, params, h);
    }

    private void doPost(String path, RequestParams params, AsyncHttpResponseHandler h) {
        authorizedClient().post(BASE_URL + path, params, h);
    }

    private void doPatch(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler h) {
        // Takes a Context because the library's PATCH call needs one; most callers pass appCtx.
        authorizedClient().patch(ctx, BASE_URL + path, params, h);
    }

    private void doDelete(String path, AsyncHttpResponseHandler h) {
        authorizedClient().delete(BASE_URL + path, h);
    }

    /**
     * Starts a parameter set holding only "page"; callers add their other keys to it.
     */
    private static RequestParams page(int page) {
        return new RequestParams("page", page);
    }

    private static RequestParams addAll(RequestParams params, String key, Iterable<Long> ids) {
        // add appends rather than replaces, so ids [4, 7] under "user[]" give user[]=4&user[]=7.
        // An empty list adds nothing.
        for (Long id : ids) params.add(key, String.valueOf(id));
        return params;
    }

    /** Requests an address as given; a relative one (an href of the API) is taken from ROOT. */
    public void get(String url, AsyncHttpResponseHandler h) {
        // An address containing "://" is sent as is. One like "/api/pins?page=2" has ROOT put in
        // front of it.
        authorizedClient().get(url.contains("://") ? url : ROOT + url, h);
    }

    /** One page of a list at an address as given. */
    public void get(String url, int page, AsyncHttpResponseHandler h) {
        authorizedClient().get(url.contains("://") ? url : ROOT + url, page(page), h);
    }

    public void customGETRequest(String path, RequestParams params, AsyncHttpResponseHandler h) {
        // The caller gives the path without its leading slash.
        doGet("/" + path, params, h);
    }

    // Users

    /** Sent with the caller's Context, which skips the offline check, so a failure always answers. */
    public void getCurrentUser(String token, Context ctx, AsyncHttpResponseHandler h) {
        authorizedClient().get(ctx, BASE_URL + "/users/me", null, h);
    }

    public void getUser(long userId, AsyncHttpResponseHandler h) {
        doGet("/users/" + userId, null, h);
    }

    public void getUserID(String token, long userId, AsyncHttpResponseHandler h) {
        getUser(userId, h);
    }

    /** Tagged and sent with a Context so that cancelRequestsByTAG("getUsers", …) finds it. */
    public void getUsers(String token, String username, int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("username", username);
        // The tag is set before sending so that the request can be found by it later.
        h.setTag("getUsers");
        authorizedClient().get(appCtx, BASE_URL + "/users", params, h);
    }

    public void setUserAvatar(String imageUrl, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/users/me", new RequestParams("avatar_url", imageUrl), h);
    }

    /** Saves the profile fields and the places that are set. */
    public void editUser(User user, AsyncHttpResponseHandler h) {
        // The varargs constructor reads alternating keys and values and turns each value into
        // text.
        RequestParams params = new RequestParams("first_name", user.getFirstName(), "second_name", user.getSecondName(),
                "username", user.getUsername(), "email", user.getEmail());
        // Unset places are left out of the request rather than sent empty.
        if (user.getCountry() != null) params.put("country", user.getCountry().getId());
        if (user.getProvinceLoc() != null) params.put("province", user.getProvinceLoc().getId());
        if (user.getCity() != null) params.put("city", user.getCity().getId());
        doPatch(appCtx, "/users/me", params, h);
    }

    public void getNotificationsNumber(String userId, String token, AsyncHttpResponseHandler h) {
        // Same path as getNotifications, narrowed by unread=1 instead of paged.
        doGet("/users/" + userId + "/notifications", new RequestParams("unread", 1), h);
    }

    public void getNotifications(String userId, int page, AsyncHttpResponseHandler h) {
        doGet("/users/" + userId + "/notifications", page(page), h);
    }

    public void reportUser(long reporterId, long userId, String reason, AsyncHttpResponseHandler h) {
        // The reason is the only difference from the two-argument overload below, which posts an
        // empty body.
        doPost("/users/" + userId + "/reports", new RequestParams("reason", reason), h);
    }

    public void reportUser(long reporterId, long userId, AsyncHttpResponseHandler h) {
        doPost("/users/" + userId + "/reports", new RequestParams(), h);
    }

    public void ignoreUser(long myId, long userId, AsyncHttpResponseHandler h) {
        doPost("/users/me/ignores", new RequestParams("user", userId), h);
    }

    public void getBlockedUsers(int page, AsyncHttpResponseHandler h) {
        doGet("/users/me/ignores", page(page), h);
    }

    public void deleteBlockedUser(long userId, AsyncHttpResponseHandler h) {
        doDelete("/users/me/ignores/" + userId, h);
    }

    public void getPresences(Long[] userIds, int page, AsyncHttpResponseHandler h) {
        // The array is wrapped as a list for addAll: page 1 with ids {3, 5} sends
        // page=1&user[]=3&user[]=5.
        doGet("/presences", addAll(page(page), "user[]", Arrays.asList(userIds)), h);
    }

    // Friendships

    public void getFriends(String token, long userId, int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        // accepted=1 narrows the user's friendships; getRelation below asks about one pair
        // instead.
        params.put("accepted", 1);
        doGet("/users/" + userId + "/friendships", params, h);
    }

    public void sendFriendRequest(String token, long myId, long otherId, AsyncHttpResponseHandler h) {
        doPost("/users/me/friendships", new RequestParams("friend", otherId), h);
    }

    public void acceptFriendRequest(String token, long initiatorId, long acceptorId, AsyncHttpResponseHandler h) {
        // The path names the initiator first and the acceptor second, the order that
        // deleteFriendship also uses.
        doPatch(appCtx, "/users/" + initiatorId + "/friendships/" + acceptorId, new RequestParams("accepted", 1), h);
    }

    public void deleteFriendship(long initiatorId, long friendId, String token, AsyncHttpResponseHandler h) {
        doDelete("/users/" + initiatorId + "/friendships/" + friendId, h);
    }

    public void getRelation(long myId, long otherId, AsyncHttpResponseHandler h) {
        doGet("/users/" + myId + "/relations/" + otherId, null, h);
    }

    // Categories and group lists

    public void getCategories(AsyncHttpResponseHandler h) {
        doGet("/categories", null, h);
    }

    public void getSuggestedGroups(int page, AsyncHttpResponseHandler h) {
        doGet("/suggested-groups", page(page), h);
    }

    public void getLatestGroups(int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("sort", "creationDate-");
        doGet("/bars", params, h);
    }

    public void getGroupsByCategories(List<Long> categoryIds, int page, AsyncHttpResponseHandler h) {
        // Any number of categories, one "category[]" entry each, unlike getGroupsByCategory which
        // sends one category with limit 1.
        doGet("/bars", addAll(page(page), "category[]", categoryIds), h);
    }

    public void getGroupsByCategory(long categoryId, AsyncHttpResponseHandler h) {
        doGet("/bars", new RequestParams("category[]", categoryId, "limit", 1), h);
    }

    public void getGroupsByName(String name, int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("name", name);
        doGet("/bars", params, h);
    }

    public void checkGroupName(String name, AsyncHttpResponseHandler h) {
        // name_exact, unlike the "name" filter of getGroupsByName.
        doGet("/bars", new RequestParams("name_exact", name), h);
    }

    public void followSuggestedGroups(String token, List<Long> groupIds, AsyncHttpResponseHandler h) {
        // One "bars[]" entry per id, all in a single request.
        doPost("/users/me/follows", addAll(new RequestParams(), "bars[]", groupIds), h);
    }

    public void getFollowedGroups(long userId, String token, int page, AsyncHttpResponseHandler h) {
        doGet("/users/" + userId + "/follows", page(page), h);
    }

    // A single group

    public void getGroup(String token, long barId, AsyncHttpResponseHandler h) {
        getGroup(barId, h);
    }

    public void getGroup(long barId, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId, null, h);
    }

    public void createGroup(String token, String name, int publish, long categoryId, AsyncHttpResponseHandler h) {
        doPost("/bars", new RequestParams("name", name, "publish", publish, "category", categoryId), h);
    }

    public void editGroup(String token, long groupId, String name, int publish, long categoryId, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + groupId, new RequestParams("name", name, "publish", publish, "category", categoryId), h);
    }

    public void setGroupAvatar(String imageUrl, long groupId, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + groupId, new RequestParams("avatar_url", imageUrl), h);
    }

    /** A pinId of -1 clears the broadcast. */
    public void setGroupBroadcast(String token, long barId, long pinId, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + barId, new RequestParams("broadcast_pin", pinId), h);
    }

    public void deleteGroup(String token, long groupId, AsyncHttpResponseHandler h) {
        doDelete("/bars/" + groupId, h);
    }

    // Members of a group

    public void getFollowers(long barId, int page, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId + "/followers", page(page), h);
    }

    public void searchFollowers(long barId, int page, String filter, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("username", filter);
        doGet("/bars/" + barId + "/followers", params, h);
    }

    /** Members whose ban in the group has not ended yet. */
    public void getBannedFollowers(long barId, int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("banned", 1);
        doGet("/bars/" + barId + "/followers", params, h);
    }

    public void getAdmin(long barId, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId + "/followers", new RequestParams("admin", 1), h);
    }

    public void getBannedUser(long userId, long barId, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId + "/followers/" + userId, null, h);
    }

    public void postFollower(String token, long barId, AsyncHttpResponseHandler h) {
        doPost("/bars/" + barId + "/followers", new RequestParams(), h);
    }

    public void postFollower(String token, long barId, String hash, AsyncHttpResponseHandler h) {
        doPost("/bars/" + barId + "/followers", new RequestParams("hash", hash), h);
    }

    public void deleteFollower(String token, long barId, AsyncHttpResponseHandler h) {
        doDelete("/bars/" + barId + "/followers/me", h);
    }

    public void setGroupMuted(long barId, boolean muted, AsyncHttpResponseHandler h) {
        // The varargs constructor sends the boolean as the text true or false; the two methods
        // below do the same with other keys.
        doPatch(appCtx, "/bars/" + barId + "/followers/me", new RequestParams("silent_notifications", muted), h);
    }

    /** notifyOn is true when message notifications are to be on. */
    public void setGroupNotificationsEnabled(long barId, boolean notifyOn, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + barId + "/followers/me", new RequestParams("notify_messages", notifyOn), h);
    }

    public void setGroupOwnerNotifications(long barId, boolean notify, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + barId + "/followers/me", new RequestParams("notify_owner_enters", notify), h);
    }

    /** Status 2 bans the user from the group for a day, 1 lifts the ban. */
    public void setUserBanStatus(long userId, long groupId, int status, AsyncHttpResponseHandler h) {
        doPatch(appCtx, "/bars/" + groupId + "/followers/" + userId, new RequestParams("ban", status), h);
    }

    // Visits and invitations

    public void getVisits(long userId, long barId, String token, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId + "/visits", new RequestParams("user", userId), h);
    }

    public void postVisit(String token, long userId, long barId, AsyncHttpResponseHandler h) {
        doPost("/bars/" + barId + "/visits", new RequestParams("user", userId), h);
    }

    public void patchVisits(Context ctx, long userId, long barId, int visitCount, String token, AsyncHttpResponseHandler h) {
        // Unlike the other PATCH calls, this one uses the caller's Context rather than appCtx.
        doPatch(ctx, "/bars/" + barId + "/visits/" + userId, new RequestParams("visit_count", visitCount), h);
    }

    public void getInvitation(String hash, AsyncHttpResponseHandler h) {
        doGet("/invitations/" + hash, null, h);
    }

    public void sendInvitations(String text, List<Long> userIds, AsyncHttpResponseHandler h) {
        // The two invitation calls differ only in chats, 1 here and 0 below.
        doPost("/invitations", addAll(new RequestParams("text", text, "chats", 1), "users[]", userIds), h);
    }

    public void sendInvitationsWithoutChats(String text, List<Long> userIds, AsyncHttpResponseHandler h) {
        doPost("/invitations", addAll(new RequestParams("text", text, "chats", 0), "users[]", userIds), h);
    }

    // Publications (pins), comments, likes, messages

    public void getPopulars(String token, int page, boolean mine, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        // followed=1 is added only for mine, so the two-argument overload asks for the unfiltered
        // list.
        if (mine) params.put("followed", 1);
        doGet("/pins", params, h);
    }

    public void getPopulars(String token, int page, AsyncHttpResponseHandler h) {
        getPopulars(token, page, false, h);
    }

    public void getPopularsHot(int page, AsyncHttpResponseHandler h) {
        doGet("/pins/hot", page(page), h);
    }

    public void getPinsFromGroup(String token, long barId, int page, AsyncHttpResponseHandler h) {
        doGet("/bars/" + barId + "/pins", page(page), h);
    }

    public void getPinsFromUser(String token, long userId, int page, AsyncHttpResponseHandler h) {
        doGet("/users/" + userId + "/pins", page(page), h);
    }

    public void getPin(long pinId, AsyncHttpResponseHandler h) {
        doGet("/pins/" + pinId, null, h);
    }

    public void getPublication(long pinId, AsyncHttpResponseHandler h) {
        getPin(pinId, h);
    }

    public void createPin(String token, long messageId, long userId, long groupId, AsyncHttpResponseHandler h) {
        // Without "parent", whereas postPin below adds one to post a reply.
        doPost("/pins", new RequestParams("message", messageId, "bar", groupId), h);
    }

    /** A reply (comment) to the pin parentPinId. */
    public void postPin(long parentPinId, long messageId, String token, long userId, long barId, AsyncHttpResponseHandler h) {
        doPost("/pins", new RequestParams("message", messageId, "bar", barId, "parent", parentPinId), h);
    }

    public void deletePin(long pinId, AsyncHttpResponseHandler h) {
        doDelete("/pins/" + pinId, h);
    }

    public void getComments(long pinId, int page, AsyncHttpResponseHandler h) {
        doGet("/pins/" + pinId + "/replies", page(page), h);
    }

    public void getLikes(long pinId, AsyncHttpResponseHandler h) {
        doGet("/pins/" + pinId + "/likes", null, h);
    }

    public void createLike(long userId, long pinId, AsyncHttpResponseHandler h) {
        doPost("/pins/" + pinId + "/likes", new RequestParams(), h);
    }

    public void deleteLike(long userId, long pinId, AsyncHttpResponseHandler h) {
        // The like is addressed as "me", so the header's user is the one whose like is removed.
        doDelete("/pins/" + pinId + "/likes/me", h);
    }

    public void reportPost(long userId, long pinId, AsyncHttpResponseHandler h) {
        doPost("/pins/" + pinId + "/reports", new RequestParams(), h);
    }

    public void postMessage(String text, String token, AsyncHttpResponseHandler h) {
        doPost("/messages", new RequestParams("text", text), h);
    }

    /** An attachment of -1 means a message without a resource. */
    public void createMessage(String token, long attachment, String text, AsyncHttpResponseHandler h) {
        doPost("/messages", new RequestParams("text", text, "attachment", attachment), h);
    }

    // Web resources and uploads

    public void getWebResource(String url, AsyncHttpResponseHandler h) {
        doGet("/resources", new RequestParams("url", url), h);
    }

    public void createWebResorceImage(String token, String imageUrl, AsyncHttpResponseHandler h) {
        doPost("/resources", new RequestParams("type", "image", "url", imageUrl), h);
    }

    public void createWebResorceVideo(String token, Link link, AsyncHttpResponseHandler h) {
        doPost("/resources", new RequestParams("type", "video", "url", link.getUrl(), "url_iframe", link.getiFrame(),
                "thumbnail", link.getImage(), "title", link.getTitle(), "description", link.getDescr(),
                "provider", link.getName()), h);
    }

    public void createAvatar(File image, AsyncHttpResponseHandler h) throws FileNotFoundException {
        createImage(image, h);
    }

    public void createImage(File image, AsyncHttpResponseHandler h) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // Sent as a multipart file part; put throws FileNotFoundException when the file cannot be
        // opened, before any request is made.
        params.put("file", image);
        doPost("/upload", params, h);
    }

    /** The server fetches the remote image and answers like an upload. */
    public void createImage(String imageUrl, AsyncHttpResponseHandler h) {
        // Same path as the File overload, but the parameter holds the image address instead of
        // file content.
        doPost("/upload", new RequestParams("file", imageUrl), h);
    }

    // Private chats

    public void getLastMessFriendsList(String token, int page, AsyncHttpResponseHandler h) {
        doGet("/private-chats", page(page), h);
    }

    public void getPrivateChatMessages(int page, String token, long groupId, AsyncHttpResponseHandler h) {
        doGet("/private-chats/" + groupId + "/messages", page(page), h);
    }

    public void sendPrivateMessage(String text, long partnerId, AsyncHttpResponseHandler h) {
        doPost("/private-messages", new RequestParams("text", text, "user", partnerId), h);
    }

    // Locations

    public void getCountries(String token, AsyncHttpResponseHandler h) {
        doGet("/countries", null, h);
    }

    public void getProvince(long countryId, String token, AsyncHttpResponseHandler h) {
        doGet("/countries/" + countryId + "/provinces", null, h);
    }

    public void getCity(long provinceId, int page, String token, AsyncHttpResponseHandler h) {
        // Cities are paged, while countries and provinces are fetched in one request.
        doGet("/provinces/" + provinceId + "/cities", page(page), h);
    }

    // Outside services, answered by the app server

    public void loadImages(String query, int page, AsyncHttpResponseHandler h) {
        RequestParams params = page(page);
        params.put("q", query);
        doGet("/ext/image-search", params, h);
    }

    public void loadLink(String url, AsyncHttpResponseHandler h) {
        doGet("/ext/oembed", new RequestParams("url", url), h);
    }

    /** A null pageToken asks for the first page. */
    public void searchVideos(String query, String pageToken, AsyncHttpResponseHandler h) {
        RequestParams params = new RequestParams("q", query);
        params.put("pageToken", pageToken);
        doGet("/ext/youtube/search", params, h);
    }

    public void getVideoDetails(String[] videoIds, String pageToken, AsyncHttpResponseHandler h) {
        // The ids are sent as one comma-separated value: {"a", "b"} becomes "a,b".
        RequestParams params = new RequestParams("id", TextUtils.join(",", videoIds));
        params.put("pageToken", pageToken);
        doGet("/ext/youtube/videos", params, h);
    }

    /** Answers like Giphy's search: data[].id, images.fixed_width.{url, width, height}. */
    public void searchGifs(String query, AsyncHttpResponseHandler h) {
        doGet("/ext/giphy/search", new RequestParams("q", query), h);
    }

    /** Answers {"shortLink": "..."} for the given long link. */
    public void shortenLink(String longLink, AsyncHttpResponseHandler h) {
        doPost("/ext/shorten", new RequestParams("longLink", longLink), h);
    }
}
