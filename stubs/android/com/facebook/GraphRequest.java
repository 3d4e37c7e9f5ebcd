// Stand-in for the Facebook SDK's GraphRequest (not served by any registry): a "me" request answers with
// the signed-in stand-in account's profile, limited to the fields asked for in the "fields" parameter.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers through the callback before returning. */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields");
        try {
            if (fields == null) {
                me = new JSONObject(token.profile.toString());
            } else {
                for (String field : fields.split(",")) {
                    Object value = token.profile.opt(field.trim());
                    if (value != null) {
                        me.put(field.trim(), value);
                    }
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        // Runs on the calling thread, while the SDK answers later on the main thread.
        callback.onCompleted(me, new GraphResponse());
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
