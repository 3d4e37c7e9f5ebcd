/*
 * Shows the bottom action menu for a group member and runs ban, report and block for that member
 * through HttpClient. It extends MenuHelper, keeping the base open/close animation, state
 * listeners and preferences, and replacing the rows the menu wires up. The base constructor calls
 * initListeners, so the override below is already in effect when construction finishes.
 * showMenu(Member, boolean) stores the member that every action reads, and setBar must have been
 * called before a ban is confirmed, since banUser reads the group's id. Ban and report first hide
 * the menu, then open a dialog whose positive button stays open until the request answers.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.TimeUnit;

/**
 * The ban and report flows keep their dialog open by replacing the positive button's click
 * listener after show(), which bypasses AlertDialog's automatic dismiss on that button.
 */
public class MemberMenuHelper extends MenuHelper {

    /**
     * Member the menu acts on; set by showMenu or setMember and dereferenced by all three actions,
     * so it must be non-null before any row is tapped.
     */
    private Member member;
    /**
     * Group used by banUser; only setBar assigns it.
     */
    private Group bar;

    /**
     * Passes through to the base constructor, which looks up the views, loads preferences and then
     * calls the initListeners override below.
     */
    public MemberMenuHelper(Context context, View root) {
        super(context, root);
    }

    public MemberMenuHelper(Context context, View root, int menuId, int backgroundId) {
        super(context, root, menuId, backgroundId);
    }

    /**
     * Replaces the base wiring without calling it, so only the ban, report and block rows and the
     * background are looked up in root.
     */
    protected void initListeners() {
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        // The ban row can be hidden by showMenu, but its listener stays attached.
        root.findViewById(R.id.tvBanUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                banUser();
            }
        });
        root.findViewById(R.id.tvReportUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportUser();
            }
        });
        // Unlike the base class, there is no pin check here; blockUser relies on member instead.
        root.findViewById(R.id.tvBlockUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockUser();
            }
        });
    }

    /**
     * Does nothing while the menu is already marked open, so a second call cannot swap the member
     * under an open menu.
     */
    public void showMenu(Member member, boolean isAdmin) {
        if (!isOpened) {
            this.member = member;
            root.setVisibility(View.VISIBLE);
            // The ban row shows only for admins viewing a member who is not banned: isAdmin true
            // and banned false gives VISIBLE, and any other pair gives GONE. member.isBanned() is
            // only evaluated when isAdmin is true.
            if (!isAdmin) {
                root.findViewById(R.id.tvBanUser).setVisibility(View.GONE);
            } else if (!member.isBanned()) {
                root.findViewById(R.id.tvBanUser).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.tvBanUser).setVisibility(View.GONE);
            }

            Animator.setAlpha(background, 1f);
            Animator.expandMenuBottom(menu);
            // isOpened turns true only after 210 ms, so during that window hideMenu is a no-op and
            // another showMenu call passes the guard again.
            menu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isOpened = true;
                    notifyListeners(isOpened);
                }
            }, 210L);
        }
    }

    /**
     * Hides the menu first, then asks for confirmation. The request is only sent when the positive
     * button is pressed.
     */
    private void banUser() {
        hideMenu();
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setCancelable(true)
                .setMessage(context.getString(R.string.ban_user_in_group_warning, member.getName()))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // An empty handler is needed so the builder creates a positive button; its
                    // real listener is set below.
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();

        // getButton only returns the button once the dialog has been shown, which is why this runs
        // after show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the member's user id, the group id from bar and the value 2 as the code
                // passes it. bar must be set or this throws.
                HttpClient.getInstance(context).setUserBanStatus(member.getUserId(), bar.getId(), 2, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Records a ban end of now plus one day locally: at now = 1,000 ms it
                        // becomes 86,401,000 ms. The cast that follows requires context to be a
                        // GroupActivity.
                        member.setBanEnd(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
                        dialog.cancel();
                        ((GroupActivity) context).notifyABoutBan(member.getUserId());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Only a 409 closes the dialog, with an "already banned" toast; any other
                        // failure leaves it open with no message.
                        if (statusCode == 409) {
                            dialog.cancel();
                            Utils.toast(context, context.getString(R.string.user_already_banned), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the menu, then shows a dialog with a free-text reason field. The report is sent only
     * when that text is non-empty.
     */
    private void reportUser() {
        hideMenu();
        // Inflated without a parent because the dialog supplies the container through setView.
        View dlgView = LayoutInflater.from(context).inflate(R.layout.dlg_report_reason, null);
        final EditText etReason = (EditText) dlgView.findViewById(R.id.etReason);
        // Not cancelable, so back presses and outside taps are ignored; only Cancel, success or a
        // 409 closes it.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setView(dlgView)
                .setCancelable(false)
                .setMessage(context.getString(R.string.report_user))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reason sends nothing and keeps the dialog open with a short toast.
                if (etReason.getText().length() > 0) {
                    // The reporting user's id comes from the "userId" preference and falls back to
                    // -1 when it is absent.
                    HttpClient.getInstance(context).reportUser(prefs.getLong("userId", -1L),
                            member.getUserId(),
                            etReason.getText().toString(),
                            new AsyncResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    dialog.cancel();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // A 409 closes the dialog as already reported. Other statuses
                                    // keep it open with a server error toast, so the same text can
                                    // be sent again.
                                    if (statusCode == 409) {
                                        dialog.cancel();
                                        Utils.toast(context, context.getString(R.string.user_already_reported), Toast.LENGTH_LONG);
                                    } else {
                                        Utils.toast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
                                    }

                                }
                            });
                } else {
                    Utils.toast(context, context.getString(R.string.specify_reason) + "!", Toast.LENGTH_SHORT);
                }
            }
        });

    }

    /**
     * Blocks member rather than the publication sender used by the base version, and reuses the
     * same success and failure handling.
     */
    @Override
    protected void blockUser() {
        HttpClient.getInstance(context).ignoreUser(prefs.getLong("userId", -1L), member.getUserId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.toast(context, context.getString(R.string.blocked_user), Toast.LENGTH_LONG);
                // The menu is hidden only on success; on failure it stays open behind the toast.
                hideMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The raw response body is logged when present before the status is mapped to a
                // toast.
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

    public Member getMember() {
        return member;
    }

    /**
     * Only stores the member; it does not refresh the ban row's visibility, which showMenu alone
     * computes.
     */
    public void setMember(Member member) {
        this.member = member;
    }

    public Group getBar() {
        return bar;
    }

    /**
     * Must be called before a ban is confirmed, because banUser reads bar.getId().
     */
    public void setBar(Group bar) {
        this.bar = bar;
    }
}
