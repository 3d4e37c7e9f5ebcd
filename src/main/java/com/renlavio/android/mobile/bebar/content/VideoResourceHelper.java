/*
 * Finds or creates a server-side web resource for a video, given either as a plain URL or as a
 * Link, and reports the id through the inherited callback. createResource first looks the URL up,
 * and an existing match is returned at once. Otherwise a Link is used directly, or a plain URL is
 * first fetched and parsed into the link field, and the Link is then registered with the saved
 * token. The link field is shared across these asynchronous steps, so loadLink must set it before
 * createVideo reads it.
 */
package com.renlavio.android.mobile.bebar.content;

import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Link;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoResourceHelper extends WebResourceHelper {

    private String url;
    private Link link;

    public VideoResourceHelper(ResourceCallback listener, HttpClient httpClient) {
        super(listener, httpClient);
    }

    /**
     * A String goes to url and anything else is cast to Link, so another type throws
     * ClassCastException and null clears link.
     */
    public void setResource(Object resource) {
        if (resource instanceof String)
            url = (String) resource;
        else
            link = (Link) resource;
    }
    @Override
    public void createResource() {
        checkResource();
    }

    private void checkResource() {
        // link takes precedence over url when both are set.
        String s = link != null ? link.getUrl() : url;
        httpClient.getWebResource(s, new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null)
                    return;
                String resp = new String(responseBody);
                Utils.log("Get res", resp);
                try {
                    JSONObject r = new JSONObject(resp);
                    long total = r.getLong("total");
                    // No match: a Link is registered directly and a bare URL is resolved first;
                    // with neither set nothing further happens.
                    if (total == 0) {
                        if (link != null)
                            createVideo();
                        else if (url != null)
                            loadLink(url);
                    } else {
                        // An existing resource is reused through the id of the first item in
                        // _embedded.items.
                        long resId = r.getJSONObject("_embedded").getJSONArray("items").getJSONObject(0).getLong("id");
                        notifySuccess(resId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Get res fail", resp);
                }
                notifyFail(error);
            }

        });
    }

    /**
     * Resolves the URL into a Link before creating the video; a failure here is reported to the
     * listener.
     */
    private void loadLink(String url) {
        httpClient.loadLink(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Overwrites link so that createVideo registers the parsed result rather than the
                // raw URL.
                link = JsonParser.parseLink(new String(responseBody));
                createVideo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFail(error);
            }

        });
    }

    private void createVideo() {
        // The token comes from the default preferences, or an empty string when absent.
        httpClient.createWebResorceVideo(prefs.getString("token", ""), link, new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null)
                    return;
                String resp = new String(responseBody);
                Utils.log("Create res", resp);
                try {
                    JSONObject r = new JSONObject(resp);
                    long resId = r.getLong("id");
                    notifySuccess(resId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Create res fail", resp);
                }
                // A 409 reply is only logged: no toast is shown and no callback reaches the
                // listener.
                if(statusCode != 409){
                    Utils.toast(context, context.getString(R.string.error_resource), Toast.LENGTH_LONG);
                    notifyFail(error);
                }
            }

        });
    }

}
