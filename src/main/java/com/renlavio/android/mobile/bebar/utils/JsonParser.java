/*
 * Converts JSON responses from the app's server and from media search services into model objects
 * such as publications, groups, users, comments, chat messages and notifications. Methods that
 * return a value parse on the caller's thread, while void methods take a listener, parse inside an
 * AsyncTask on the thread pool and call the listener from the main thread. Higher-level parsers
 * build on shared helpers: parseMessage and parseMessageContent for post content, parseGroup and
 * parseUser for the embedded group and sender, parseLikesArray for likes, and link helpers that
 * read an id from the last path segment of an href. Most methods catch JSONException, print it,
 * and return the partial result, null, an empty value or -1. Like and ownership checks compare
 * against the userId stored in default SharedPreferences.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Comment;
import com.renlavio.android.mobile.bebar.model.Friendship;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Link;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.Notification;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.model.PrivateMessage;
import com.renlavio.android.mobile.bebar.model.Resource;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.UserMention;
import com.renlavio.android.mobile.bebar.model.media.GifItem;
import com.renlavio.android.mobile.bebar.model.media.ImageItem;
import com.renlavio.android.mobile.bebar.model.media.VideoItem;
import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Like;
import com.renlavio.android.mobile.bebar.model.publication.Message;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and callback interfaces and keeps no fields. The asynchronous parsers
 * share nothing but the listener passed in and the stored user id they read from preferences.
 */
public class JsonParser {

    /**
     * Receives the list built by an asynchronous parser, on the main thread, from onPostExecute
     * or, for batched delivery, from onProgressUpdate.
     */
    public interface OnListParsedListener<T> {
        void onDataParsed(List<T> data);
    }

    /**
     * Callback shape for delivering one parsed object rather than a list.
     */
    public interface OnObjectParsedListener<T> {
        void onDataParsed(T data);
    }

    /**
     * Same single-method shape as OnListParsedListener, taking a List.
     */
    public interface OnFullListParsedListener<T> {
        void onDataParsed(List<T> data);
    }


