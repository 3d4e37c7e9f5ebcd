/*
 * Keeps the list of private chats, newest message first. Each row shows the other user's avatar
 * and name, the last message, a day-or-time label and an unread badge. Incoming events reach it
 * through incrementUnreads and updateChat. These edit the matching chat in place, reorder the list
 * and push the number of chats with unread messages to PrivateChatsManager. Tapping a row clears
 * its unread count and opens PrivateChatActivity for a result, which needs the adapter to have
 * been built with an Activity context.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatListAdapter extends BaseAdapter {

    private List<PrivateChatItem> listChats;
    /**
     * Both formatters use the device locale; getDay compares dd/MM/yy strings to decide whether a
     * message is from today or yesterday.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Context context;
    private LayoutInflater inflater;

    public ChatListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        listChats = new ArrayList<>();
    }

    /**
     * Adopts the given list itself and sorts it in place, largest messageDate first;
     * Collections.sort is stable, so chats with equal dates keep their relative order.
     */
    public void setItems(List<PrivateChatItem> list) {
        listChats = list;
        Collections.sort(listChats, new Comparator<PrivateChatItem>() {
            @Override
            public int compare(PrivateChatItem o1, PrivateChatItem o2) {
                return o1.getMessageDate() < o2.getMessageDate() ? 1 :
                        o1.getMessageDate() > o2.getMessageDate() ? -1 : 0;
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Appends without sorting, so added chats stay after the existing ones whatever their dates.
     */
    public void addItems(List<PrivateChatItem> list) {
        listChats.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Sums unread messages across all chats, unlike the count of chats that is sent to
     * PrivateChatsManager.
     */
    public long getUnreadCount() {
        long res = 0;
        for (PrivateChatItem item : listChats) {
            res += item.getUnreadCount();
        }
        return res;
    }

    /**
     * Each chat with this group id gets one more unread, the given text and a time one second
     * before now, and the last such chat moves to the top. unreadGroups counts chats with unreads
     * after the increment: chats at 0, 2 and 0 with the first one matched give 2. When no chat
     * matches, nothing is changed and the method returns false.
     */
    public boolean incrementUnreads(long chat_id, String lastMessage) {
        int unreadGroups = 0;
        boolean updated = false;
        int pos = -1;
        for (int i = 0; i < listChats.size(); i++) {
            PrivateChatItem item = listChats.get(i);
            if (item.getGroupId() == chat_id) {
                item.setUnreadCount(item.getUnreadCount() + 1);
                item.setTextLastMessage(lastMessage);
                item.setMessageDate(System.currentTimeMillis() - 1000);
                updated = true;
                pos = i;
            }
            if (item.getUnreadCount() > 0) {
                unreadGroups++;
            }
        }
        if (updated) {
            if (pos != -1) {
                PrivateChatItem item = listChats.get(pos);
                listChats.remove(pos);
                listChats.add(0, item);
            }
            PrivateChatsManager.getInstance(context).setPrivateChatsWithUnread(unreadGroups);
            notifyDataSetChanged();
        }
        return updated;
    }

    /**
     * Applies a new last message to the chat with this group id, but only when the text differs
     * and is not empty. The unread count is then replaced, not added to, and a date of 0 or less
     * falls back to one second before now. An updated chat triggers a full re-sort by date.
     * Otherwise, if no chat has this id and visited is given, visited is inserted at the top. The
     * unread-chat count is pushed and the list redrawn in every case.
     */
    public void updateChat(long chat_id, int chatUnrreads, String lastMessage, long date,
                           PrivateChatItem visited) {
        int unreadGroups = 0;
        int updated = -1;
        boolean exists = false;
        for (int i = 0; i < listChats.size(); i++) {
            PrivateChatItem item = listChats.get(i);
            if (item.getGroupId() == chat_id) {
                if (!item.getTextLastMessage().equals(lastMessage) && !lastMessage.isEmpty()) {
                    item.setUnreadCount(chatUnrreads);
                    if (date > 0) {
                        item.setMessageDate(date);
                    } else {
                        item.setMessageDate(System.currentTimeMillis() - 1000);
                    }
                    item.setTextLastMessage(lastMessage);
                    updated = i;
                }
                if (!exists) {
                    exists = true;
                }
            }
            if (item.getUnreadCount() > 0) {
                unreadGroups++;
            }
        }
        if (updated != -1) {
            Collections.sort(listChats, new Comparator<PrivateChatItem>() {
                @Override
                public int compare(PrivateChatItem o1, PrivateChatItem o2) {
                    return o1.getMessageDate() < o2.getMessageDate() ? 1 :
                            o1.getMessageDate() > o2.getMessageDate() ? -1 : 0;
                }
            });
        } else if (visited != null && !exists) {
            listChats.add(0, visited);
        }
        PrivateChatsManager.getInstance(context).setPrivateChatsWithUnread(unreadGroups);
        notifyDataSetChanged();
    }

    /**
     * Matches on the user's id, not the chat id, and removes only the first match; the break ends
     * the for-each right after the removal, so the iterator is not advanced over the changed list.
     */
    public void removeItem(long id) {
        for (PrivateChatItem item : listChats) {
            if (item.getUser().getId() == id) {
                listChats.remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void removeAllItems() {
        listChats.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listChats.size();
    }

    @Override
    public PrivateChatItem getItem(int i) {
        return listChats.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the chat's getId, while taps and incrementUnreads work with
        // getGroupId.
        return listChats.get(i).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final PrivateChatItem item = getItem(position);
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_private_chat, viewGroup, false);
            holder = new Holder();
            holder.ivFriendIcon = view.findViewById(R.id.ivFriendIcon);
            holder.tvFriendName = view.findViewById(R.id.tvFriendName);
            holder.tvLastMessage = view.findViewById(R.id.tvLastMessage);
            holder.tvTimeMessage = view.findViewById(R.id.tvTimeMessage);
            holder.tvUnreadCount = view.findViewById(R.id.tvUnreadCount);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Default icon first, so a recycled row keeps no earlier avatar while loading or when this
        // user has none.
        holder.ivFriendIcon.setImageResource(R.drawable.ic_def_icon);
        // A chat without user data throws here and is only logged; the message, time and badge
        // below are still set.
        try {
            if (!item.getUser().getAvatar().isEmpty()) {
                Glide.with(context)
                        .load(item.getUser().getThumb_100())
                        .error(R.drawable.ic_def_icon)
                        .into(holder.ivFriendIcon);
            }
            holder.tvFriendName.setText(item.getUser().getUsername());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        holder.tvLastMessage.setText(item.getTextLastMessage());
        holder.tvTimeMessage.setText(getDay(item.getMessageDate()));
        if (item.getUnreadCount() > 0) {
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
            // The badge caps at two digits: 98 shows "98", while 99 and above show "99+".
            holder.tvUnreadCount.setText(item.getUnreadCount() < 99 ? String.valueOf(item.getUnreadCount()) : "99+");
        } else {
            holder.tvUnreadCount.setVisibility(View.INVISIBLE);
        }
        view.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clears the unread count before opening the chat. It then starts
                // PrivateChatActivity with the user, the group id and the enabled flag as 1 or -1.
                // The result comes back under PrivateChatActivity.OPEN_CHAT.
                ChatListAdapter.this.getItem(position).setUnreadCount(0);
                notifyDataSetChanged();
                Intent intent = new Intent(context, PrivateChatActivity.class);
                intent.putExtra("user", (Parcelable) ChatListAdapter.this.getItem(position).getUser());
                intent.putExtra("groupId", ChatListAdapter.this.getItem(position).getGroupId());
                intent.putExtra("enabled", ChatListAdapter.this.getItem(position).isEnabled() ? 1 : -1);
                ((Activity)context).startActivityForResult(intent, PrivateChatActivity.OPEN_CHAT);
            }
        });
        return view;
    }

    /**
     * Formats a message time as HH:mm when its dd/MM/yy date equals today's, as the localized
     * yesterday string when it equals the date 24 hours ago, and as dd/MM/yy otherwise. For
     * example, a message sent earlier today at 09:05 shows 09:05.
     */
    private String getDay(long messageTime) {
        long now = System.currentTimeMillis();
        final String today = dateFormat.format(new Date(now));
        final String yesterday = dateFormat.format(new Date(now - 86400000));
        String real = dateFormat.format(new Date(messageTime));
        if (real.equals(today)) {
            real = timeFormat.format(new Date(messageTime));
        } else if (real.equals(yesterday)) {
            real = context.getString(R.string.yesterday);
        }
        return real;
    }

    private static class Holder {
        ImageView ivFriendIcon;
        TextView tvFriendName, tvLastMessage, tvTimeMessage, tvUnreadCount;
    }
}
