/*
 * Each controller must get initMenu after newInstance. initMenu loads the bar's local group
 * record, shows the dropdown arrow and menu toggle only for a followed bar, and wires the leave,
 * message-to-all, invite and mute actions. A mute tap writes the flipped flag to the database and
 * the in-memory group, then update reruns initMenu on every live controller. The rerun re-reads
 * the group, so every copy of the label shows the stored state. context is cast to GroupActivity
 * throughout.
 */
package com.renlavio.android.mobile.bebar.fragment.ui_controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.InviteActivity;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.model.GroupLight;
import com.renlavio.android.mobile.bebar.utils.Animator;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Wires the group header menu (toggle, leave, invite, mute, admin message) for one view tree.
 * Every instance is kept in a static weak set so a mute change can rebuild all of them.
 */
public class GroupMenuController {
    /**
     * Instances are only ever added. The set holds them weakly, so a closed screen's controller,
     * with its context and view, can still be collected.
     */
    private static Set<GroupMenuController> instances;
    /**
     * Recreated on each initMenu call, including the reruns made by update.
     */
    private DataSource dataSource;
    private TextView tvBarName, tvMembers;
    private LinearLayout userMenu, adminMenu;
    private EditText etMessage;
    private Context context;
    private View root;
    private GroupLight group;
    /**
     * Chooses between the admin and user menu and between the two sets of mute view ids.
     */
    private boolean isAdmin;

    private GroupMenuController(Context context, View root, boolean isAdmin) {
        this.context = context;
        this.root = root;
        this.isAdmin = isAdmin;
    }

    /**
     * The shared set is created lazily on the first call. Every call adds a new controller to it.
     */
    public static GroupMenuController newInstance(Context context, View root, boolean isAdmin) {
        if (instances == null)
            instances = Collections.newSetFromMap(new WeakHashMap<GroupMenuController, Boolean>());
        GroupMenuController instance = new GroupMenuController(context, root, isAdmin);
        instances.add(instance);
        return instance;
    }

    public void initMenu() {
        dataSource = DataSource.newInstance(context);
        // null when there is no local record, in which case the mute views are left unwired.
        group = dataSource.getLocalGroup(((GroupActivity) context).getBar().getId());
        userMenu = (LinearLayout) root.findViewById(R.id.groupMenu);
        adminMenu = (LinearLayout) root.findViewById(R.id.groupMenuAdmin);
        tvBarName = (TextView) root.findViewById(R.id.tvBarName);
        tvMembers = (TextView) root.findViewById(R.id.tvMembersCount);

        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_blue_down);
        // Only followed bars get the arrow and the tap-to-toggle on the name and member count.
        if (((GroupActivity) context).getBar().isFollowed()) {
            tvBarName.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdmin) {
                        if (adminMenu.getVisibility() == View.GONE)
                            Animator.expandMenu(adminMenu);
                        else
                            Animator.collapseMenu(adminMenu);
                    } else {
                        if (userMenu.getVisibility() == View.GONE)
                            Animator.expandMenu(userMenu);
                        else
                            Animator.collapseMenu(userMenu);
                    }
                }
            };

            tvBarName.setOnClickListener(clickListener);
            tvMembers.setOnClickListener(clickListener);
        } else {
            tvBarName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        TextView tvLeaveGroup = (TextView) root.findViewById(R.id.tvLeaveGroup);
        TextView tvMessageToAll = (TextView) root.findViewById(R.id.tvMessageToAll);
        // Both menus use the same id for the invite button, so the lookup is scoped to the active
        // menu.
        TextView view = isAdmin ? (TextView) adminMenu.findViewById(R.id.tvInviteFriends) : (TextView) userMenu.findViewById(R.id.tvInviteFriends);

        tvLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupActivity) context).deleteFollower();
            }
        });
        etMessage = (EditText) root.findViewById(R.id.messageET);
        // Hides the message-to-all entry when this view tree has no message field. The click
        // handler checks for null as well.
        if (etMessage == null) tvMessageToAll.setVisibility(View.GONE);
        tvMessageToAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etMessage != null) {
                    ((GroupActivity) context).chatManager.sendAdminMessage(etMessage.getText().toString());
                    etMessage.setText("");
                    Animator.collapseMenu(adminMenu);
                }
            }
        });

        if (group != null)
            handleMuting();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InviteActivity.class);
                intent.putExtra("group", (Parcelable) ((GroupActivity) context).getBar());
                ((GroupActivity) context).startActivityForResult(intent, 55057);
            }
        });
    }

    private void handleMuting() {
        TextView tvMuteGroup = (TextView) root.findViewById(isAdmin ? R.id.tvMuteGroupAdmin : R.id.tvMuteGroup);
        LinearLayout llMute = (LinearLayout) root.findViewById(isAdmin ? R.id.llMuteAdmin : R.id.llMute);

        if (group.isSilenced())
            tvMuteGroup.setText(context.getString(R.string.unmute_group));
        else
            tvMuteGroup.setText(context.getString(R.string.mute_group));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lines read isSilenced before it changes, so the database and the object
                // receive the same new value.
                dataSource.setGroupSilenced(group.getId(), !group.isSilenced());
                group.setSilenced(!group.isSilenced());

                // Reruns initMenu on all controllers. This one re-reads the group from the
                // database, so the label flips.
                GroupMenuController.update();

                // The menu was open for mute to be tapped, so this simulated title tap closes it
                // on a followed bar.
                tvBarName.performClick();
            }
        };

        tvMuteGroup.setOnClickListener(clickListener);
        llMute.setOnClickListener(clickListener);
    }

    /**
     * Rewires every controller still in the set. Each pass creates a new DataSource and fetches
     * the group again.
     */
    private static void update() {
        for (GroupMenuController controller : instances)
            controller.initMenu();
    }
}