    /**
     * Parses a paged publication response on a background thread and hands the list to the
     * listener on the main thread. The body must be an object with _embedded.items. An item is
     * dropped when its message is missing, has no resource or has an empty resource image, or when
     * its group cannot be parsed. A JSONException outside the likes lookup ends the loop, so the
     * listener gets the publications built before the failing item.
     */
    public static void parseMyGroupPublications(final String json, final OnListParsedListener<Publication> listener) {
        new AsyncTask<String, Void, Void>() {
            // Filled in doInBackground and read in onPostExecute; AsyncTask runs these two in
            // order and makes the list visible to the second, so no locking is used.
            List<Publication> pubs = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                try {
                    // The raw string arrives as params[0]. A missing _embedded or items key throws
                    // here, and the listener then receives an empty list.
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        long id = item.getLong("id");
                        long date = Utils.parseDate(item.getString("creation_date"));
                        // The item's own _embedded object is handed to parseMessage, parseGroup
                        // and the sender lookup as text, so each helper reparses it independently.
                        Message message = parseMessage(item.getJSONObject("_embedded").toString());
                        // Image-less publications are skipped. The order of the checks avoids
                        // calling getImage on a null message or resource.
                        if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                            continue;
                        Group group = parseGroup(item.getJSONObject("_embedded").toString());
                        if(group == null)
                            continue;
                        // The sender object is required; without it getJSONObject throws and the
                        // whole loop ends.
                        User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                        long likes = item.getLong("like_count");
                        // view_count may be a boolean instead of a number. A boolean becomes 0;
                        // anything else goes through its string form, so 42 and "42" both yield
                        // 42.
                        Object v = item.get("view_count");
                        long views;
                        if (v instanceof Boolean)
                            views = 0;
                        else
                            views = Long.parseLong(String.valueOf(v));
                        // comment_count and repin_count are required; a missing one ends the loop
                        // with the publications built so far.
                        long comments = item.getLong("comment_count");
                        long repins = item.getLong("repin_count");
                        // has() guards the optional flag, so a response without it reads as not
                        // reported instead of throwing.
                        boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                        Publication pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                        pub.setReported(isReported);
                        boolean isLiked = item.has("is_liked_by_user") && item.getBoolean("is_liked_by_user");
                        pub.setMyLike(isLiked);
                        // Likes are optional: a missing likes array is swallowed here, and the
                        // publication is still added without a like list.
                        try {
                            List<Like> likeList = parseLikesArray(item.getJSONArray("likes"));
                            pub.setLikeList(likeList);
                        }
                        catch (JSONException ignored) {
                        }
                        pubs.add(pub);
                    }
                } catch (JSONException e) {
                    // Only the stack trace is printed; the partial list is still delivered.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread once doInBackground returns, even after a parse failure,
                // with a possibly empty list.
                listener.onDataParsed(pubs);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Same per-item build as parseMyGroupPublications, except that a group that fails to parse
     * does not skip the item.
     */
    public static void parseAllGroupPublications(final String json, final OnListParsedListener<Publication> listener) {
        new AsyncTask<String, Void, Void>() {
            List<Publication> pubs = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        long id = item.getLong("id");
                        long date = Utils.parseDate(item.getString("creation_date"));
                        Message message = parseMessage(item.getJSONObject("_embedded").toString());
                        if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                            continue;
                        // No null check follows, so a group that fails to parse leaves the
                        // publication's group null.
                        Group group = parseGroup(item.getJSONObject("_embedded").toString());
                        User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                        long likes = item.getLong("like_count");
                        Object v = item.get("view_count");
                        long views;
                        if (v instanceof Boolean)
                            views = 0;
                        else
                            views = Long.parseLong(String.valueOf(v));
                        long comments = item.getLong("comment_count");
                        long repins = item.getLong("repin_count");
                        boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                        Publication pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                        pub.setReported(isReported);
                        boolean isLiked = item.has("is_liked_by_user") && item.getBoolean("is_liked_by_user");
                        pub.setMyLike(isLiked);
                        try {
                            List<Like> likeList = parseLikesArray(item.getJSONArray("likes"));
                            pub.setLikeList(likeList);
                        }
                        catch (JSONException ignored) {
                        }
                        pubs.add(pub);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(pubs);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Applies the same item rules as parseMyGroupPublications. Image-less messages and unparsable
     * groups are skipped, view_count booleans become 0, and a missing likes array is tolerated.
     */
    public static void parseUserPublications(final String json, final OnListParsedListener<Publication> listener) {
        new AsyncTask<String, Void, Void>() {
            List<Publication> pubs = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        long id = item.getLong("id");
                        long date = Utils.parseDate(item.getString("creation_date"));
                        Message message = parseMessage(item.getJSONObject("_embedded").toString());
                        if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                            continue;
                        Group group = parseGroup(item.getJSONObject("_embedded").toString());
                        if(group == null)
                            continue;
                        User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                        long likes = item.getLong("like_count");
                        Object v = item.get("view_count");
                        long views;
                        if (v instanceof Boolean)
                            views = 0;
                        else
                            views = Long.parseLong(String.valueOf(v));
                        long comments = item.getLong("comment_count");
                        long repins = item.getLong("repin_count");
                        boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                        Publication pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                        pub.setReported(isReported);
                        boolean isLiked = item.has("is_liked_by_user") && item.getBoolean("is_liked_by_user");
                        pub.setMyLike(isLiked);
                        try {
                            List<Like> likeList = parseLikesArray(item.getJSONArray("likes"));
                            pub.setLikeList(likeList);
                        }
                        catch (JSONException ignored) {
                        }
                        pubs.add(pub);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(pubs);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Same parsing as parseUserPublications, applied to a group's feed. The listener receives the
     * list on the main thread after doInBackground finishes.
     */
    public static void parseGroupPublications(final String json, final OnListParsedListener<Publication> listener) {

        new AsyncTask<String, Void, Void>() {
            List<Publication> pubs = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {

                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject item = items.getJSONObject(i);
                        long id = item.getLong("id");
                        long date = Utils.parseDate(item.getString("creation_date"));
                        Message message = parseMessage(item.getJSONObject("_embedded").toString());
                        if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                            continue;
                        Group group = parseGroup(item.getJSONObject("_embedded").toString());
                        if(group == null)
                            continue;
                        User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                        long likes = item.getLong("like_count");
                        Object v = item.get("view_count");
                        long views;
                        if (v instanceof Boolean)
                            views = 0;
                        else
                            views = Long.parseLong(String.valueOf(v));
                        long comments = item.getLong("comment_count");
                        long repins = item.getLong("repin_count");
                        boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                        Publication pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                        pub.setReported(isReported);
                        boolean isLiked = item.has("is_liked_by_user") && item.getBoolean("is_liked_by_user");
                        pub.setMyLike(isLiked);
                        try {
                            List<Like> likeList = parseLikesArray(item.getJSONArray("likes"));
                            pub.setLikeList(likeList);
                        }
                        catch (JSONException ignored) {
                        }
                        pubs.add(pub);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(pubs);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

    }


    /**
     * Synchronous single-item variant. Unlike the list parsers, it keeps publications whose
     * resource image is empty and does not require a group. Returns null when the JSON is
     * malformed, when the message or resource is missing, or when any required count is absent.
     */
    public static Publication parsePublication(String json) {
        Publication pub = null;
        JSONObject item;
        try {
            item = new JSONObject(json);
            long id = item.getLong("id");
            long date = Utils.parseDate(item.getString("creation_date"));
            Message message = parseMessage(item.getJSONObject("_embedded").toString());
            if(message == null || message.getResource() == null)
                return pub;

            Group group = parseGroup(item.getJSONObject("_embedded").toString());
            User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
            long likes = item.getLong("like_count");
            // getLong accepts numbers and numeric strings, so for integral values this ternary
            // treats view_count the same way as the string route in the list parsers.
            long views = item.get("view_count") instanceof Boolean ? 0 : item.getLong("view_count");
            long comments = item.getLong("comment_count");
            long repins = item.getLong("repin_count");
            boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
            pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
            pub.setReported(isReported);
            boolean isLiked = item.has("is_liked_by_user") && item.getBoolean("is_liked_by_user");
            pub.setMyLike(isLiked);

        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here keeps the likes step below from running with pub still null, and it
            // lets the compiler treat item as assigned there.
            return pub;
        }
        // Likes are read after the main try, so a missing likes array leaves the already built
        // publication intact.
        try {
            List<Like> likeList = parseLikesArray(item.getJSONArray("likes"));
            pub.setLikeList(likeList);
        }
        catch (JSONException ignored) {
        }
        return pub;
    }

    /**
     * Builds a publication embedded in a notification. Only the message has to parse; its resource
     * may be null and its group may come back null. The liked flag and like list are not read.
     */
    public static Publication parsePublicationNote(String json) {
        Publication pub = null;
        try {
            JSONObject item = new JSONObject(json);
            long id = item.getLong("id");
            long date = Utils.parseDate(item.getString("creation_date"));
            Message message = parseMessage(item.getJSONObject("_embedded").toString());
            if(message != null) {
                Group group = parseGroup(item.getJSONObject("_embedded").toString());
                User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                long likes = item.getLong("like_count");
                long views = item.get("view_count") instanceof Boolean ? 0 : item.getLong("view_count");
                long comments = item.getLong("comment_count");
                long repins = item.getLong("repin_count");
                boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                pub.setReported(isReported);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pub;
    }

    /**
     * Single-item version of the feed rules. Returns null when the message, its resource, the
     * resource image or the group is missing; otherwise fills every field except the liked flag
     * and likes.
     */
    public static Publication parsePublicationRepin(String json) {
        Publication pub = null;
        try {
            JSONObject item = new JSONObject(json);

            long id = item.getLong("id");
            long date = Utils.parseDate(item.getString("creation_date"));

            Message message = parseMessage(item.getJSONObject("_embedded").toString());
            if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                return pub;

            Group group = parseGroup(item.getJSONObject("_embedded").toString());
            if(group == null)
                return pub;
            User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
            long likes = item.getLong("like_count");
            Object v = item.get("view_count");
            long views;
            if (v instanceof Boolean)
                views = 0;
            else
                views = Long.parseLong(String.valueOf(v));
            long comments = item.getLong("comment_count");
            long repins = item.getLong("repin_count");
            boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");

            pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
            pub.setReported(isReported);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pub;
    }

    /**
     * Parses a top-level JSON array of publications, not the _embedded wrapper, synchronously and
     * with the same skip rules as the feed parsers. Liked state and like lists are not filled.
     */
    public static List<Publication> parsePublicationsRepins(String json) {
        List<Publication> pubs = new ArrayList<>();

        try {
            // A body that is not an array throws here, and the empty list is returned.
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                long id = item.getLong("id");
                long date = Utils.parseDate(item.getString("creation_date"));

                Message message = parseMessage(item.getJSONObject("_embedded").toString());
                if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                    continue;
                Group group = parseGroup(item.getJSONObject("_embedded").toString());
                if(group == null)
                    continue;
                User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                long likes = item.getLong("like_count");

                Object v = item.get("view_count");
                long views;
                if (v instanceof Boolean)
                    views = 0;
                else
                    views = Long.parseLong(String.valueOf(v));
                long comments = item.getLong("comment_count");
                long repins = item.getLong("repin_count");
                boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");

                Publication pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                pub.setReported(isReported);

                pubs.add(pub);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pubs;
    }

    /**
     * Parses a group's broadcast publication. Like parsePublicationNote, it needs only a message,
     * so text-only broadcasts without a resource are kept.
     */
    public static Publication parseBroadcast(String json) {
        Publication pub = null;
        try {
            JSONObject item = new JSONObject(json);
            long id = item.getLong("id");
            long date = Utils.parseDate(item.getString("creation_date"));
            Message message = parseMessage(item.getJSONObject("_embedded").toString());
            if(message != null){
                Group group = parseGroup(item.getJSONObject("_embedded").toString());
                User sender = parseUser(item.getJSONObject("_embedded").getJSONObject("sender").toString());
                long likes = item.getLong("like_count");
                long views = item.get("view_count") instanceof Boolean ? 0 : item.getLong("view_count");
                long comments = item.getLong("comment_count");
                long repins = item.getLong("repin_count");
                boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");
                pub = new Publication(id, date, likes, views, comments, repins, message, sender, group);
                pub.setReported(isReported);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pub;
    }

    /**
     * Reads the object under the given JSON's message key. Text is optional and HTML-unescaped, so
     * "&amp;" becomes "&". The attachment, when present, is parsed by parseMessageContent. Returns
     * null when message or its id is missing; the id in the failure log stays -1 if the failure
     * happened before the id was read.
     */
    public static Message parseMessage(String json) {
        Message message = null;
        long id = -1;
        try {
            JSONObject mes = new JSONObject(json).getJSONObject("message");
            id = mes.getLong("id");
            String text = "";
            if(mes.has("text"))
                text = StringEscapeUtils.unescapeHtml4(mes.getString("text"));
            Content res = null;
            // attachment is read with getString, so an object value is turned into its JSON text
            // and then reparsed.
            if(mes.has("attachment"))
                res = parseMessageContent(mes.getString("attachment"));
            // type 3 is a link: its title stands in for an empty text
            if(res != null && res.getType() == 3) {
                if (!res.getTitle().isEmpty() && text.isEmpty())
                    text = res.getTitle();
            }
            // Trimming happens after the title fallback, so a text of " " is not replaced by the
            // title but ends up empty.
            text = text.trim();
            message = new Message(id, text, res);
        } catch (JSONException e) {
            Utils.log("Message parse " + id, e.getMessage());
        }
        return message;
    }

    /**
     * Turns an attachment object into a Content. The type string chooses image, video or link, and
     * a .gif file upgrades the result to GIF. Optional title, description and provider default to
     * empty strings, and the raw JSON is kept in the Content as well. Returns null if the id or
     * type is missing, or if the url or thumbnail required by the chosen branch is missing.
     */
    public static Content parseMessageContent(String json) {
        Content res = null;
        try {
            JSONObject r = new JSONObject(json);
            long id = r.getLong("id");
            String url = "";
            String image = "";
            String title = "";
            String descr = "";
            // content types: 0 image, 1 video, 2 gif, 3 link
            int type;
            String provider = "";
            if (r.getString("type").equals("image")) {
                type = Content.IMAGE;
                if(r.has("path")) {
                    String path = r.getString("path");
                    // A path without "://" is relative and gets HttpClient.ROOT_IMG prepended, so
                    // "img/a.png" becomes ROOT_IMG + "img/a.png". A value containing a scheme is
                    // used unchanged.
                    if(!path.contains("://"))
                        image = HttpClient.ROOT_IMG + r.getString("path");
                    else
                        image = r.getString("path");
                }
                else
                    image = r.getString("url");
                // Any image containing ".gif" anywhere, such as "a.gif?w=100", is typed as GIF.
                if (image.endsWith(".gif") || image.contains(".gif"))
                    type = Content.GIF;
            }
            else if (r.getString("type").equals("video")) {
                type = Content.VIDEO;
                // getVideoUrl URL-decodes url_iframe, so "%2Fembed%2F1" becomes "/embed/1". A
                // missing url_iframe throws, and the whole Content becomes null.
                url = getVideoUrl(r.toString());
                image = r.getString("thumbnail");
                // For videos, only a thumbnail that ends in .gif switches the type to GIF, unlike
                // the contains test used for images.
                if (image.endsWith(".gif"))
                    type = Content.GIF;
            } else {
                // Every type other than image and video, including unknown ones, is stored as the
                // link type, with url required and the thumbnail optional.
                type = 3;
                url = r.getString("url");
                if(r.has("thumbnail"))
                    image = r.getString("thumbnail");
            }
            if (r.has("title"))
                title = r.getString("title");
            // Only the description is HTML-unescaped; the title is stored as received.
            if (r.has("description"))
                descr = StringEscapeUtils.unescapeHtml4(r.getString("description"));

            if (r.has("provider"))
                provider = r.getString("provider");

            res = new Content(id, type, title, descr, url, provider, image, r.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Builds Like entries from an already extracted array and marks those whose user link belongs
     * to the stored userId. The slash prefix keeps the suffix match exact: for userId 12,
     * ".../users/12" matches but ".../users/112" does not. With no stored id the suffix is "/-1".
     * A malformed entry stops the loop, and the likes read so far are returned.
     */
    public static List<Like> parseLikesArray(JSONArray likesArray) {
        List<Like> likes = new ArrayList<>();
        // The application context from BeBarApp is used because this helper takes no Context
        // parameter.
        Context context = BeBarApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myId = "/"+String.valueOf(prefs.getLong("userId", -1));
        try {
            for (int i = 0; i < likesArray.length(); i++) {
                JSONObject like = likesArray.getJSONObject(i);
                boolean isMy = like.getJSONObject("_links").getJSONObject("user").getString("href").endsWith(myId);
                likes.add(new Like(like.getLong("id"), isMy));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return likes;
    }

    /**
     * Same ownership test as parseLikesArray, but for a paged response and with the caller
     * supplying the user id as text; "12" becomes the suffix "/12".
     */
    public static List<Like> parseLikes(String json, String myId) {
        myId = "/" + myId;
        List<Like> likes = new ArrayList<>();

        try {
            JSONArray l = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            for (int i = 0; i < l.length(); i++) {

                JSONObject like = l.getJSONObject(i);
                String userLink = like.getJSONObject("_links").getJSONObject("user").getString("href");
                boolean isMy = userLink.endsWith(myId);
                likes.add(new Like(like.getLong("id"), isMy));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return likes;
    }

    /**
     * Builds the compact User used inside publications, comments and notifications. id,
     * creation_date, username, first_name, second_name and slug are required, and any missing one
     * makes the result null. date_of_birth is optional and stays -1; a missing avatar_url gives an
     * empty avatar.
     */
    public static User parseUser(String json) {
        User user = null;
        try {
            JSONObject u = new JSONObject(json);
            long id = u.getLong("id");
            long date = Utils.parseDate(u.getString("creation_date"));
            String username = u.getString("username");
            String firstName = u.getString("first_name");
            String secondName = u.getString("second_name");
            long birthDate = -1;
            if(u.has("date_of_birth"))
                birthDate = Utils.parseDate(u.getString("date_of_birth"));
            String avatar = parseUserImage(u.toString());
            String slug = u.getString("slug");
            boolean isReported = u.has("is_reported_by_user") && u.getBoolean("is_reported_by_user");
            user = new User(id, date, username, firstName, secondName, birthDate, avatar, slug);
            user.setReported(isReported);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }


    /**
     * Fuller profile variant. Adds email (empty by default), sex ("na" by default) and the
     * friendship flag, and passes null for the two constructor slots the compact form lacks.
     */
    public static User parseUserFull(String json) {
        User user = null;
        try {
            JSONObject u = new JSONObject(json);
            long id = u.getLong("id");
            long date = Utils.parseDate(u.getString("creation_date"));
            String username = u.getString("username");
            String firstName = u.getString("first_name");
            String secondName = u.getString("second_name");
            String email = "";
            if(u.has("email"))
                email = u.getString("email");
            long birthDate = -1;
            if(u.has("date_of_birth"))
                birthDate = Utils.parseDate(u.getString("date_of_birth"));
            String avatar = parseUserImage(u.toString());
            String slug = u.getString("slug");
            String sex = "na";
            if(u.has("sex"))
                sex = u.getString("sex");
            boolean isReported = u.has("is_reported_by_user") && u.getBoolean("is_reported_by_user");
            boolean isFriend = u.has("is_friend_with_user") && u.getBoolean("is_friend_with_user");

            user = new User(id, date, username, firstName, secondName, birthDate, avatar, null, slug, null, email, sex);
            user.setReported(isReported);
            user.setMyFriend(isFriend);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Parses a user listing off the main thread, leaving out the current user and anyone already a
     * friend, and delivers the rest on the main thread. The caller's Context is used only to read
     * the stored userId. With none stored the id is -1, so only an entry with id -1 would be
     * excluded by that check.
     */
    public static void parseUsers(String json, final Context context, final OnListParsedListener<User> listener) {
        new AsyncTask<String, Void, Void>() {
            List<User> users = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long myId  = prefs.getLong("userId", -1);
                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject u = items.getJSONObject(i);
                        long id = u.getLong("id");
                        // Compared against the stored userId so the current account does not
                        // appear in its own results.
                        if(id == myId)
                            continue;

                        boolean isFriend = u.has("is_friend_with_user") && u.getBoolean("is_friend_with_user");
                        if(isFriend)
                            continue;
                        long date = Utils.parseDate(u.getString("creation_date"));
                        String username = u.getString("username");
                        String firstName = u.getString("first_name");
                        String secondName = u.getString("second_name");
                        String email = "";
                        if (u.has("email"))
                            email = u.getString("email");
                        long birthDate = -1;
                        if (u.has("date_of_birth"))
                            birthDate = Utils.parseDate(u.getString("date_of_birth"));
                        String avatar = parseUserImage(u.toString());
                        String slug = u.getString("slug");
                        String sex = "na";
                        if (u.has("sex"))
                            sex = u.getString("sex");
                        boolean isReported = u.has("is_reported_by_user") && u.getBoolean("is_reported_by_user");


                        User user = new User(id, date, username, firstName, secondName, birthDate, avatar, null, slug, null, email, sex);
                        user.setReported(isReported);
                        // Friends were skipped above, so isFriend is false for every user added
                        // here.
                        user.setMyFriend(isFriend);
                        users.add(user);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(users);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Parses a group given directly or wrapped under a bar key. The category name is original_name
     * with underscores removed, so "night_life" becomes "nightlife". If id, creation_date, name or
     * the embedded category is missing, the result is null, which the feed parsers treat as a
     * reason to skip. A slug or _links missing after construction still returns the Group, without
     * a slug or broadcast id.
     */
    public static Group parseGroup(String json) {
        Utils.log("FOLLOWED", json);
        Group group = null;
        try {
            JSONObject item = new JSONObject(json);
            // Rewrapping the bar object means the fields below are read from the group itself,
            // whichever shape was passed.
            if (item.has("bar"))
                item = new JSONObject(item.getJSONObject("bar").toString());
            JSONObject category;
            category = item.getJSONObject("_embedded").getJSONObject("category");

            long id = item.getLong("id");
            long startDate = Utils.parseDate(item.getString("creation_date"));
            String name = item.getString("name");
            String image = parseGroupImage(item.toString());
            String catName = category.getString("original_name").replaceAll("_", "");
            // A missing num_followers counts as 1 follower rather than 0.
            long followers = item.has("num_followers") ? item.getInt("num_followers") : 1;
            boolean followed_by_user = false;
            if(item.has("is_followed_by_user"))
              followed_by_user = item.getBoolean("is_followed_by_user");
            // Publishing permission is always set to true here; nothing in the JSON controls it.
            boolean is_allowed = true;
            // getGroupType and getOwnerId each reparse the group's text, and fall back to
            // Group.PUBLIC and -1 when their link is missing.
            int groupType = getGroupType(item.toString());

            group = new Group(id, name, image, catName);
            group.setAllowedToPublish(is_allowed);
            group.setFollowers((int) followers);
            group.setFollowed(followed_by_user);
            group.setGroupType(groupType);
            group.setCreationDate(startDate);
            group.setAdminId(getOwnerId(item.toString()));

            String slug = item.getString("slug");
            group.setSlug(slug);

            // broadcastPin is optional. The last path segment of its href becomes the broadcast
            // id, so ".../pins/57" gives 57.
            if(item.getJSONObject("_links").has("broadcastPin")) {
                group.setBroadcastId(parseIdFromLink(
                        item.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return group;
    }

    /**
     * Parses a standalone group response. Unlike parseGroup, it does not unwrap bar, requires
     * is_followed_by_user and sets no creation date. The owner id is read from the original json,
     * which is the same object as item. A missing _links after construction returns the Group
     * without a broadcast id or group type.
     */
    public static Group parseSingleGroup(String json) {
        Group  group = null;
        try{
            JSONObject item = new JSONObject(json);
            JSONObject category = item.getJSONObject("_embedded").getJSONObject("category");
            long id = item.getLong("id");
            String name = item.getString("name");
            String slug = item.getString("slug");
            String image = parseGroupImage(item.toString());
            String catName = category.getString("original_name").replaceAll("_", "");
            long followers = item.has("num_followers") ? item.getInt("num_followers"): 1;
            boolean followed_by_user = item.getBoolean("is_followed_by_user");
            boolean is_allowed = true;
            int groupType = getGroupType(item.toString());

            group = new Group(id,name,image, catName);
            group.setAllowedToPublish(is_allowed);
            group.setSlug(slug);
            group.setFollowers((int) followers);
            group.setFollowed(followed_by_user);
            group.setAdminId(getOwnerId(json));

            if(item.getJSONObject("_links").has("broadcastPin")) {
                group.setBroadcastId(parseIdFromLink(
                        item.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
            }
            group.setGroupType(groupType);

        }catch(JSONException e){
            e.printStackTrace();

        }
        return group;
    }

    /**
     * Compares the last segment of _links.owner.href with myId; ".../users/12" with myId 12 gives
     * true. A missing owner link gives false.
     */
    public static boolean isOwner(String json, long myId) {
        boolean isAdmin = false;
        try {
            String[] parts = new JSONObject(json).getJSONObject("_links")
                    .getJSONObject("owner").getString("href").split("/");
            long admId = Long.parseLong(parts[parts.length - 1]);
            if (myId == admId)
                isAdmin = true;
            else
                isAdmin = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isAdmin;
    }

    /**
     * Reads the group type as the last segment of _links.groupType.href, so ".../types/2" yields
     * 2. A missing link leaves Group.PUBLIC.
     */
    public static int getGroupType(String json) {
        int type = Group.PUBLIC;
        try {
            String[] parts = new JSONObject(json).getJSONObject("_links")
                    .getJSONObject("groupType").getString("href").split("/");
            type = Integer.parseInt(parts[parts.length - 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Returns the owner's user id from the last segment of _links.owner.href, or -1 when the link
     * is absent.
     */
    public static long getOwnerId(String json) {
        long admId = -1;
        try {
            String[] parts = new JSONObject(json).getJSONObject("_links")
                    .getJSONObject("owner").getString("href").split("/");
            admId = Long.parseLong(parts[parts.length - 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return admId;
    }

    /**
     * Parses a list of groups on a background thread. Category names are localized through
     * Categories.getCategory, using the category's translation_key and the device language. Each
     * item needs id, name, slug, is_followed_by_user and _links. One failing item stops the loop,
     * and the groups built before it are delivered.
     */
    public static void parseGroups(String json, final OnListParsedListener<Group> listener) {
        new AsyncTask<String, Void, Void>() {

            List<Group> groups = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject item = items.getJSONObject(i);

                        JSONObject category;
                        // A group may carry its category directly or only inside an embedded bar;
                        // the second lookup covers the bar case. If both are missing, the
                        // exception ends the whole loop.
                        try {
                            category = item.getJSONObject("_embedded").getJSONObject("category");
                        } catch (JSONException e) {
                            category = item.getJSONObject("_embedded").getJSONObject("bar").getJSONObject("_embedded").getJSONObject("category");
                        }
                        long id = item.getLong("id");
                        String name = item.getString("name");
                        String image = parseGroupImage(item.toString());
                        String catName = Categories.getCategory(category.getString("translation_key"), Locale.getDefault().getLanguage());
                        int followerCount = item.has("num_followers") ? item.getInt("num_followers") : 1;
                        boolean isFollowed = item.getBoolean("is_followed_by_user");
                        boolean is_allowed = true;
                        int groupType = getGroupType(item.toString());
                        Group group = new Group(id, name, image, catName,  followerCount, isFollowed);
                        group.setAllowedToPublish(is_allowed);
                        group.setAdminId(getOwnerId(item.toString()));
                        if (item.getJSONObject("_links").has("broadcastPin")) {
                            group.setBroadcastId(parseIdFromLink(
                                    item.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
                        }
                        group.setGroupType(groupType);
                        String slug = item.getString("slug");
                        group.setSlug(slug);
                        // Slug is read last, so a missing slug drops this group after all its
                        // other fields were parsed.
                        groups.add(group);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(groups);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

    }


    /**
     * Synchronous parse of suggestion results in which each item wraps its group under
     * _embedded.bar. Groups start as not followed, take is_followed_by_user when it is present,
     * and are all marked selected. A failure on any item ends the loop and returns the groups
     * collected so far.
     */
    public static List<Group> parseSuggestedGroups(String json) {

        List<Group> groups = new ArrayList<>();

        try {
            JSONArray items = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {

                JSONObject item = items.getJSONObject(i).getJSONObject("_embedded").getJSONObject("bar");
                JSONObject category = item.getJSONObject("_embedded").getJSONObject("category");
                long id = item.getLong("id");
                String name = item.getString("name");
                String image = parseGroupImage(item.toString());
                String catName = Categories.getCategory(category.getString("translation_key"), Locale.getDefault().getLanguage());
                int followerCount = item.has("num_followers") ? item.getInt("num_followers") : 1;
                boolean is_allowed = true;
                int groupType = getGroupType(item.toString());
                Group group = new Group(id, name, image, catName, followerCount, false);
                group.setAllowedToPublish(is_allowed);
                if(item.getJSONObject("_links").has("broadcastPin")) {
                    group.setBroadcastId(parseIdFromLink(
                            item.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
                }
                boolean followed_by_user = false;
                if(item.has("is_followed_by_user"))
                    followed_by_user = item.getBoolean("is_followed_by_user");
                group.setFollowed(followed_by_user);
                group.setAdminId(getOwnerId(item.toString()));
                group.setSelected(true);
                // The type set after adding still reaches the listed Group, since the list holds
                // the same object.
                groups.add(group);
                group.setGroupType(groupType);
            }


        } catch (JSONException e) {

            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Suggested publications wrap each publication under pin and are built without a sender. The
     * feed parsers' image and group skip rules apply, and liked state is not read.
     */
    public static List<Publication> parseSuggestedPublications(String json) {

        List<Publication> pubs = new ArrayList<>();

        try {
            JSONArray items = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {

                JSONObject item = items.getJSONObject(i).getJSONObject("pin");

                long id = item.getLong("id");
                long date = Utils.parseDate(item.getString("creation_date"));

                Message message = parseMessage(item.getJSONObject("_embedded").toString());
                if(message == null || message.getResource() == null || message.getResource().getImage().isEmpty())
                    continue;

                Group group = parseGroup(item.getJSONObject("_embedded").toString());
                if(group == null)
                    continue;
                long likes = item.getLong("like_count");
                Object v = item.get("view_count");
                long views;
                if (v instanceof Boolean)
                    views = 0;
                else
                    views = Long.parseLong(String.valueOf(v));
                long comments = item.getLong("comment_count");
                long repins = item.getLong("repin_count");

                boolean isReported = item.has("is_reported_by_user") && item.getBoolean("is_reported_by_user");

                Publication pub = new Publication(id, date, likes, views, comments, repins, message, null, group);
                pub.setReported(isReported);
                pubs.add(pub);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pubs;
    }

    /**
     * Returns the response's total, or -1 when it is missing, so callers can tell a failure from
     * an empty result of 0.
     */
    public static int countGroups(String json) {
        int count = -1;
        try {
            count = new JSONObject(json).getInt("total");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Builds categories with localized names, and colors parsed from their color strings such as
     * "#FF0000" through Color.parseColor. JSON and null-pointer failures are caught, and the
     * categories built so far are returned.
     */
    public static List<Category> parseCategories(String json, Context context) throws NullPointerException {

        List<Category> list = new ArrayList<>();
        try{
            JSONArray items = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            list = new ArrayList<>();
            for(int i = 0; i< items.length(); i++){
                JSONObject item = items.getJSONObject(i);
                Category cat = new Category(item.getLong("id"), Categories.getCategory(item.getString("translation_key"), Locale.getDefault().getLanguage()));
                cat.setColor(Color.parseColor(item.getString("color")));
                list.add(cat);
            }
        }catch(JSONException | NullPointerException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the group's name, or an empty string when it is absent.
     */
    public static String parseGroupName(String json) {

        String groupName = "";
        try{
            groupName = new JSONObject(json).getString("name");
        }catch(JSONException e){
            e.printStackTrace();
        }
        return groupName;
    }

    /**
     * Returns the username, or an empty string when it is absent.
     */
    public static String parseUserName(String json) {
        String userName = "";
        try{
            userName = new JSONObject(json).getString("username");
        }catch(JSONException e){
            e.printStackTrace();
        }
        return userName;
    }

    /**
     * Returns the id, or -1 when it is missing.
     */
    public static long parseUserId(String json) {
        long userId = -1;
        try{
            userId = new JSONObject(json).getLong("id");
        }catch(JSONException e){
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Takes the last path segment as the id, so ".../users/34" gives 34. split drops trailing
     * empty segments, so ".../users/34/" also gives 34. A non-numeric segment throws
     * NumberFormatException to the caller, since nothing here catches it.
     */
    public static long parseUserIdFromLink(String link) {
        String[] parts = link.split("/");
        return Long.parseLong(parts[parts.length - 1]);
    }

    /**
     * Same last-segment rule as parseUserIdFromLink, used here for broadcast pin links.
     */
    public static long parseIdFromLink(String link) {
        String[] parts = link.split("/");
        return Long.parseLong(parts[parts.length - 1]);
    }

    /**
     * Returns avatar_url as given, or an empty string when it is absent; parseGroupImage reads the
     * same key for groups.
     */
    public static String parseUserImage(String json) {
        String image = "";
        try {
            image = new JSONObject(json).getString("avatar_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return image;
    }

    public static String parseGroupImage(String json) {
        String image = "";
        try {
            image = new JSONObject(json).getString("avatar_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * A missing url_iframe throws JSONException, so parseMessageContent fails for that attachment.
     * The UnsupportedEncodingException branch is only logged, and UTF-8 is a charset every Java
     * platform must support.
     */
    private static String getVideoUrl(String json) throws JSONException {
        String url = "";
        JSONObject object = new JSONObject(json);
            try {
                url = URLDecoder.decode(object.getString("url_iframe"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        return url;
    }


    /**
     * Same total lookup as countGroups, with -1 on failure, and logs the value read.
     */
    public static int countFollowers(String json) {
        int res = -1;
        try {
            res = new JSONObject(json).getInt("total");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.log("Follow count", "" + res);
        return res;
    }

    /**
     * Parses group memberships; each item has its own membership id and an embedded user. Items
     * are parsed in their own try, so a malformed one is skipped instead of ending the list. A
     * present ban_end goes through Utils.parseDate and is divided by 1000; without it the ban end
     * is 0. The Member gets false in the slot where parseFollowersOnline passes true.
     */
    public static List<Member> parseFollowers(String json) {
        List<Member> members = new ArrayList<>();
        try {
            JSONArray followers = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            for (int i = 0; i < followers.length(); i++) {
                try{
                    JSONObject follower = followers.getJSONObject(i);
                    long id = follower.getLong("id");
                    JSONObject user = follower.getJSONObject("_embedded").getJSONObject("user");
                    long userId = user.getLong("id");
                    String name = user.getString("username");
                    String avatar = parseUserImage(user.toString());

                    boolean admin = follower.getBoolean("admin");
                    String lastActivity = "";
                    if(follower.has("last_activity"))
                        lastActivity = follower.getString("last_activity");
                    long banEnd = 0;
                    if(follower.has("ban_end"))
                        banEnd = Utils.parseDate(follower.getString("ban_end"))/1000;
                    members.add(new Member(id, userId, name, avatar, admin, lastActivity, false, banEnd));
                }catch (JSONException ignored){
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return members;
    }

    /**
     * Parses members from either a JSON array or a single object. Every member gets the membership
     * id 1 and a true flag, and an avatar equal to HttpClient.ROOT is cleared to empty. Any
     * malformed entry ends the loop.
     */
    public static List<Member> parseFollowersOnline(String json) {
        List<Member> members = new ArrayList<>();
        try {
            JSONArray followers = new JSONArray();

            // the payload is either an array of members or a single member object
            try{
                followers = new JSONArray(json);
            }catch(JSONException e){
                // A body that is not an array is wrapped as a one-element array. If it is not an
                // object either, the outer catch returns an empty list.
                followers.put(new JSONObject(json));
            }
            for (int i = 0; i < followers.length(); i++) {

                JSONObject member = followers.getJSONObject(i);
                // No membership id is read from this payload, so every member gets 1.
                long id = 1;
                long iduser = member.getLong("iduser");
                String name = member.getString("name");
                String avatar = member.getString("avatar");
                if(avatar.equals(HttpClient.ROOT))
                    avatar = "";
                boolean admin = false;
                if(member.has("isAdmin"))
                    admin = member.getBoolean("isAdmin");
                Member memberObj = new Member(id, iduser, name, avatar, true);
                memberObj.setAdmin(admin);
                members.add(memberObj);
                Log.d("UserOnline", members.get(0).toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return members;
    }

    /*
     * Comments parsers
     */
    public static List<Comment> parseComments(String json) {
        // Each reply carries its sender and message under _embedded. The sender is read twice:
        // once as a full User, and once for the flat fields the Comment constructor takes. A
        // sender that fails parseUser still gives a Comment, just without setSender. A missing id,
        // username, text or creation_date ends the loop and returns the comments so far.
        List<Comment> comments = new ArrayList<>();
        try {
            JSONArray replies = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
            for (int i = 0; i < replies.length(); i++) {

                JSONObject sender = replies.getJSONObject(i).getJSONObject("_embedded").getJSONObject("sender");
                User user = parseUser(sender.toString());
                JSONObject comment = replies.getJSONObject(i).getJSONObject("_embedded").getJSONObject("message");
                long id = comment.getLong("id");
                long userId = sender.getLong("id");
                String username = sender.getString("username");
                String userImg = parseUserImage(sender.toString());
                String message = comment.getString("text");
                long date = Utils.parseDate(replies.getJSONObject(i).getString("creation_date"));

                Comment newComment = new Comment(id, userId, username, userImg, message, date);
                if(user != null)
                    newComment.setSender(user);
                comments.add(newComment);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }

    /**
     * Single-reply form of parseComments that attaches no full sender User. Returns null if a
     * required field is missing.
     */
    public static Comment parseComment(String json) {
        Comment res = null;
        try {
            JSONObject reply = new JSONObject(json);
            JSONObject sender = reply.getJSONObject("_embedded").getJSONObject("sender");
            JSONObject comment = reply.getJSONObject("_embedded").getJSONObject("message");
            long id = comment.getLong("id");
            long userId = sender.getLong("id");
            String username = sender.getString("username");
            String userImg = parseUserImage(sender.toString());
            String message = comment.getString("text");
            long date = Utils.parseDate(reply.getString("creation_date"));
            res = new Comment(id, userId, username, userImg, message, date);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Parses the followed groups off the main thread, stores each group's unread count through
     * DataSource, then delivers the list. Each follow item's settings default to not muted, no
     * owner-entry notice, and message notices on. Items are parsed in their own try, so a
     * malformed one is skipped.
     */
    public static void parseFollowedGroups(final String json, final OnListParsedListener<Group> listener) {

        new AsyncTask<String, List<Group>, List<Group>>() {

            List<Group> groups = new ArrayList<>();
            // badges collects group id to unread count during parsing; badgesHolder is the
            // snapshot that onProgressUpdate writes on the main thread.
            HashMap<Long, Long> badges = new HashMap<>();
            HashMap<Long, Long> badgesHolder = new HashMap<>();

            @Override
            protected List<Group> doInBackground(String... params) {
                try {
                    JSONArray follows = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < follows.length(); i++) {
                        try {
                            JSONObject group = follows.getJSONObject(i).getJSONObject("_embedded").getJSONObject("bar");
                            long id = group.getLong("id");
                            String name = group.getString("name");
                            long startDate = Utils.parseDate(group.getString("creation_date"));
                            String image = parseGroupImage(group.toString());
                            boolean isFollowed = group.getBoolean("is_followed_by_user");
                            int followers = group.has("num_followers") ? group.getInt("num_followers") : 1;
                            boolean is_allowed = true;
                            Context context = BeBarApp.getContext();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // Ownership is checked against the userId stored in default
                            // SharedPreferences, which is -1 when none is stored.
                            boolean is_admin = isOwner(group.toString(), prefs.getLong("userId", -1));
                            int groupType = getGroupType(group.toString());
                            boolean isMuted = false;
                            boolean notifyOwnerEnters = false;
                            boolean notifyMessages = true;
                            if(follows.getJSONObject(i).has("silent_notifications"))
                                isMuted = follows.getJSONObject(i).getBoolean("silent_notifications");
                            if(follows.getJSONObject(i).has("notify_owner_enters"))
                                notifyOwnerEnters = follows.getJSONObject(i).getBoolean("notify_owner_enters");
                            if(follows.getJSONObject(i).has("notify_messages"))
                                notifyMessages = follows.getJSONObject(i).getBoolean("notify_messages");
                            Group gr = new Group(id, name, image, isFollowed, followers);
                            gr.setAllowedToPublish(is_allowed);
                            gr.setAdministrated(is_admin);
                            gr.setCreationDate(startDate);

                            String slug = group.getString("slug");
                            gr.setSlug(slug);
                            gr.setMuted(isMuted);
                            gr.setNotifyAboutOwner(notifyOwnerEnters);
                            gr.setNotifyMessages(notifyMessages);

                            String cat = group.getJSONObject("_embedded").getJSONObject("category").getString("translation_key");
                            gr.setCategory(Categories.getCategory(cat, Locale.getDefault().getLanguage()));

                            if(group.getJSONObject("_links").has("broadcastPin")) {
                                gr.setBroadcastId(parseIdFromLink(
                                        group.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
                            }

                            gr.setAdminId(getOwnerId(group.toString()));
                            gr.setGroupType(groupType);
                            groups.add(gr);

                            if (group.has("unread_count")) {
                                long unread_count = 0;
                                // A boolean unread_count counts as 0 unread: false stores 0, while
                                // 5 stores 5.
                                if (!(group.get("unread_count") instanceof Boolean)) {
                                    if(group.has("unread_count"))
                                        unread_count = group.getInt("unread_count");
                                    else
                                        unread_count = 0;
                                }
                                badges.put(id, unread_count);
                            }

                            // True only on the last iteration, because i reaches follows.length()
                            // - 1 there and groups can never outgrow follows. If the last item
                            // throws before this point, no snapshot is published and no counts are
                            // written.
                            if (groups.size() == follows.length() || i >= follows.length() - 1) {
                                // The copy is taken before clear so the snapshot stays intact for
                                // onProgressUpdate, which runs later on the main thread.
                                badgesHolder = new HashMap<>(badges);
                                badges.clear();
                                publishProgress(groups);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return groups;
            }

            @Override
            protected void onProgressUpdate(List<Group>[] values) {
                super.onProgressUpdate(values);
                // Runs on the main thread. The published values are ignored; only badgesHolder is
                // written, through a DataSource built on the application context.
                DataSource dataSource = DataSource.newInstance(BeBarApp.getContext());
                dataSource.setGroupsUnreadMessages(badgesHolder);
            }

            @Override
            protected void onPostExecute(List<Group> parsedList) {
                super.onPostExecute(parsedList);
                // Progress messages are posted before the result, so onProgressUpdate has already
                // written the snapshot before it is cleared here.
                badgesHolder.clear();
                listener.onDataParsed(parsedList);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Parses recently visited groups, keeps only those the user does not follow, and streams them
     * to the listener. Each full batch of 10 goes out from onProgressUpdate. With 23 unfollowed
     * visits the listener is called with 10, 10 and then 3 groups; with none, it is called once
     * with an empty list. The listener must therefore handle several calls for one response.
     */
    public static void parseRecentGroups(String json, final OnListParsedListener<Group> listener) {

        new AsyncTask<String, List<Group>, Void>() {

            List<Group> groups = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray visits = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");

                    for (int i = 0; i < visits.length(); i++) {
                        JSONObject group = visits.getJSONObject(i).getJSONObject("_embedded").getJSONObject("bar");
                        boolean isFollowed = group.getBoolean("is_followed_by_user");
                        if (!isFollowed) {
                            long id = group.getLong("id");
                            String name = group.getString("name");
                            String image = parseGroupImage(group.toString());
                            int followerCount = group.has("num_followers") ? group.getInt("num_followers") : 1;
                            int groupType = getGroupType(group.toString());
                            Group g = new Group(id, name, image, isFollowed, followerCount);
                            g.setRecent(true);
                            g.setGroupType(groupType);
                            if(group.getJSONObject("_links").has("broadcastPin")) {
                                g.setBroadcastId(parseIdFromLink(
                                        group.getJSONObject("_links").getJSONObject("broadcastPin").getString("href")));
                            }
                            groups.add(g);
                        }
                        // deliver in batches of 10; the remainder goes out in onPostExecute
                        if (groups.size() >= 10) {
                            // A copy is published because the list is cleared right after, before
                            // onProgressUpdate reads it on the main thread.
                            publishProgress(new ArrayList<>(groups));
                            groups.clear();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(List<Group>[] values) {
                super.onProgressUpdate(values);
                listener.onDataParsed(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(groups);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }


    /**
     * Parses notifications off the main thread and delivers unread ones first, then read ones,
     * each keeping the response order: read A, unread B, read C, unread D yields B, D, A, C. User,
     * bar and pin are optional and parsed by their own helpers, so each may be null. A null
     * listener is tolerated here.
     */
    public static void parseNotifications(String json, final OnListParsedListener<Notification> listener) {
        new AsyncTask<String, Void, Void>() {
            List<Notification> newNotes = new ArrayList<>();
            List<Notification> oldNotes = new ArrayList<>();


            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray notifs = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < notifs.length(); i++) {
                        long id = notifs.getJSONObject(i).getLong("id");
                        JSONObject note = notifs.getJSONObject(i).getJSONObject("notification");
                        boolean isRead = notifs.getJSONObject(i).getBoolean("is_read");
                        long date = Utils.parseDate(note.getString("date"));
                        User user = null;
                        if (note.getJSONObject("_embedded").has("user"))
                            user = parseUser(note.getJSONObject("_embedded").getJSONObject("user").toString());
                        Group bar = null;
                        if (note.getJSONObject("_embedded").has("bar"))
                            bar = parseGroup(note.getJSONObject("_embedded").getJSONObject("bar").toString());
                        Publication pin = null;
                        if (note.getJSONObject("_embedded").has("pin"))
                            pin = parsePublicationNote(note.getJSONObject("_embedded").getJSONObject("pin").toString());
                        String type = note.getJSONObject("type_notification").getString("type");
                        if (!isRead)
                            newNotes.add(new Notification(id, date, user, bar, pin, type, isRead));
                        else
                            oldNotes.add(new Notification(id, date, user, bar, pin, type, isRead));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The merge runs after the try, so after a failure the notifications parsed so far
                // are still delivered with unread ones first.
                newNotes.addAll(oldNotes);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(listener!=null)
                listener.onDataParsed(newNotes);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Returns the friendships link href, or an empty string when the links are missing.
     */
    public static String parseFriendsUrl(String json) {
        String res = "";
        try {
            res = new JSONObject(json).getJSONObject("_links").getJSONObject("friendships").getString("href");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the sentNotifications link href, or an empty string when it is missing.
     */
    public static String parseNotificationsUrl(String json) {
        String res = "";
        try {
            res = new JSONObject(json).getJSONObject("_links").getJSONObject("sentNotifications").getString("href");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Returns the aboutme text, or an empty string when it is absent.
     */
    public static String parseStatus(String json) {
        String status = "";
        try {
            status = new JSONObject(json).getString("aboutme");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }


    /**
     * Parses chat history given either as an object holding a messages array or as a bare array,
     * told apart by a substring test on the text. Entries with a pin key are shared publications
     * or replies to them; all others are plain text messages with optional mentions. A missing
     * message, pin, resource key or required date ends the loop and returns what was parsed so
     * far.
     */
    public static ArrayList<ChatMessage> parseChatMessages(String s) {

        ArrayList<ChatMessage> items = new ArrayList<>();
        try {
            JSONArray resp;
            // The test is textual, so the wrapper form is recognised only when messages is
            // followed directly by an opening bracket with no whitespace, as in
            // {"messages":[...]}.
            if (s.contains("messages\":[")) {
                resp = new JSONObject(s).getJSONArray("messages");
            } else {
                resp = new JSONArray(s);
            }

            for (int i = 0; i < resp.length(); i++) {

                JSONObject tmp = resp.getJSONObject(i);
                if (tmp.has("pin")) {
                    Member senderObj;
                    String senderName = "";
                    try {
                        JSONObject sender = tmp.getJSONObject("sender");
                        long senderId = sender.getLong("id");
                        senderName = sender.getString("username");
                        // A thumb equal to HttpClient.ROOT means no avatar and becomes empty. A
                        // value not starting with http gets ROOT prepended, plus /galleries unless
                        // it already contains galleries, so both "a.jpg" and "galleries/a.jpg"
                        // become ROOT + "/galleries/a.jpg".
                        String senderImage = sender.getJSONObject("avatar").getString("thumb");
                        if (!senderImage.equals(HttpClient.ROOT)) {
                            if (!senderImage.startsWith("http")) {
                                if (senderImage.contains("galleries"))
                                    senderImage = HttpClient.ROOT + "/" + senderImage;
                                else
                                    senderImage = HttpClient.ROOT + "/galleries" + "/" + senderImage;
                            }
                        } else {
                            senderImage = "";
                        }
                        senderObj = new Member(-1, senderId, senderName, senderImage);
                    } catch (JSONException e) {
                        // A sender that cannot be read still yields a message, attributed to a
                        // placeholder Member with id -1 and an empty name and avatar.
                        senderObj = new Member(-1, -1, "", "");
                    }
                    Resource resource = null;
                    String message = null;
                    long createDate;
                    String type;
                    JSONObject pin = tmp.getJSONObject("pin");

                    // get throws when the resource key is absent, which ends the whole parse. An
                    // explicit JSON null skips the resource and leaves it null.
                    if (!pin.get("resource").equals(JSONObject.NULL)) {
                        resource = parseResource(pin.getJSONObject("resource"));
                        // The resource is attributed to the pin's own sender when there is one,
                        // otherwise to the chat sender read above, whose name is empty if that
                        // lookup failed.
                        if(pin.has("sender"))
                            resource.setSender(pin.getJSONObject("sender").getString("username"));
                        else
                            resource.setSender(senderName);
                        resource.setPinId(pin.getLong("id"));
                    }

                    // timestamps given in seconds are converted to milliseconds
                    if (!tmp.has("comment")) {
                        type = "pin";
                        createDate = pin.getLong("creationDate");
                        // A 10-digit value such as 1500000000 has fewer than 13 digits and becomes
                        // 1500000000000; a 13-digit value is kept.
                        if(String.valueOf(createDate).length() < 13)
                            createDate *= 1000;
                        if (pin.has("message"))
                            message = StringEscapeUtils.unescapeHtml4(pin.getString("message"));
                    } else {
                        type = "reply";
                        createDate = tmp.getLong("creationDate");
                        if(String.valueOf(createDate).length() < 13)
                            createDate *= 1000;
                        message = StringEscapeUtils.unescapeHtml4(tmp.getString("comment"));
                    }
                    items.add(new ChatMessage(senderObj, createDate, message, type, resource));
                } else {

                    String senderImage = "";
                    long senderId = -1;
                    long createDate = -1;
                    String userName = "";
                    try {
                        // Plain messages use a flat shape: avatar, userid, dateTime and an
                        // optional nameUser. After a failure here, values read before it are kept
                        // and the rest stay at -1 or empty. dateTime is not scaled the way pin
                        // timestamps are.
                        senderImage = tmp.getString("avatar");
                        if (senderImage.startsWith("/galleries"))
                            senderImage = HttpClient.ROOT + senderImage;
                        senderId = tmp.getLong("userid");
                        createDate = tmp.getLong("dateTime");
                        if (tmp.has("nameUser"))
                            userName = tmp.getString("nameUser");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // message is required; without it the JSONException ends the whole parse.
                    String msg = tmp.getString("message");
                    ChatMessage cm = new ChatMessage(new Member(-1, senderId, userName, senderImage), createDate, msg);
                    if (tmp.has("mentions")) {
                        List<UserMention> mentions = parseMentions(tmp.getJSONArray("mentions"));
                        if (mentions != null && mentions.size() > 0)
                            cm.setMentions(mentions);
                    }
                    items.add(cm);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Each mention gives start and end positions and the mentioned user's id. A malformed entry
     * stops the loop, and the mentions before it are returned.
     */
    public static List<UserMention> parseMentions(JSONArray mentions) {
        List<UserMention> ments = new ArrayList<>();
        try {
            for (int i = 0; i < mentions.length(); i++) {
                JSONObject mention = mentions.getJSONObject(i);
                int start = mention.getInt("start");
                int end = mention.getInt("end");
                long userId = mention.getLong("id");
                ments.add(new UserMention(start, end, userId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ments;
    }


    /**
     * Parses one pin or reply chat event, shaped like the pin entries in parseChatMessages. Here
     * the avatar thumb is always prefixed with HttpClient.ROOT, and creationDate is passed on
     * unscaled. Returns null when the sender, the pin or the chosen date is missing.
     */
    public static ChatMessage parseChatContent(String json) {
        ChatMessage reply = null;
        try {
            JSONObject tmp = new JSONObject(json);
            JSONObject sender = tmp.getJSONObject("sender");
            long senderId = sender.getLong("id");
            String senderName = sender.getString("username");
            String senderImage = "";
            if (sender.getJSONObject("avatar").has("thumb"))
                senderImage = HttpClient.ROOT + sender.getJSONObject("avatar").getString("thumb");
            // A thumb of "" leaves senderImage equal to ROOT, which is turned back into no avatar.
            if (senderImage.equals(HttpClient.ROOT))
                senderImage = "";
            Member senderObj = new Member(-1, senderId, senderName, senderImage);
            JSONObject pin = tmp.getJSONObject("pin");
            Resource resource = null;
            // Unlike the list parser, this tolerates a missing resource key as well as an explicit
            // null.
            if (pin.has("resource") && !pin.get("resource").equals(JSONObject.NULL))
                resource = parseResource(pin.getJSONObject("resource"));
            if (resource != null) {
                if (pin.has("sender"))
                    resource.setSender(pin.getJSONObject("sender").getString("username"));
                else
                    resource.setSender(senderName);
                resource.setPinId(pin.getLong("id"));
            }
            String message = "";
            String type;
            long createDate;
            if (!tmp.has("comment")) {
                type = "pin";
                createDate = pin.getLong("creationDate");
                if (pin.has("message"))
                    message = StringEscapeUtils.unescapeHtml4(pin.getString("message"));
            } else {
                type = "reply";
                createDate = tmp.getLong("creationDate");
                message = StringEscapeUtils.unescapeHtml4(tmp.getString("comment"));
            }
            reply = new ChatMessage(senderObj, createDate, message, type, resource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * Always returns a Resource, even when parsing fails partway. Fields are read in order, and
     * those after the first failure keep their defaults of 0 or null. The url key is preferred
     * over url_petition, a thumbnail given as the text "null" falls back to url, and path falls
     * back to url. A resource with neither path nor url ends the try at that last step, keeping
     * every earlier field.
     */
    private static Resource parseResource(JSONObject resource) {

        long id = 0;
        String type = null;
        String title = null;
        String description = null;
        String provider = null;
        String url_petition = null;
        String url_iframe = null;
        String thumbnail = null;
        String path = null;

        try {
            if(resource.has("id"))
                id = resource.getLong("id");
            if(resource.has("type"))
                type = resource.getString("type");
            if(resource.has("title"))
                title = resource.getString("title");
            if(resource.has("description"))
                description = resource.getString("description");
            if(resource.has("provider"))
                provider = resource.getString("provider");
            if(resource.has("url"))
                url_petition = resource.getString("url");
            else if(resource.has("url_petition"))
                url_petition = resource.getString("url_petition");
            if(resource.has("url_iframe"))
                url_iframe = URLDecoder.decode(resource.getString("url_iframe"), "UTF-8");
            // getString turns a JSON null into the text "null", so this comparison also covers an
            // explicit null thumbnail.
            if(resource.has("thumbnail") && !resource.getString("thumbnail").equals("null"))
                thumbnail = resource.getString("thumbnail");
            else if(resource.has("url")){
                thumbnail = resource.getString("url");
            }

            if(resource.has("path"))
                path = resource.getString("path");
            else
                path = resource.getString("url");

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new Resource(id, type, title, description, provider, url_petition, url_iframe, thumbnail, path, resource.toString());
    }


    /**
     * Returns token_time_stamp, or an empty string when it is absent.
     */
    public static String parseSocketToken(String json) {
        String res = "";
        try {
            res = new JSONObject(json).getString("token_time_stamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Returns total from inside the try; the 0 default applies only when total is missing.
     */
    public static long getTotal(String json) {
        long total = 0;
        try {
            return new JSONObject(json).getLong("total");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns pages from inside the try, or 0 when it is missing.
     */
    public static int getPagesTotal(String json) {
        int total = 0;
        try {
            return new JSONObject(json).getInt("pages");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns the accepted flag, or false when it is absent.
     */
    public static boolean checkFriendship(String json) {
        boolean isFriend = false;
        try {
            return new JSONObject(json).getBoolean("accepted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isFriend;
    }


    /**
     * Reads friendship relations from a JSON array and skips entries that carry a code key.
     * Acceptance carries over: once any relation is accepted, later ones keep the accepted state.
     * The result is built from the last relation processed, so its initiator and acceptor come
     * from that entry. With no relations, the no-argument Friendship is returned.
     */
    public static Friendship parseFriendship(String json) {
        Friendship friendship = new Friendship();
        try {

            JSONArray resp = new JSONArray(json);
            boolean isAccepted = false;
            for (int i = 0; i < resp.length(); i++) {
                if(resp.getJSONObject(i).has("code"))
                    continue;

                JSONObject relation = resp.getJSONObject(i);
                String userLink = relation.getJSONObject("_links").getJSONObject("user").getString("href");

                long initiatorId = parseUserIdFromLink(userLink);
                long acceptorId = parseUserIdFromLink(relation.getJSONObject("_links").getJSONObject("friend").getString("href"));
                // The id is the hash of the two ids joined by a space, such as "5 9". The text is
                // ordered, so the pair 9 and 5 gets a different id.
                long id = (initiatorId + " " + acceptorId).hashCode();
                if(!isAccepted)
                    isAccepted = relation.getBoolean("accepted");
                // state 1: accepted, 2: pending
                int state = isAccepted ? 1 : 2;
                friendship = new Friendship(id, initiatorId, acceptorId, state);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return friendship;
    }

    /**
     * Builds a link preview from link metadata. type, url and provider_url are required, and a
     * missing one makes the result null. The image is thumbnail_url or, for the photo type, the
     * url itself. The video type also keeps the html snippet as the iframe.
     */
    public static Link parseLink(String json) {
        Link link = null;
        try{
            JSONObject linkJson = new JSONObject(json);
            String type = linkJson.getString("type");
            String url = linkJson.getString("url");
            String provider = linkJson.getString("provider_url");
            String name = "";
            String title = "";
            String descr = "";
            String image = "";
            if(linkJson.has("provider_name"))
                name = linkJson.getString("provider_name");
            if(linkJson.has("title"))
                title = linkJson.getString("title");
            if(linkJson.has("description"))
                descr = linkJson.getString("description");
            if(linkJson.has("thumbnail_url"))
                image = linkJson.getString("thumbnail_url");
            else if(type.equals("photo"))
                image = linkJson.getString("url");
            link = new Link(type, url, name, title, descr, image, provider);
            if(type.equals("video") ) {
                if (linkJson.has("html"))
                    link.setiFrame(linkJson.getString("html"));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return link;
    }

    /**
     * Synchronous image search parse that keeps only each item's link. A malformed item ends the
     * list there.
     */
    public static List<String> parseImages(String json) {
        List<String> images = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(json).getJSONArray("items");
            for(int i=0; i< data.length(); i++){
                images.add(data.getJSONObject(i).getString("link"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * Parses private messages off the main thread, walking the items from last to first, so [a, b,
     * c] is delivered as [c, b, a]. A malformed item ends the walk, keeping the messages already
     * added, which are the later ones in the response.
     */
    public static void parsePrivateMessages(final String json, final OnListParsedListener<PrivateMessage> listener) {
        new AsyncTask<String, Void, Void>() {
            List<PrivateMessage> messages = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray arr = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for(int i=arr.length() -1; i>=0; i--){
                        JSONObject item = arr.getJSONObject(i);
                        long id = item.getLong("id");
                        JSONObject embedded = item.getJSONObject("_embedded");
                        User sender = parseUser(embedded.getJSONObject("sender").toString());
                        String message = embedded.getJSONObject("message").getString("text");
                        long timestamp  = Utils.parseDate(item.getString("creation_date"));
                        boolean isRead = item.getBoolean("is_read");
                        messages.add(new PrivateMessage(id, sender, message, timestamp, isRead));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(messages);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }


    /**
     * Parses the private chat list. Each chat's user comes from the first follower embedded in its
     * bar, alongside the bar's id, unread_count and enabled flag and the last message text. All of
     * these are required, and one failing chat ends the loop.
     */
    public static void parsePrivateChats(final String json, final OnListParsedListener<PrivateChatItem> listener) {
        new AsyncTask<String, Void, Void>() {
            List<PrivateChatItem> privateChats = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray chatItems = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for(int i=0; i<chatItems.length(); i++){
                        JSONObject jsonObject = chatItems.getJSONObject(i);
                        User user = parseUser(jsonObject.getJSONObject("_embedded")
                                .getJSONObject("bar")
                                .getJSONObject("_embedded").getJSONArray("followers")
                                .getJSONObject(0)
                                .getJSONObject("_embedded")
                                .getString("user")
                        );
                        long groupId = jsonObject.getJSONObject("_embedded")
                                .getJSONObject("bar")
                                .getLong("id");
                        int unreadCount = jsonObject.getJSONObject("_embedded")
                                .getJSONObject("bar")
                                .getInt("unread_count");

                        String textLastMess = jsonObject.getJSONObject("_embedded").getJSONObject("message").getString("text");
                        long messageDate = Utils.parseDate(jsonObject.getString("creation_date"));
                        boolean isEnabled = jsonObject.getJSONObject("_embedded").getJSONObject("bar").getBoolean("enabled");
                        privateChats.add(new PrivateChatItem(user, messageDate, unreadCount, textLastMess, groupId, isEnabled));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(privateChats);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Keeps only relations whose accepted is true and parses the embedded friend. A relation
     * without accepted is skipped, and a friend that parseUser cannot read is added as null.
     */
    public static void parseFriends(final String json, final OnListParsedListener<User> listener) {
        new AsyncTask<String, Void, Void>() {
            List<User> friends = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(params[0]).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (!item.has("accepted") || !item.getBoolean("accepted"))
                            continue;
                        User friend = parseUser(item.getJSONObject("_embedded").getJSONObject("friend").toString());
                        friends.add(friend);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(friends);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

    }

    /**
     * Parses a GIF search response off the main thread. It reads the enclosing json parameter
     * directly instead of params[0], though both hold the same string. Each item uses its
     * fixed_width rendition, and its string id is hashed to a long id. A malformed item is
     * skipped; a malformed body gives an empty list without logging.
     */
    public static void parseGifs(String json, final OnListParsedListener<GifItem> listener) {
        new AsyncTask<String, Void, Void>() {
            List<GifItem> gifs = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(json).getJSONArray("data");
                    for(int i=0; i<items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            long id = item.getString("id").hashCode();
                            JSONObject gif = item.getJSONObject("images").getJSONObject("fixed_width");
                            String url = gif.getString("url");
                            int height = gif.getInt("height");
                            int width = gif.getInt("width");
                            gifs.add(new GifItem(id, url, height, width));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(gifs);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Parses a video search result from each item's id.videoId, its snippet title and its default
     * and high thumbnails. The videoId fills both the first and fourth VideoItem arguments, with
     * -1 between. Bad items are skipped; a bad body gives an empty list.
     */
    public static void parseVideos(String json, final OnListParsedListener<VideoItem> listener) {
        new AsyncTask<String, Void, Void>() {
            List<VideoItem> videos = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(json).getJSONArray("items");
                    for(int i=0; i<items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);

                            String videoId = item.getJSONObject("id").getString("videoId");
                            JSONObject images = item.getJSONObject("snippet").getJSONObject("thumbnails");
                            String title = item.getJSONObject("snippet").getString("title");

                            String thumb = images.getJSONObject("default").getString("url");
                            String preview = images.getJSONObject("high").getString("url");
                            videos.add(new VideoItem(videoId, title, -1, videoId, thumb, preview));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(videos);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Overload of parseImages that delivers each link with its width and height, asynchronously.
     * Unlike the synchronous overload, it skips a malformed item instead of ending the list.
     */
    public static void parseImages(String json, final OnListParsedListener<ImageItem> listener) {
        new AsyncTask<String, Void, Void>() {
            List<ImageItem> images = new ArrayList<>();
            @Override
            protected Void doInBackground(String... params) {
                try {
                    JSONArray items = new JSONObject(json).getJSONArray("items");
                    for(int i=0; i<items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        try {


                            String url = item.getString("link");

                            int width = item.getJSONObject("image").getInt("width");
                            int height = item.getJSONObject("image").getInt("height");

                            images.add(new ImageItem(url, width, height));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.onDataParsed(images);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }
}
