/*
 * Shows notifications as list rows, and drops every "private_message" notification as a batch is
 * added. Each getView call binds one row: the sender avatar, a resource image, the elapsed time
 * and a message whose username is clickable, chosen by the notification type. While binding, the
 * row stores up to two Intents under its position, a main action in actions and a sub-action in
 * subActions. Click handlers look those Intents up only when tapped, so a tap does something only
 * if binding stored an entry for that position. Read notifications show the tint overlay.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.model.Notification;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
    /**
     * Backing list in display order. getCount, getItem and getItemId index it directly, so a row
     * position is an index into it.
     */
    private List<Notification> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Main tap targets, keyed by row position and filled during getView. The row, the message text
     * and, by default, the left icon use them through performAction.
     */
    private HashMap<Integer, Intent> actions;
    /**
     * Secondary targets, keyed by row position. The username span uses them, and so does the left
     * icon in the types that switch it to userClick.
     */
    private HashMap<Integer, Intent> subActions;

    public NotificationsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        actions = new HashMap<>();
        subActions = new HashMap<>();
    }

    /**
     * Walks the incoming list backwards, so removing an element does not shift the indices still
     * to be checked. The removal edits the caller's list itself. The adapter then refreshes at
     * once and again 100 ms later, through a Handler on the calling thread's Looper.
     */
    public void addItems(List<Notification> items) {
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).getType().equals("private_message"))
                items.remove(i);

        this.items.addAll(items);
        notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 100);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Notification getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        Holder holder;
        Notification item = items.get(position);

        if (v != null) {
            holder = (Holder) v.getTag();
        } else {
            v = inflater.inflate(R.layout.item_notification, parent, false);
            holder = new Holder();

            holder.ivNoteIcon = (CircleImageView) v.findViewById(R.id.ivNoteIcon);
            holder.tvMessage = (TextView) v.findViewById(R.id.notificationTV);
            holder.tvTime = (TextView) v.findViewById(R.id.dateTV);
            holder.ivResIcon = (CircleImageView) v.findViewById(R.id.ivResIcon);
            holder.tint = (LinearLayout) v.findViewById(R.id.tint);
            holder.tvMessage.setTypeface(BeBarApp.semiboldTypeface);
            holder.tvTime.setTypeface(BeBarApp.regularTypeface);
            v.setTag(holder);
        }

        // Cancels loads still pending for a recycled row and clears its images before loading
        // this row's images.
        Glide.clear(holder.ivNoteIcon);
        Glide.clear(holder.ivResIcon);
        holder.ivNoteIcon.setImageBitmap(null);
        holder.ivResIcon.setImageBitmap(null);
        holder.tvTime.setText(Utils.getElapsedTime(item.getDate(), context));


        // Built once per bind and only attached to the left icon in the cases that assign it,
        // where it replaces the main-action listener set just below.
        final View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSubAction(position);
            }
        };

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(position);
            }
        });


        holder.tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(position);
            }
        });

        holder.ivNoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(position);
            }
        });

        // A ClickableSpan only gets tap events when the TextView uses LinkMovementMethod.
        holder.tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        holder.tvMessage.setText(getUserClickable(item, position));
        holder.tvMessage.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));

        // The type decides which images load and which Intents are stored. Pin types store the
        // publication action only when the pin's resource has a non-empty image. Group types store
        // the group action only when the bar has a non-empty image. The three follow and event
        // types store nothing and set no icon. Unknown types clear both images.
        switch (item.getType()) {
            case "somebody_posted_in_your_group":
            case "somebody_mentioned_you_in_pin":
            case "user_commented_your_pin":
            case "somebody_likes_your_pin":
            case "somebody_repins_your_pin":
            case "somebody_commented_your_pin":
            case "user_likes_your_pin":
            case "user_repins_your_pin": {
                Glide.with(context).load(item.getSender().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivNoteIcon);
                if (item.getPin().getMessage().getResource() != null && !item.getPin().getMessage().getResource().getImage().isEmpty()) {
                    Glide.with(context).load(items.get(position).getPin().getMessage().getResource().getMediumImage()).error(R.drawable.ic_def_icon).into(holder.ivResIcon);
                    actions.put(position, getPinAction(item));
                } else
                    holder.ivResIcon.setImageResource(R.color.white);
                subActions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                holder.ivNoteIcon.setOnClickListener(userClick);
                break;
            }
            case "new_friend": {
                Glide.with(context).load(item.getSender().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivNoteIcon);
                actions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                holder.ivResIcon.setImageResource(R.drawable.ic_new_friend);
                break;
            }
            case "petition_friend": {
                Glide.with(context).load(item.getSender().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivNoteIcon);
                actions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                holder.ivResIcon.setImageResource(R.drawable.ic_confirm_friend);
                break;
            }
            case "birthday":
            case "my_birthday": {
                holder.ivNoteIcon.setImageResource(R.drawable.ic_birthday);
                actions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                break;
            }
            case "friend_has_created_group":
            case "somebody_mentioned_you_in_group":
            case "new_member_in_group": {
                Glide.with(context).load(item.getSender().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivNoteIcon);
                if (item.getBar() == null || item.getBar().getImage().isEmpty()) holder.ivResIcon.setImageResource(R.color.white);
                else { Glide.with(context).load(items.get(position).getBar().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivResIcon); actions.put(position, getGroupAction(item)); }
                subActions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                holder.ivNoteIcon.setOnClickListener(userClick);
                break;
            }
            case "new_members_in_group": {
                // For a batch of new members, the group image is the left icon. Both the
                // sub-action and the tap on that icon open the group, not a user profile.
                if (item.getBar() == null || item.getBar().getImage().isEmpty()) holder.ivNoteIcon.setImageResource(R.color.white);
                else { Glide.with(context).load(items.get(position).getBar().getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivNoteIcon); actions.put(position, getGroupAction(item)); }
                holder.ivResIcon.setImageResource(R.color.white);
                subActions.put(position, getGroupAction(item));
                holder.ivNoteIcon.setOnClickListener(userClick);
                break;
            }
            case "no_avatar":
            case "incomplete_profile": {
                holder.ivNoteIcon.setImageResource(R.drawable.ic_top_bar_members);
                actions.put(position, new Intent(context, UserProfileActivity.class).putExtra("user", (Parcelable) item.getSender()));
                break;
            }
            case "somebody_follows_your_group":
            case "new_event_in_your_group":
            case "new_event_in_group_that_you_follow": {
                break;
            }
            default: {
                holder.ivNoteIcon.setImageBitmap(null);
                holder.ivResIcon.setImageBitmap(null);
            }
        }

        // The tint overlay is visible for read notifications and hidden for unread ones.
        if (item.isRead()) {
            holder.tint.setVisibility(View.VISIBLE);
        } else {
            holder.tint.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Intents built by getGroupAction carry a "bar" extra and are started for a result with
     * request code 55055. That call needs context to be a NotificationsActivity, or the cast
     * fails. Every other stored Intent is started plainly. A position with no entry does nothing.
     */
    private void performAction(int pos) {
        if (actions.containsKey(pos))
            if (!actions.get(pos).hasExtra("bar"))
                context.startActivity(actions.get(pos));
            else
                ((NotificationsActivity)context).startActivityForResult(actions.get(pos), 55055);
    }

    private void performSubAction(int pos) {
        if (subActions.containsKey(pos))
            context.startActivity(subActions.get(pos));
    }

    /**
     * Copies the notification's bar onto the pin object itself before wrapping it.
     * PublicationsActivity gets a one-element "pubs" list with single mode on and both page
     * indexes set to 0.
     */
    private Intent getPinAction(Notification item) {
        Publication pin = item.getPin();
        pin.setBar(item.getBar());

        Intent i = new Intent(context, PublicationsActivity.class);
        i.putExtra("fromGlobalFeed", true);
        i.putExtra("single", true);
        i.putExtra("contentPage", 0);

        ArrayList<Publication> pubs = new ArrayList<>();
        pubs.add(pin);

        i.putParcelableArrayListExtra("pubs", pubs);
        i.putExtra("page", 0);
        return i;
    }

    private Intent getGroupAction(Notification item) {
        Intent i = new Intent(context, GroupActivity.class);
        i.putExtra("bar", (Parcelable) item.getBar());
        return i;
    }

    /**
     * Makes the first occurrence of the sender's username clickable, opening the sub-action for
     * this position. If the name is absent, indexOf gives -1 and setSpan throws, which is caught,
     * so the text stays plain. An empty message skips the span entirely.
     */
    private SpannableString getUserClickable(final Notification item, final int position) {
        String mes = item.getMessage(context);
        SpannableString ss = new SpannableString(mes);

        if (mes.length() > 0) {
            final String user = item.getSender().getUsername();
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    performSubAction(position);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(context, R.color.black));
                }
            };

            int start = mes.indexOf(user);
            int end = start + user.length();

            try {
                ss.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                // username not found in the message text
            }
        }

        return ss;
    }


    /**
     * View references cached per inflated row so getView does not repeat findViewById lookups.
     */
    private class Holder {
        TextView tvMessage, tvTime;
        CircleImageView ivNoteIcon;
        CircleImageView ivResIcon;
        LinearLayout tint;
    }
}
