/*
 * Turns an image, given as a local File or as a URL, into a server-side web resource id and
 * reports it through the inherited callback. A caller sets the source with setResource and then
 * calls createResource, which picks one of two asynchronous chains. A GIF-like URL is first looked
 * up on the server and only registered if no match exists. Anything else is uploaded to an image
 * host, and the secure URL it returns is then registered. Each chain ends in notifySuccess with
 * the resource id or notifyFail with the error, and the failing upload and registration steps also
 * show a long toast.
 */
package com.renlavio.android.mobile.bebar.content;

import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageResourceHelper extends WebResourceHelper {

    /**
     * Local file to upload; uploadImage sends it only when imageUrl is null or empty.
     */
    private File image;
    /**
     * Remote URL; it decides the path taken in createResource and is the source for both upload
     * and registration when set.
     */
    private String imageUrl;

    public ImageResourceHelper(ResourceCallback listener, HttpClient httpClient) {
        super(listener, httpClient);
    }

    /**
     * Keeps a File or a String and ignores any other type, so calling it once with each fills both
     * fields, and then the URL wins in uploadImage.
     */
    public void setResource(Object resource) {
        if (resource instanceof File)
            image = (File) resource;
        else if (resource instanceof String)
            imageUrl = (String) resource;
    }

    @Override
    public void createResource() {
        // GIFs are registered as web resources directly; other images go through an image upload first
        if (imageUrl != null && ((!imageUrl.contains("cloudinary") && imageUrl.endsWith(".gif")) || imageUrl.contains("gipphy.com") || imageUrl.contains(".gif")))
            checkResource(imageUrl);
        else
            uploadImage();
    }

    private void checkResource(String resUrl) {
        httpClient.getWebResource(resUrl,new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body returns without calling the listener.
                if (responseBody == null)
                    return;
                String resp = new String(responseBody);
                Utils.log("Get res", resp);
                // Parse errors are only printed, so the listener gets no callback for a malformed
                // reply.
                try {
                    JSONObject r = new JSONObject(resp);
                    // total counts matching resources: 0 means the GIF is not registered yet, so
                    // it is created; otherwise the id of the first item in _embedded.items is
                    // reused.
                    long total = r.getLong("total");
                    if (total == 0) {
                        uploadGif();
                    } else {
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

    private void uploadImage() {
        // Declared first and final so that imageHandler's callback can pass it to the registration
        // call; its id is the final result.
        final AsyncResponseHandler resourceHandler = new AsyncResponseHandler() {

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
                Utils.toast(context, context.getString(R.string.error_resource_image), Toast.LENGTH_LONG);
                notifyFail(error);
            }

        };

        // First step: the upload reply carries the hosted copy's secure_url, which is registered
        // with the saved token (empty string if none is stored) and answered through
        // resourceHandler.
        final AsyncResponseHandler imageHandler = new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject r = new JSONObject(new String(responseBody));
                    String imageUrl = r.getString("secure_url");
                    httpClient.createWebResorceImage(prefs.getString("token", ""), imageUrl, resourceHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Create image fail", resp);
                }
                Utils.toast(context, context.getString(R.string.error_resource_image), Toast.LENGTH_LONG);
                notifyFail(error);
            }

        };
        try {
            // A File is uploaded only when no URL is set; otherwise the URL goes to the String
            // overload of createImage. A missing file is printed and no callback fires.
            if(image != null && (imageUrl == null || imageUrl.isEmpty())) {
                httpClient.createImage(image, imageHandler);
            }else{
                httpClient.createImage(imageUrl, imageHandler);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers imageUrl directly, without an upload, once the lookup found no match; its reply is
     * handled the same way as the registration in uploadImage.
     */
    private void uploadGif() {
        AsyncResponseHandler resourceHandler = new AsyncResponseHandler() {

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
                Utils.toast(context, context.getString(R.string.error_resource_image), Toast.LENGTH_LONG);
                notifyFail(error);
            }

        };
        httpClient.createWebResorceImage(prefs.getString("token", ""), imageUrl, resourceHandler);
    }

}
