/*
 * Shows a private chat conversation in a list grouped under sticky day headers. Each message row
 * uses the sent or received layout, depending on whether the sender's id matches the userId stored
 * in default SharedPreferences. Rows hide the time, sender name and avatar when a neighbouring
 * message continues the same sender's run. Every other sender gets a color from a rotating
 * palette. Tapping a name or avatar fetches that user from HttpClient before opening the profile.
 * A long press copies the message text to the clipboard. Binding a row marks its message read, and
 * getUnread counts the unread messages at the tail of the list.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.fragment.PrivateChatFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.PrivateMessage;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Emoji;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PrivateMessagesAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private ArrayList<PrivateMessage> items;
    private Context context;
    private PrivateChatFragment fragment;
    private LayoutInflater inflater;
    /**
     * Day key used both for the header text and, with its slashes removed, for the numeric header
     * id.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Hour and minute used for each row's time and for comparing neighbouring rows.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Set through setProgressBar, and needed before showPublication runs, because that method
     * shows and hides it unchecked.
     */
    private ProgressBar pb;
    /**
     * Falls back to 0 when no "userId" preference is stored. Messages are then sent-layout only
     * for a sender whose id is 0.
     */
    private final long currUserId;

    /**
     * Maps a username to its assigned palette color, so a sender keeps one color for the adapter's
     * lifetime.
     */
    private HashMap<String, Integer> userColors;
    int[] colors;
    /**
     * Index of the next palette color to hand out. It wraps to 0 after the last one.
     */
    private int colorCount;

    public PrivateMessagesAdapter(Context context, PrivateChatFragment fragment) {
        this.items = new ArrayList<>();
        this.context = context;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        currUserId = PreferenceManager.getDefaultSharedPreferences(context).getLong("userId", 0);
        userColors = new HashMap<>();
        colors = Utils.getColors(context);
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.item_date_header, viewGroup, false);
            holder.text = (TextView) view.findViewById(R.id.dateTV);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        String headerText = "" + getDay(i);
        holder.text.setText(headerText);
        return view;
    }

    /**
     * Compares formatted day strings rather than timestamps. The message's day is checked against
     * today and against the day of now minus 86,400,000 ms. The result is a localized "today" or
     * "yesterday" label, or otherwise the dd/MM/yyyy text itself.
     */
    private String getDay(int i) {
        long now = System.currentTimeMillis();
        String today = dateFormat.format(new Date(now));
        String yesterday = dateFormat.format(new Date(now - 1000 * 60 * 60 * 24));
        String real = dateFormat.format(new Date(getItem(i).getTimestamp()));

        if (real.equals(today))
            return context.getString(R.string.today);
        else if (real.equals(yesterday))
            return context.getString(R.string.yesterday);

        return real;
    }

    /**
     * Hands out palette colors in order to first-seen usernames. With a palette of 3, the first
     * three users get colors[0], colors[1] and colors[2], and the counter resets, so the fourth
     * user shares colors[0].
     */
    private int getUserColor (String user) {
        int color;
        if (!userColors.containsKey(user)) {
                userColors.put(user, colors[colorCount]);
                if (colorCount < colors.length - 1)
                    colorCount++;
                else
                    colorCount = 0;

                color = userColors.get(user);
        } else {
            color = userColors.get(user);
        }
        return color;
    }

    @Override
    public long getHeaderId(int i) {
        // Strips the slashes from the dd/MM/yyyy day and parses the digits as one long. All
        // messages on the same calendar day share one header id, and so one sticky header.
        return Long.valueOf(dateFormat.format(new Date(getItem(i).getTimestamp())).replaceAll("/", ""));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PrivateMessage getItem(int position) {
        // Any position at or past the last index returns the last message. With 5 items, positions
        // 4 and 7 both give index 4.
        if (position < items.size() - 1)
            return items.get(position);
        return items.get(items.size() - 1);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void setProgressBar(ProgressBar pb) {
        this.pb = pb;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        Holder holder;
        // Binding a row marks its message read. getUnread counts on this.
        final PrivateMessage item = getItem(position);
        getItem(position).setRead(true);

        // A recycled view is reused only when it was built for the same sender id. Otherwise a new
        // layout is inflated, because sent and received rows use different layouts.
        if (v != null && ((Holder) v.getTag()).senderId == item.getSender().getId())
            holder = (Holder) v.getTag();
        else {
            if (currUserId == item.getSender().getId())
                v = inflater.inflate(R.layout.item_sent_pm_msg, null);
            else
                v = inflater.inflate(R.layout.item_received_pm_msg, null);
            holder = new Holder();
            holder.senderId = getItem(position).getSender().getId();
            // The sender-name and avatar views may be missing from the inflated layout, so they
            // are null-checked before use.
            holder.isSent = currUserId == item.getSender().getId() ? true : false;

            holder.dateTV = (TextView) v.findViewById(R.id.dateTV);
            holder.msgTV = (TextView) v.findViewById(R.id.msgTV);
            holder.senderTV = (TextView) v.findViewById(R.id.senderTV);
            holder.avatarIV = (ImageView) v.findViewById(R.id.ivNoteIcon);
            holder.previewIV = (ImageView) v.findViewById(R.id.previewIV);
            holder.ivPlay = (ImageView) v.findViewById(R.id.ivPlay);
            holder.replyLayout = (LinearLayout) v.findViewById(R.id.commentLayout);
            holder.ivReplyThumb = (ImageView) v.findViewById(R.id.ivCommentThumb);
            holder.tvComentator = (TextView) v.findViewById(R.id.tvComentator);
            ((TextView) holder.replyLayout.findViewById(R.id.textView20)).setTypeface(BeBarApp.regularTypeface);
            holder.tvComentator.setTypeface(BeBarApp.semiboldTypeface);

            v.setTag(holder);
        }

        if (item.getMessage() == null || item.getMessage().isEmpty()) {
            holder.msgTV.setVisibility(View.GONE);
            holder.msgTV.setOnLongClickListener(null);
        } else {
            holder.msgTV.setText(Html.fromHtml(Emoji.process(item.getMessage())));
            holder.msgTV.setVisibility(View.VISIBLE);
            final Holder holder1 = holder;

            // A long press copies the raw message text, labelled with the sender's username, and
            // shows a toast. Returning true consumes the long press.
            holder.msgTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder1.isLongClick = true;
                    try {
                        String textToCopy = item.getMessage();
                        String label = item.getSender().getUsername();
                        if (textToCopy != null && !textToCopy.isEmpty()) {
                            Utils.textToClipboard(label, textToCopy, context);
                            Utils.toast(context, context.getString(R.string.coped_to_clipboard));
                        }
                    } catch (NullPointerException E) {
                        E.printStackTrace();
                    }
                    return true;
                }
            });

            // After a long press, the following ACTION_UP is consumed so the release does not also
            // act as a tap on the text. ACTION_DOWN clears the flag at the start of each new
            // gesture. All other events go to the view's own handling.
            holder.msgTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && holder1.isLongClick) {
                        holder1.isLongClick = false;
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holder1.isLongClick = false;
                    }
                    return v.onTouchEvent(event);
                }
            });
        }

        holder.replyLayout.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);

        String currDate = timeFormat.format(new Date(item.getTimestamp()));
        holder.dateTV.setText(currDate);

        // The time is hidden when the next message has the same HH:mm and the same sender, so only
        // the last message of such a run shows it. The last row always shows it.
        if (position + 1 < items.size()) {
            String nextDate = timeFormat.format(new Date(items.get(position + 1).getTimestamp()));
            Utils.log("DATEM", item.getSender().getId() + " " + getItem(position + 1).getSender().getId());
            if (currDate.equals(nextDate) && item.getSender().getId() == getItem(position + 1).getSender().getId())
                holder.dateTV.setVisibility(View.GONE);
            else
                holder.dateTV.setVisibility(View.VISIBLE);
        } else {
            holder.dateTV.setVisibility(View.VISIBLE);
        }


        // Disables the tapped view while the user request runs, so repeated taps do not start
        // parallel requests, and re-enables it on both success and failure. On success it flags
        // PrivateChatActivity to reload, which requires context to be that activity, then opens
        // the fetched profile.
        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                HttpClient.getInstance(context).getUser(item.getSender().getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        User user = JsonParser.parseUser(new String(responseBody));
                        if (user != null) {
                            ((PrivateChatActivity)context).shouldReloadGroup = true;
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("user", (Parcelable) user);
                            context.startActivity(intent);
                        }
                        v.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        v.setEnabled(true);
                    }
                });
            }
        };

        // The name shows only on the first message of a run from one sender. Row 0 always shows
        // it.
        if (holder.senderTV != null) {
            holder.senderTV.setOnClickListener(userClickListener);
            holder.senderTV.setTextColor(getUserColor(item.getSender().getUsername()));
            holder.senderTV.setText(item.getSender().getUsername());
            if (position != 0)
                if (items.get(position - 1).getSender().getId() == item.getSender().getId())
                    holder.senderTV.setVisibility(View.GONE);
                else
                    holder.senderTV.setVisibility(View.VISIBLE);
            else
                holder.senderTV.setVisibility(View.VISIBLE);
        }
        if (holder.avatarIV != null) {
            holder.avatarIV.setOnClickListener(userClickListener);
            if (item.getSender().getAvatar() != null)
                Glide.with(context).load(item.getSender().getThumb_100()).dontAnimate().error(R.drawable.ic_def_icon).into(holder.avatarIV);
            // Repeated senders get INVISIBLE rather than GONE, so the avatar keeps its space and
            // the bubbles stay aligned.
            if (position != 0)
                if (items.get(position - 1).getSender().getId() == item.getSender().getId())
                    holder.avatarIV.setVisibility(View.INVISIBLE);
                else
                    holder.avatarIV.setVisibility(View.VISIBLE);
            else
                holder.avatarIV.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Replaces the backing list reference itself. Later changes to the caller's list show up in
     * this adapter.
     */
    public void setItems(ArrayList<PrivateMessage> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void addItems(List<PrivateMessage> items) {
        // Inserts the batch at index 0, before all current messages, while addItem appends one
        // message at the end.
        this.items.addAll(0, items);
        notifyDataSetChanged();

        getCount();
    }

    public void addItem(PrivateMessage item) {
        items.add(item);
        notifyDataSetChanged();

        getCount();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<PrivateMessage> getItems() {
        return items;
    }


    /**
     * Shows the progress bar, fetches the publication by id and opens PublicationsActivity for a
     * result, with request code 1333 and a one-element "pubs" list. The extras match those in
     * NotificationsAdapter.getPinAction. The bar is hidden again on success and on failure. The
     * cast needs context to be an Activity.
     */
    private void showPublication(long pubId) {
        pb.setVisibility(View.VISIBLE);
        HttpClient.getInstance(context).getPublication(pubId, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String resp = new String(bytes);
                    Publication pub = JsonParser.parsePublication(resp);
                    Intent intent = new Intent(context, PublicationsActivity.class);
                    intent.putExtra("fromGlobalFeed", true);
                    intent.putExtra("single", true);
                    intent.putExtra("contentPage", 0);

                    ArrayList<Publication> pubs = new ArrayList<>();
                    pubs.add(pub);

                    intent.putParcelableArrayListExtra("pubs", pubs);
                    intent.putExtra("page", 0);
                    ((Activity)context).startActivityForResult(intent, 1333);
                }
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pb.setVisibility(View.GONE);
            }
        });
    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Per-row cache. senderId decides whether a recycled view can be reused. isLongClick links the
     * long-click listener and the touch listener of the same row.
     */
    private static class Holder {
        TextView msgTV, dateTV, senderTV, tvComentator;
        ImageView avatarIV, previewIV, ivPlay, ivReplyThumb;
        WebView webView;
        FrameLayout videoContainer;
        LinearLayout replyLayout;
        long senderId;
        boolean isSent;
        boolean isLongClick;
    }

    /**
     * Walks backwards from the last message and counts unread ones until it meets the first read
     * one. The loop stops before index 0. With read flags read, read, unread, unread, the result
     * is 2.
     */
    public int getUnread() {
        int unread = 0;

        for (int position=items.size()-1; position > 0; position--) {

            if (!getItem(position).isRead()) {
                unread++;
            }

            if (getItem(position).isRead()) {
                break;
            }
        }

        return unread;
    }

}
