/*
 * Binds the shared parts of a profile screen to one user. The constructor whitens the action
 * label, loads the avatar thumbnail with a blurred, darkened backdrop, and wires the overflow
 * menu. The menu is offered only when the shown user differs from the id stored under "userId" in
 * default preferences. It refetches the full user to decide whether the report entry shows, and
 * its entries report, block or open a private chat. Subclasses supply prepareLayout and the result
 * callbacks. handlePhoto and initReportMenu run inside this constructor, before any subclass
 * constructor body or field initializer.
 */
package com.renlavio.android.mobile.bebar.activity.profile_controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.enrique.stackblur.StackBlurManager;

import cz.msebera.android.httpclient.Header;

/**
 * Context, root view and user are shared with subclasses; user may be swapped for the refetched
 * copy once the user request in initReportMenu succeeds.
 */
public abstract class ProfileController {
    protected Context context;
    protected View root;
    protected User user;
    protected abstract void prepareLayout();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * user must be non-null here: handlePhoto checks for null, but initReportMenu reads
     * user.getId() directly.
     */
    public ProfileController(Context context, User user, View root){
        this.context = context;
        this.root = root;
        this.user = user;
        ((TextView)root.findViewById(R.id.tvAction)).setTextColor(ContextCompat.getColor(context, R.color.white));
        handlePhoto();
        initReportMenu();
    }

    /**
     * Reads the viewer's id from default preferences. If none is stored, the default -1 is
     * compared instead, so the menu shows for any user whose id is not -1.
     */
    protected void initReportMenu(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final View menu = root.findViewById(R.id.profileReportMenu);


        // Viewing your own profile hides ibMore with INVISIBLE, which keeps its space in the
        // layout, and returns before any listener or request is set up.
        if (user.getId() != prefs.getLong("userId", -1)) {
            root.findViewById(R.id.ibMore).setVisibility(android.view.View.VISIBLE);
        }
        else {
            root.findViewById(R.id.ibMore).setVisibility(View.INVISIBLE);
            return;
        }

        menu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // A tap on the open menu closes it only once the back view's alpha has reached
                // 0.8. showMenu sets that alpha toward 1 and hideMenu toward 0.
                if (root.findViewById(R.id.back).getAlpha() < 0.8) {
                    return;
                }
                hideMenu(menu);
            }
        });
        root.findViewById(R.id.ibMore).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // GONE is the closed state. hideMenu sets it only after 200 ms, so a second tap
                // inside that window calls hideMenu again rather than reopening the menu.
                if (menu.getVisibility() == View.GONE){
                    showMenu(menu);
                } else hideMenu(menu);
            }
        });

        // Refetches the full user. On success the user field is replaced, so the report, block and
        // chat actions below use the fresh object. Failures are ignored, and tvReportUser keeps
        // its layout visibility.
        HttpClient.getInstance(context).getUser(user.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    User u = JsonParser.parseUserFull(new String(responseBody));
                    if (u != null) {
                        user = u;
                        // The report entry is offered only for users not yet reported.
                        if (!user.isReported()){
                            root.findViewById(R.id.tvReportUser).setVisibility(View.VISIBLE);
                        } else root.findViewById(R.id.tvReportUser).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

        root.findViewById(R.id.tvReportUser).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(android.view.View view) {
                hideMenu(menu);
                LayoutInflater inflater = LayoutInflater.from(context);
                View dlgView = inflater.inflate(R.layout.dlg_report_reason, null);
                final EditText etReason = (EditText) dlgView.findViewById(R.id.etReason);

                // The positive button's listener is replaced after show() so the dialog stays open on invalid input
                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                        .setView(dlgView).setCancelable(false).setMessage(context.getString(R.string.report_user))
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            // Left empty because the real handler is attached to the button after
                            // show().
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                // getButton returns the button only after the dialog has been shown, hence this
                // step follows show().
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(android.view.View view) {
                        // An empty reason just shows a toast and leaves the dialog open. Any
                        // non-empty text is sent with the viewer's stored id, or -1 if none.
                        if (etReason.getText().length() > 0){
                            HttpClient.getInstance(context).reportUser(prefs.getLong("userId", -1), user.getId(), etReason.getText().toString(), new AsyncResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    dialog.cancel();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // A 409 response is read as already reported and closes the
                                    // dialog. Other failures leave it open so the user can retry.
                                    if (statusCode == 409) {
                                        dialog.cancel();
                                        Utils.toast(context, context.getString(R.string.user_already_reported), Toast.LENGTH_LONG);
                                    } else Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
                                }
                            });
                        } else Utils.toast(context, context.getString(R.string.specify_reason) + "!", Toast.LENGTH_SHORT);
                    }
                });
            }
        });

        root.findViewById(R.id.tvBlockUser).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(android.view.View v) {
                // Blocking closes the menu on every outcome; a 409 response is reported as already
                // blocked, anything else as a server error.
                HttpClient.getInstance(context).ignoreUser(prefs.getLong("userId", -1), user.getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        hideMenu(menu);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        hideMenu(menu);
                        if (statusCode == 409) {
                            Utils.toast(context, context.getString(R.string.user_already_blocked), Toast.LENGTH_LONG);
                        } else Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
            }
        });

        root.findViewById(R.id.tvSendPrivateMessage).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(android.view.View view) {
                Intent i = new Intent(context, PrivateChatActivity.class);
                // The user is passed as a Parcelable extra, with "enabled" set to 1, and the menu
                // is closed after the activity starts.
                i.putExtra("user", (Parcelable) user);
                i.putExtra("enabled", 1);
                context.startActivity(i);

                hideMenu(menu);
            }
        });
    }

    /**
     * The back view is made visible and re-laid out before its alpha goes to 1. Its alpha is what
     * the menu's own tap handler checks.
     */
    private void showMenu(final android.view.View menu){
        root.findViewById(R.id.back).setVisibility(View.VISIBLE);
        root.findViewById(R.id.back).requestLayout();
        Animator.setAlpha(root.findViewById(R.id.back), 1f);
        Animator.expandMenuBottom(menu);
    }

    private void hideMenu(final android.view.View menu){
        Animator.setAlpha(root.findViewById(R.id.back), 0);
        Animator.collapseMenuBottom(menu);
        // GONE is set 200 ms later rather than at once, leaving time for the collapse before the
        // menu leaves the layout.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                menu.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * Does nothing for a null user or an empty avatar string. getAvatar must not return null.
     * Loads the 100x100 thumbnail, falling back to ic_def_icon on error.
     */
    protected void handlePhoto(){
        if (user != null) {
            if (!user.getAvatar().isEmpty()) {
                Glide.with(context.getApplicationContext())
                        .load(user.getThumb_100()).asBitmap()
                        .error(R.drawable.ic_def_icon)
                        .into(new SimpleTarget<Bitmap>(100, 100) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                ((ImageView)root.findViewById(R.id.ivNoteIcon)).setImageBitmap(bitmap);
                                StackBlurManager blurManager = new StackBlurManager(bitmap);
                                // Blurs the same bitmap with radius 10 for the backdrop. The
                                // SRC_ATOP filter then draws black_alpha70 only over the bitmap's
                                // drawn pixels, darkening it.
                                blurManager.process(10);
                                ((ImageView)root.findViewById(R.id.blur)).setImageBitmap(blurManager.returnBlurredImage());
                                ((ImageView)root.findViewById(R.id.blur)).setColorFilter(
                                        ContextCompat.getColor(context, R.color.black_alpha70), PorterDuff.Mode.SRC_ATOP);
                                root.findViewById(R.id.blur).requestLayout();
                            }
                        });
            }
        }
    }
}
