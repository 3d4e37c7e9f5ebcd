/*
 * Drives the bottom action menu for a publication: sharing, reporting, blocking the sender and
 * deleting it, with fade and expand animations and open/close notifications to registered
 * listeners. The constructor finds the menu views inside root, loads the default SharedPreferences
 * and then calls the overridable initListeners. showMenu stores the publication and picks visible
 * rows from its state, the admin and feed flags and the current "userId" preference. hideMenu
 * animates out and hides root after 210 ms. Each action calls HttpClient and reports its outcome
 * with a toast; a successful delete also notifies the group socket, the optional
 * ActionResultListener and a hosting PublicationsActivity.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.chat.SocketEventListener;
import com.renlavio.android.mobile.bebar.chat.SocketNotifier;
import com.renlavio.android.mobile.bebar.content.WebResourceHelper;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class MenuHelper {
    /**
     * Together with sender ownership, decides whether the delete row is shown.
     */
    protected boolean isAdmin;
    /**
     * When true, the delete row is hidden even for admins and owners.
     */
    protected boolean fromGlobalFeed;
    protected View menu;
    protected View root;
    protected View background;
    protected Context context;
    /**
     * Set true at once by showMenu and cleared at once by hideMenu; the listener notification on
     * close comes later.
     */
    protected boolean isOpened;
    protected ProgressBar pb;
    /**
     * Publication the menu acts on; the row listeners ignore taps while it is null.
     */
    protected Publication pin;
    /**
     * Kept as a field so the groupEntered callback can reach the notifier it belongs to; each
     * deletion replaces it.
     */
    protected SocketNotifier socketNotifier;
    protected ActionResultListener pinDeletedListener;
    protected SharedPreferences prefs;

    /**
     * Created lazily on the first registration and left null until then.
     */
    protected List<MenuStateListener> menuStateListeners;

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setFromGlobalFeed(boolean fromGlobalFeed) {
        this.fromGlobalFeed = fromGlobalFeed;
    }

    public MenuHelper(Context context, View root) {
        this(context, root, R.id.menuContent, R.id.menuBackground);
    }

    /**
     * Views and prefs are assigned before initListeners runs, because the listener setup uses pb,
     * background and root. A subclass override runs here, before the subclass constructor body.
     */
    public MenuHelper(Context context, View root, int menuId, int backgroundId) {
        this.context = context;
        this.root = root;
        menu = root.findViewById(menuId);
        background = root.findViewById(backgroundId);
        pb = (ProgressBar) root.findViewById(R.id.menuProgressBar);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initListeners();
    }

    /**
     * Each action is guarded by pin != null, so taps before the first showMenu do nothing.
     */
    protected void initListeners() {
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        root.findViewById(R.id.tvSharePublication).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pin != null) sharePublication();
            }
        });
        root.findViewById(R.id.tvReportPublication).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pin != null) reportPublication();
            }
        });

        root.findViewById(R.id.tvBlockUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pin != null) blockUser();
            }
        });
        root.findViewById(R.id.tvDeletePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pin != null) deletePin();
            }
        });
    }

    /**
     * pin must be non-null, because isReported() is called on it before any null check.
     */
    public void showMenu(Publication pin) {
        this.pin = pin;
        root.setVisibility(View.VISIBLE);
        if (pin.isReported()) {
            root.findViewById(R.id.tvReportPublication).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.tvReportPublication).setVisibility(View.VISIBLE);
        }
        // For userId 5 and sender 5, the report and block rows are hidden, so users cannot act
        // against their own publications.
        if (prefs.getLong("userId", -1L) == pin.getSender().getId()) {
            root.findViewById(R.id.tvReportPublication).setVisibility(View.GONE);
            root.findViewById(R.id.tvBlockUser).setVisibility(View.GONE);
        } else {
            // Restores the report row only if the pin is not already reported; otherwise the
            // hiding done above stands.
            if (!pin.isReported()) {
                root.findViewById(R.id.tvReportPublication).setVisibility(View.VISIBLE);
            }
            root.findViewById(R.id.tvBlockUser).setVisibility(View.VISIBLE);
        }
        // Delete is visible when not from the global feed and the viewer is an admin or the
        // sender. For example, isAdmin false with sender 7 and userId 7 shows it; the same case
        // with fromGlobalFeed true hides it.
        if (this.pin != null && !fromGlobalFeed && (isAdmin || this.pin.getSender().getId() == prefs.getLong("userId", -1L))) {
            root.findViewById(R.id.tvDeletePin).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.tvDeletePin).setVisibility(View.GONE);
        }
        Animator.setAlpha(background, 1f);
        Animator.expandMenuBottom(menu);
        root.setVisibility(View.VISIBLE);
        // Unlike hideMenu, this has no open-state guard, so calling it again re-runs the animation
        // and notifies listeners again.
        isOpened = true;
        notifyListeners(isOpened);
    }

    public void hideMenu() {
        // Clearing the flag first makes repeated calls no-ops while the collapse is running.
        if (isOpened) {
            isOpened = false;
            Animator.setAlpha(background, 0f);
            Animator.collapseMenuBottom(menu);
            // Root is set to GONE and listeners get false only after 210 ms, once the collapse
            // animation has been started.
            menu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    root.setVisibility(View.GONE);
                    notifyListeners(isOpened);
                }
            }, 210L);
        }
    }

    public void onPause() {

    }

    public boolean isOpened(){
        return isOpened;
    }

    public void addMenuStateListener(MenuStateListener l) {
        // Null is ignored. Duplicates are not filtered, so a listener added twice is notified
        // twice per change.
        if (l != null) {
            if (menuStateListeners == null) menuStateListeners = new ArrayList<>();
            menuStateListeners.add(l);
        }
    }

    /**
     * Listeners are called in the order they were added, with the current open state.
     */
    protected void notifyListeners(boolean state) {
        if (menuStateListeners != null && menuStateListeners.size() > 0) {
            for (MenuStateListener l : menuStateListeners) {
                l.onMenuStateChanged(state);
            }
        }
    }

    /**
     * Builds the share text as the message text plus " \n" when the text is non-null, otherwise
     * empty. "Hi" with link L gives "Hi \n L"; with no text it gives " L".
     */
    protected void sharePublication() {
        hideMenu();
        String message = "";
        if (pin.getMessage().getText() != null) {
            message = pin.getMessage().getText() + " \n";
        }
        final String finalMessage = message;

        // Shows the progress bar when shortening starts. If shortening fails, the long link is
        // shared instead, so both outcomes reach showChooser.
        DynamicLinkManager.buildDynamicLink(pin, new DynamicLinkManager.OnDynamicLinkShortenListener() {
            @Override
            public void onLinkShortenStarted() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLinkShortened(String shortLink) {
                showChooser(finalMessage + " " + shortLink);
            }

            @Override
            public void onLinkShortenFailed(String longLink) {
                showChooser(finalMessage + " " + longLink);
            }

        }, context);
    }

    /**
     * Builds one explicit ACTION_SEND text/plain intent per resolving activity, excluding this
     * app, and then opens a chooser.
     */
    protected void showChooser(String textPlain) {
        List<Intent> shareIntentsLists = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textPlain);
        shareIntent.setType("text/plain");
        // Flag 0 asks the PackageManager for all matching activities without extra filtering.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                // leave this app out of the share targets
                if (!packageName.toLowerCase().contains("com.renlavio.android.mobile.bebar")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, textPlain);
                    intent.setType("text/plain");
                    intent.setPackage(packageName);
                    shareIntentsLists.add(intent);
                }
            }
            if (!shareIntentsLists.isEmpty()) {
                // The first intent becomes the chooser's target and the rest go in
                // EXTRA_INITIAL_INTENTS. With three targets A, B and C, A is the target and B and
                // C are the extras.
                Intent chooserIntent = Intent.createChooser(shareIntentsLists.remove(0), context.getText(R.string.share_publication));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentsLists.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            } else {
                // When every resolved app was filtered out, nothing is started and only a log line
                // is written.
                Utils.log("Error", "No Apps can perform your task");
            }
        }
        // Runs on every path, including no resolving apps, so the spinner shown when shortening
        // started is always cleared here.
        pb.setVisibility(View.GONE);
    }

    /**
     * Reports pin as the user from "userId" (-1 when absent). The menu closes only on success; a
     * 409 means it was already reported.
     */
    protected void reportPublication() {
        HttpClient.getInstance(context).reportPost(prefs.getLong("userId", -1L), pin.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.toast(context, context.getString(R.string.reported_post), Toast.LENGTH_LONG);
                hideMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 409) {
                    Utils.toast(context, context.getString(R.string.pin_already_reported), Toast.LENGTH_LONG);
                } else {
                    Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
                }

            }
        });
    }

    /**
     * Blocks the publication's sender for the current user. The menu stays open on failure, and a
     * 409 means the sender is already blocked.
     */
    protected void blockUser() {
        HttpClient.getInstance(context).ignoreUser(prefs.getLong("userId", -1L), pin.getSender().getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.toast(context, context.getString(R.string.blocked_user), Toast.LENGTH_LONG);
                hideMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Ignore fail", resp);
                }
                if (statusCode == 409) {
                    Utils.toast(context, context.getString(R.string.user_already_blocked), Toast.LENGTH_LONG);
                } else {
                    Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * On success, the deletion is broadcast and the listener gets a Bundle whose "pinId" holds the
     * deleted id. On failure, the body is logged, onActionFailed is called and a server error
     * toast is shown.
     */
    protected void deletePin() {
        HttpClient.getInstance(context).deletePin(pin.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                notifyAboutDeletedPin(pin);
                Utils.toast(context, context.getString(R.string.delete_pin_successful), Toast.LENGTH_LONG);
                if (pinDeletedListener != null) {
                    Bundle data = new Bundle();
                    data.putLong("pinId", pin.getId());
                    pinDeletedListener.onActionSuccessful(data);
                }
                // Sets the static flag on WebResourceHelper that other code reads.
                WebResourceHelper.contentUploaded = true;
                hideMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Delete pin fail", resp);
                }
                if (pinDeletedListener != null) pinDeletedListener.onActionFailed();
                Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Tells the pin's group through a new SocketNotifier: immediately when a connection already
     * exists, and again from groupEntered if that callback fires. Only groupEntered is handled;
     * the other events are ignored.
     */
    public void notifyAboutDeletedPin(final Publication pin) {
        socketNotifier = new SocketNotifier(context, pin.getBar().getId(), new SocketEventListener() {
            @Override
            public void groupEntered() {
                socketNotifier.notifyAboutPinDeleted(pin);
            }

            @Override
            public void messageReceived(List<ChatMessage> message) {

            }

            @Override
            public void adminMessageReceived(String message)  {

            }

            @Override
            public void pinCreated() {

            }

            @Override
            public void pinReplyCreated() {

            }

            @Override
            public void errorOccurred(Throwable t) {

            }
        });
        if (socketNotifier.isExistingConnection()) socketNotifier.notifyAboutPinDeleted(pin);

        // Removes the pin from the screen only when context is a PublicationsActivity. Any other
        // context throws ClassCastException, which is caught and printed so the deletion flow
        // continues.
        try {
            ((PublicationsActivity) context).removePublication(pin.getId());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null disables the
     * callbacks.
     */
    public void setPinDeletedListener(ActionResultListener l) {
        pinDeletedListener = l;
    }

    /**
     * Callback for delete results; the success Bundle carries the deleted pin's id under "pinId".
     */
    public interface ActionResultListener {
        void onActionSuccessful(Bundle data);

        void onActionFailed();
    }

    /**
     * Receives true when the menu is marked open and false after it has been hidden.
     */
    public interface MenuStateListener {
        void onMenuStateChanged(boolean isOpened);
    }
}
