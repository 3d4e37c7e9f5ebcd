package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

import cz.msebera.android.httpclient.Header;

/**
 * Share links to groups and publications. The long link is
 * ROOT/groups/{groupId}[?hash={invitation}][&pinId={publicationId}][&utm_source={channel}];
 * a private group's link carries a new invitation hash. The server shortens it and the short link
 * leads back to it; ActionFactory turns it into the screen it names.
 */
public class DynamicLinkManager {

    // utm_source of the invitation channels 1..4
    private static final String[] CHANNELS = {"bebar", "facebook", "whatsapp", "snapchat"};

    public static void buildDynamicLink(Group group, OnDynamicLinkShortenListener listener, Context ctx) {
        // Channel 0 adds no utm_source.
        buildDynamicLink(group, 0, listener, ctx);
    }

    public static void buildDynamicLink(Group group, int channel, OnDynamicLinkShortenListener listener, Context ctx) {
        Uri.Builder link = groupLink(group.getId());
        if (group.getGroupType() == Group.PRIVATE)
            link.appendQueryParameter("hash", UUID.randomUUID().toString().replace("-", ""));
        // Channels outside 1..4 add no utm_source; channel 3, for example, gives "whatsapp".
        if (channel >= 1 && channel <= CHANNELS.length)
            link.appendQueryParameter("utm_source", CHANNELS[channel - 1]);
        shorten(link.build().toString(), listener, ctx);
    }

    public static void buildDynamicLink(Publication publication, OnDynamicLinkShortenListener listener, Context ctx) {
        // A publication link is its group's link plus pinId. It never carries a hash or a
        // utm_source, even for a private group.
        Uri.Builder link = groupLink(publication.getBar().getId())
                .appendQueryParameter("pinId", String.valueOf(publication.getId()));
        shorten(link.build().toString(), listener, ctx);
    }

    private static Uri.Builder groupLink(long groupId) {
        return Uri.parse(HttpClient.ROOT).buildUpon().appendPath("groups").appendPath(String.valueOf(groupId));
    }

    private static void shorten(final String longLink, final OnDynamicLinkShortenListener listener, Context ctx) {
        // Started is reported before the request. onLinkShortened or onLinkShortenFailed follows
        // when the answer comes.
        listener.onLinkShortenStarted();
        HttpClient.getInstance(ctx).shortenLink(longLink, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    listener.onLinkShortened(new JSONObject(new String(responseBody)).getString("shortLink"));
                } catch (JSONException | NullPointerException e) {
                    listener.onLinkShortenFailed(longLink);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.log("Dynamic link", "shortening failed: " + statusCode);
                listener.onLinkShortenFailed(longLink);
            }
        });
    }

    public interface OnDynamicLinkShortenListener {
        void onLinkShortenStarted();

        void onLinkShortened(String shortLink);

        void onLinkShortenFailed(String longLink);
    }

    /**
     * Reads a long link made by buildDynamicLink into the intent that opens its group (and
     * publication); null for any other link.
     */
    public static class ActionFactory {

        public Intent getAction(String deepLink, Context ctx) {
            if (deepLink == null) return null;
            Uri uri = Uri.parse(deepLink);
            // Opaque links such as "mailto:" have no path segments.
            if (!uri.isHierarchical()) return null;
            List<String> path = uri.getPathSegments();
            int i = path.indexOf("groups");
            // The first "groups" segment must be followed by an id. Segments before it are
            // ignored, so ".../x/groups/42" opens group 42.
            if (i < 0 || i + 1 >= path.size()) return null;
            try {
                Intent intent = new Intent(ctx, GroupActivity.class);
                // A non-numeric id or pinId raises NumberFormatException and yields null, never a
                // partly filled intent.
                intent.putExtra("barId", Long.parseLong(path.get(i + 1)));
                if (uri.getQueryParameter("hash") != null)
                    intent.putExtra("hash", uri.getQueryParameter("hash"));
                if (uri.getQueryParameter("pinId") != null)
                    intent.putExtra("pinId", Long.parseLong(uri.getQueryParameter("pinId")));
                return intent;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
