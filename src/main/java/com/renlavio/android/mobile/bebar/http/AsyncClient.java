/*
 * Wraps the async HTTP client so every GET, POST, DELETE and PATCH override first checks for an
 * active network before delegating to the superclass. Without a network it skips the request,
 * broadcasts the NO_CONNECTION intent and shows a toast, returning null, or nothing for the void
 * delete. The stored context is used for the connectivity lookup, the broadcast and the toast. The
 * isShowingError flag limits the toast to one per 2100 ms window. Calls that can reach showError
 * must run on a thread with a Looper, because it creates a Handler there.
 */
package com.renlavio.android.mobile.bebar.http;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

public class AsyncClient extends AsyncHttpClient {

	/**
	 * Intent action broadcast on every request refused for lack of a network; receivers register
	 * for this string to react.
	 */
	public static final String NO_CONNECTION = "no_internet_connection";
	private Context context;
	/**
	 * True while a toast is showing; showError sets it and the delayed runnable clears it after
	 * 2100 ms.
	 */
	private boolean isShowingError = false;

	public AsyncClient(Context context) {
		this.context = context;
	}

	@Override
	public RequestHandle get(String urlString, ResponseHandlerInterface responseHandler) {
		// Logging happens before the connectivity check, so refused requests are logged too.
		Utils.log("GET", urlString);
		if (isNetworkConnected()) {
			return super.get(urlString, responseHandler);
		} else {
			showError();
			// A null handle means the request was never sent, so callers must check for null
			// before cancelling or inspecting it.
			return null;
		}
	}

	@Override
	public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		Utils.log("GET", url);
		if (isNetworkConnected()) {
		return super.get(url, params, responseHandler);
		} else {
			showError();
			return null;
		}
	}

	@Override
	public RequestHandle post(String urlString, ResponseHandlerInterface responseHandler) {
		Utils.log("POST", urlString);
		if (isNetworkConnected()) {
			return super.post(urlString, responseHandler);
		} else {
			showError();
			return null;
		}
	}

	@Override
	public RequestHandle post(String urlString, RequestParams params, ResponseHandlerInterface responseHandler) {
		Utils.log("POST", urlString);
		if (isNetworkConnected()) {
			return super.post(urlString, params, responseHandler);
		} else {
			showError();
			return null;
		}
	}

	@Override
	public RequestHandle delete(String urlString, ResponseHandlerInterface responseHandler) {
                Utils.log("DELETE", urlString);
		if (isNetworkConnected()) {
			return super.delete(urlString, responseHandler);
		} else {
			showError();
			return null;
		}
	}

	@Override
	public void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
                Utils.log("DELETE", url);
                if (isNetworkConnected()) {
			super.delete(url, params, responseHandler);
		} else {
			showError();
		}
	}

	@Override
	public RequestHandle patch(Context context, String URL, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
		Utils.log("PATCH", URL);
		if (isNetworkConnected()) {
			return super.patch(context, URL, entity, contentType, responseHandler);
		} else {
			showError();
			return null;
		}
	}

	@Override
	public RequestHandle patch(Context context, String URL, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
                Utils.log("PATCH", URL);
		if (isNetworkConnected()) {
			return super.patch(context, URL, headers, entity, contentType, responseHandler);
		} else {
			showError();
			return null;
		}
	}

    @Override
    public RequestHandle patch(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        Utils.log("PATCH", url);
        if (isNetworkConnected()) {
            return super.patch(context, url, params, responseHandler);
        } else {
            showError();
            return null;
        }
    }

    private void showError() {
		// The broadcast is not throttled: three refused calls within one second send three
		// broadcasts but show only one toast.
		context.sendBroadcast(new Intent(NO_CONNECTION));
		if (!isShowingError) {
			Utils.toast(context, context.getString(R.string.check_inet), Toast.LENGTH_SHORT);
			isShowingError = true;
			// The Handler binds to the calling thread's Looper, and the flag is reset on that
			// thread 2100 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isShowingError = false;
				}
			}, 2100);
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected here means only that an active network exists.
		return cm.getActiveNetworkInfo() != null;
	}
}
