/*
 * Base response handler that shows a toast after requests to the app server fail without an HTTP
 * response. handleMessage first lets the library dispatch the usual callbacks, then inspects
 * failure messages for a zero status and a request host containing the server name. A static flag
 * shared by all instances allows one toast per 10 second window. The four-argument onFailure
 * forwards to a five-argument hook with the application context, whose default does nothing.
 */
package com.renlavio.android.mobile.bebar.http;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class AsyncResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * Static, so the 10 second throttle applies across all handler instances, not per request.
	 */
	private static boolean isShowingError = false;
	private AlertDialog alertDialog;

	@Override
	protected void handleMessage(Message message) {
            // The super call comes first, so subclass callbacks run before the toast decision.
            super.handleMessage(message);
            switch (message.what) {
                case FAILURE_MESSAGE:
                    Object[] response = (Object[]) message.obj;

                    // The failure payload is read as an array whose first element is the status
                    // code. Zero means no HTTP response was received, as on a timeout. Shorter or
                    // null payloads are ignored.
                    if (response != null && response.length >= 4 && ((Integer) response[0]).intValue() == 0) {
                        if (getRequestURI().getHost().contains("appserver.example")) {
                            showErrorToast();
                        }
                    }
            }
	}

	/**
	 * Passes failures on to the five-argument form so subclasses need not handle them; the toast is
	 * raised from handleMessage regardless.
	 */
	@Override
	public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) { onFailure(statusCode, headers, responseBody, error, BeBarApp.getContext()); }

	/**
	 * Hook that subclasses override to get a context with each failure; it does nothing by
	 * default.
	 */
	public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error, Context context) {}

	private void showErrorDialog(Context context) {
		// Builds a one-button dialog whose OK button cancels it, and keeps the reference in
		// alertDialog.
		alertDialog = new AlertDialog.Builder(context, R.style.AppTheme)
			.setMessage(context.getString(R.string.bebar_servers_timeout))
			.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
	}

	private void showErrorToast() {
		if (!isShowingError) {
			ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
			Utils.toast(BeBarApp.getContext(), BeBarApp.getContext().getString(R.string.bebar_servers_timeout), Toast.LENGTH_LONG);
			isShowingError = true;
			// The reset runs on the current thread's Looper 10000 ms later; until then, further
			// qualifying failures show no toast.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isShowingError = false;
				}
			}, 10000);
		}
	}
}
