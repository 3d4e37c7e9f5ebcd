/*
 * Turns a list of ChatMessage objects into chat rows for a sticky-header list view. Each row is a
 * sent or received bubble with its time, a colored sender name, an avatar, mention spans, and an
 * image, video, link or reply preview. Rows are grouped under day headers taken from each
 * message's creation date. Messages are appended through addItems or addItem, which then drop the
 * oldest entries beyond 200 (unless trimming is turned off) and refresh the view. Taps on previews
 * call GroupActivity.showPublication, link taps open a browser intent, and taps on a name, avatar
 * or mention fetch the user through HttpClient before opening UserProfileActivity.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.UserMention;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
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

/**
 * The sticky header for each row is a date label, so consecutive messages from the same calendar
 * day share one header.
 */
public class ChatMessagesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * dateFormat serves both the visible header label in getDay and the numeric header id in
     * getHeaderId, so changing its pattern changes how messages are grouped.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Read once when the adapter is built and 0 when no id is stored. getView compares it with
     * each sender id to choose the sent or received layout.
     */
    private final long currUserId;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ChatMessage> items;
    /**
     * Filled lazily by getUserColor so each sender keeps the same name color for the adapter's
     * lifetime.
     */
    private HashMap<Long, Integer> userColors;
    private int[] colors;
    /**
     * Index of the next palette entry to hand out. It wraps back to 0 after the last one.
     */
    private int colorCount;
    /**
     * replyW is 70% of the screen width, imageW equals it and imageH is 1.2 times that. For a 1080
     * px screen: 756 px wide and (int) 907.2 = 907 px high.
     */
    private int replyW;
    private int imageW;
    private int imageH;
    /**
     * When true, trimLength caps the list at 200 messages. setShouldTrim can turn it off.
     */
    private boolean shouldTrim = true;

    public ChatMessagesAdapter(ArrayList<ChatMessage> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        currUserId = PreferenceManager.getDefaultSharedPreferences(context).getLong("userId", 0);
        userColors = new HashMap<>();
        colors = Utils.getColors(context);
        replyW = (int) (Utils.screenWidth() * 0.7f);
        imageW = replyW;
        imageH = (int) (imageW * 1.2);

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.item_date_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.dateTV);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        if (getItem(position).getCreationDate() != -1) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(getDay(position));
        } else {
            holder.text.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Formats the message day as dd/MM/yyyy and swaps in the localized today or yesterday string
     * when it matches. When the date is -1, real stays empty and the method returns an empty
     * string.
     */
    private String getDay(int position) {
        long now = System.currentTimeMillis();
        String today = dateFormat.format(new Date(now));
        // 86400000 ms is 24 hours, so this is the same clock time one day earlier, formatted for
        // the yesterday comparison.
        long yesterdayMil = now - 86400000;
        String yesterday = dateFormat.format(new Date(yesterdayMil));
        String real = "";
        if (getItem(position).getCreationDate() != -1) {
            real = dateFormat.format(new Date(getItem(position).getCreationDate()));
        }
        if (real.equals(today)) {
            real = context.getString(R.string.today);
        } else if (real.equals(yesterday)) {
            real = context.getString(R.string.yesterday);
        }
        return real;

    }

    /**
     * Assigns palette colors round robin on first sight of a sender. With three colors, senders A,
     * B and C get colors[0], [1] and [2], colorCount wraps to 0, and a fourth sender D gets
     * colors[0] again.
     */
    private int getUserColor(long userId) {
        if (!userColors.containsKey(userId)) {
            userColors.put(userId, colors[colorCount]);
            if (colorCount < colors.length - 1) {
                colorCount++;
            } else {
                colorCount = 0;
            }
            return userColors.get(userId);
        } else {
            return userColors.get(userId);
        }
    }

    @Override
    public long getHeaderId(int position) {
        return Long.valueOf(dateFormat.format(new Date(getItem(position).getCreationDate())).replaceAll("\\/", ""));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        if (position < items.size() - 1) {
            return items.get(position);
        } else {
            return items.get(items.size() - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ChatMessage item = getItem(position);
        getItem(position).setRead(true);

        final Holder holder;
        // A recycled view is reused only when it was built for the same sender id. Otherwise a new
        // layout is inflated so sent and received bubbles never share a view.
        if (v == null || ((Holder) v.getTag()).senderId != item.getSender().getUserId()) {
            if (currUserId == item.getSender().getUserId()) {
                v = inflater.inflate(R.layout.item_sent_msg, parent, false);
            } else {
                v = inflater.inflate(R.layout.item_received_msg, parent, false);
            }
            holder = new Holder();
            holder.senderId = getItem(position).getSender().getUserId();
            holder.isSent = currUserId == item.getSender().getUserId();
            holder.dateTV = (TextView) v.findViewById(R.id.dateTV);
            holder.msgTV = (TextView) v.findViewById(R.id.msgTV);
            holder.msgTV.setMaxWidth((int) (Utils.screenWidth() * 0.7f));
            holder.senderTV = (TextView) v.findViewById(R.id.senderTV);
            if (holder.senderTV != null) {
                holder.senderTV.setMaxWidth(imageW);
            }
            holder.avatarIV = (ImageView) v.findViewById(R.id.ivNoteIcon);
            holder.previewIV = (ImageView) v.findViewById(R.id.previewIV);
            holder.previewIV.getLayoutParams().height = imageH;
            holder.previewIV.getLayoutParams().width = imageW;
            holder.ivPlay = (ImageView) v.findViewById(R.id.ivPlay);

            holder.replyLayout = (LinearLayout) v.findViewById(R.id.commentLayout);
            holder.replyLayout.getLayoutParams().width = replyW;
            holder.ivReplyThumb = (ImageView) v.findViewById(R.id.ivCommentThumb);
            holder.tvComentator = (TextView) v.findViewById(R.id.tvComentator);

            ((TextView) holder.replyLayout.findViewById(R.id.textView20)).setTypeface(BeBarApp.regularTypeface);
            holder.tvComentator.setTypeface(BeBarApp.semiboldTypeface);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        // Clears the click listeners left by a previous message before the branches below set new
        // ones.
        holder.previewIV.setOnClickListener(null);
        holder.ivPlay.setOnClickListener(null);
        // Autolinking is switched back on for every row because the link branch below turns it
        // off.
        holder.msgTV.setAutoLinkMask(Linkify.WEB_URLS);
        holder.msgTV.setOnLongClickListener(null);
        holder.msgTV.setOnClickListener(null);
        holder.previewIV.setOnClickListener(null);
        holder.msgTV.setMovementMethod(LinkMovementMethod.getInstance());
        if (item.getText() != null && !item.getText().isEmpty()) {
            if (item.getMentions() != null && item.getMentions().size() > 0) {
                Spanned text = new SpannableString(item.getText());
                // More than three mentions are styled on a background task. The plain text is
                // shown first and replaced by the span-styled text when SpansTask finishes.
                if (item.getMentions().size() > 3) {
                    holder.msgTV.setText(text);
                    setMentionAsync(text, item.getMentions(), holder.msgTV);
                } else {
                    holder.msgTV.setText(setMentions(text, item.getMentions()));
                }
            } else {
                holder.msgTV.setText(item.getText());
            }
            holder.msgTV.setVisibility(View.VISIBLE);
            holder.msgTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.isLongClick = true;
                    ChatMessage item = getItem(position);
                    StringBuilder sb = new StringBuilder();
                    // Copies the message text, or else the resource title, or else its
                    // description. Nothing reaches the clipboard when all three are missing. The
                    // long click returns true to consume the event.
                    if (item.getText() != null && !item.getText().equals("null")) {
                        sb.append(item.getText()).append("\n");
                    } else if (item.getResource().getTitle() != null) {
                        sb.append(item.getResource().getTitle()).append("\n");
                    } else if (item.getResource().getDescription() != null) {
                        sb.append(item.getResource().getDescription());
                    }
                    String textToCopy = sb.toString();
                    String label = item.getSender().getName();
                    if (!textToCopy.isEmpty()) {
                        Utils.textToClipboard(label, textToCopy, context);
                        Utils.toast(context, context.getString(R.string.coped_to_clipboard));
                    }
                    return true;
                }
            });
            // swallow the UP event that ends a long click so no link gets opened
            holder.msgTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && holder.isLongClick) {
                        holder.isLongClick = false;
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holder.isLongClick = false;
                    }
                    return v.onTouchEvent(event);
                }
            });
        } else {
            holder.msgTV.setVisibility(View.GONE);
        }


        holder.replyLayout.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        // Per-message time in HH:mm, compared with the next message to decide whether this row's
        // time is shown.
        String current = timeFormat.format(new Date(item.getCreationDate()));
        holder.dateTV.setText(current);
        if (position + 1 < items.size()) {
            String next = timeFormat.format(new Date(items.get(position + 1).getCreationDate()));
            // The time is hidden when the next message has the same HH:mm and the same sender, so
            // a burst within one minute shows a single time. A -1 date keeps the space but hides
            // the text.
            if (current.equals(next) && item.getSender().getUserId() == getItem(position + 1).getSender().getUserId()) {
                holder.dateTV.setVisibility(View.GONE);
            } else if (item.getCreationDate() != -1) {
                holder.dateTV.setVisibility(View.VISIBLE);
            } else {
                holder.dateTV.setVisibility(View.INVISIBLE);
            }
        }
        //user picture and name
        View.OnClickListener userClickListener = new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The view is disabled before the profile request so repeated taps do not start
                // several lookups. goToUser enables it again when the request ends.
                v.setEnabled(false);
                goToUser(item.getSender().getUserId(), v);
            }
        };
        if (holder.senderTV != null) {
            holder.senderTV.setOnClickListener(userClickListener);
            holder.senderTV.setTextColor(getUserColor(item.getSender().getUserId()));
            holder.senderTV.setText(item.getSender().getName());
            // A run of messages from one sender shows the name only on its first message. When the
            // name is hidden, the reply block gets a 15 dp top margin.
            if (position != 0) {
                if (items.get(position - 1).getSender().getUserId() == item.getSender().getUserId()) {
                    holder.senderTV.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) holder.replyLayout.getLayoutParams()).setMargins(Utils.dpToPix(5, context), Utils.dpToPix(15, context), 0, 0);
                } else {
                    holder.senderTV.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams) holder.replyLayout.getLayoutParams()).setMargins(Utils.dpToPix(5, context), 0, 0, 0);
                }
            } else {
                holder.senderTV.setVisibility(View.VISIBLE);
            }
        }

        if (holder.avatarIV != null) {
            holder.avatarIV.setOnClickListener(userClickListener);
            if (item.getSender().getAvatar() != null) {
                Glide.with(context).load(item.getSender().getThumb_100()).dontAnimate()
                        .error(R.drawable.ic_def_icon).into(holder.avatarIV);
            }
            // The avatar is made INVISIBLE rather than GONE for follow-up messages, so their
            // bubbles stay aligned with the first one.
            if (position != 0) {
                if (items.get(position - 1).getSender().getUserId() == item.getSender().getUserId()) {
                    holder.avatarIV.setVisibility(View.INVISIBLE);
                } else {
                    holder.avatarIV.setVisibility(View.VISIBLE);
                }
            } else {
                holder.avatarIV.setVisibility(View.VISIBLE);
            }
        }


        //resource preview
        if (item.getResource() != null && item.getResource().getType() != null && !item.getResource().getType().equals("null")) {
            String url = null;
            switch (item.getResource().getType()) {
                case "image":
                    // A missing thumbnail, "no-image" or "null" falls back to the full resource
                    // path. Otherwise the medium thumbnail is used.
                    if (item.getResource().getThumbnail() == null || item.getResource().getThumbnail().equals("no-image") || item.getResource().getThumbnail().equals("null")) {
                        url = item.getResource().getPath();
                    } else {
                        url = item.getResource().getMediumThumbnail();
                    }
                    // A relative path gets the image root prepared and "-medium" inserted before
                    // the dot. For example, abc.jpg becomes HttpClient.ROOT_IMG_M +
                    // "abc-medium.jpg".
                    if (url != null && !url.startsWith("http")) {
                        url = HttpClient.ROOT_IMG_M + url.replace(".", "-medium.");
                    }
                    if (url != null) {
                        holder.previewIV.setImageResource(0);
                        holder.previewIV.setVisibility(View.VISIBLE);
                        Glide.with(context).load(url).asBitmap().error(R.drawable.ic_def_icon).into(holder.previewIV);
                        Glide.with(context).load(url).asBitmap().error(R.drawable.ic_def_icon).into(holder.ivReplyThumb);
                        // URLs ending in .gif show a GIF badge over the preview. Other images hide
                        // the play icon.
                        if (url.endsWith(".gif")) {
                            holder.ivPlay.setImageResource(R.drawable.ic_gif);
                            holder.ivPlay.setVisibility(View.VISIBLE);
                        } else {
                            holder.ivPlay.setVisibility(View.GONE);
                        }
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((GroupActivity) context).showPublication(items.get(position).getResource().getPinId());
                            }
                        };
                        holder.previewIV.setOnClickListener(listener);
                        holder.ivPlay.setOnClickListener(listener);
                        // Replaces any mention-styled text set above with the plain message text.
                        // If the text is null or "null", the message view is hidden under the
                        // image.
                        if (item.getText() != null && !item.getText().equals("null")) {
                            holder.msgTV.setText(item.getText());
                        } else {
                            holder.msgTV.setText("");
                            holder.msgTV.setVisibility(View.GONE);
                        }
                    } else {
                        holder.previewIV.setVisibility(View.GONE);
                    }
                    break;
                case "video":
                    if (item.getResource().getThumbnail() != null) {
                        holder.previewIV.setImageResource(0);
                        Glide.with(context).load(item.getResource().getMediumThumbnail()).error(R.drawable.ic_def_icon).into(holder.previewIV);
                        Glide.with(context).load(item.getResource().getMediumThumbnail()).error(R.drawable.ic_def_icon).into(holder.ivReplyThumb);
                        holder.previewIV.setVisibility(View.VISIBLE);
                        holder.ivPlay.setImageResource(R.drawable.ic_video);
                        holder.ivPlay.setVisibility(View.VISIBLE);
                        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((GroupActivity) context).showPublication(items.get(position).getResource().getPinId());
                            }
                        });
                        if (item.getText() != null && !item.getText().equals("null")) {
                            holder.msgTV.setText(item.getText());
                        } else {
                            holder.msgTV.setText("");
                            holder.msgTV.setVisibility(View.GONE);
                        }
                    } else {
                        holder.previewIV.setVisibility(View.GONE);
                    }
                    break;
                case "link":
                    if (item.getResource().getThumbnail() != null) {
                        // Autolinking is turned off so that a tap on the text goes to the
                        // url_petition listener below.
                        holder.msgTV.setAutoLinkMask(0);
                        holder.previewIV.setImageResource(0);
                        Glide.with(context).load(item.getResource().getMediumThumbnail()).error(R.drawable.ic_def_icon).into(holder.previewIV);
                        Glide.with(context).load(item.getResource().getMediumThumbnail()).error(R.drawable.ic_def_icon).into(holder.ivReplyThumb);
                        holder.previewIV.setVisibility(View.VISIBLE);
                        holder.previewIV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getResource().getUrl_petition() != null) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    String url = item.getResource().getUrl_petition();
                                    i.setData(Uri.parse(url));
                                    context.startActivity(i);
                                }
                            }
                        });
                        holder.msgTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = item.getResource().getUrl_petition();
                                if (url != null) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    context.startActivity(i);
                                }
                            }
                        });
                        String descr = item.getResource().getDescription();
                        if (descr != null && !descr.equals("null") && !descr.isEmpty()) {
                            // A missing or empty title still triggers a leading newline before the
                            // description. A description that is null, the string "null" or empty
                            // falls back to the bold title, if there is one.
                            if (TextUtils.isEmpty(item.getResource().getTitle())) {
                                holder.msgTV.setText("\n" + descr);
                            } else {
                                holder.msgTV.setText(descr);
                            }
                        } else if (item.getResource().getTitle() != null) {

                            SpannableString ss = new SpannableString(item.getResource().getTitle());
                            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.msgTV.setText(ss);
                        }
                        holder.msgTV.setVisibility(View.VISIBLE);
                    } else {
                        holder.previewIV.setVisibility(View.GONE);
                    }
                    break;
                default:
                    holder.previewIV.setVisibility(View.GONE);
                    break;
            }

            // Reply messages show the quoted-resource block and hide the inline preview and the
            // play icon that the switch above may have shown. Every other type keeps the preview
            // as the switch left it.
            if (item.getType().equals("reply")) {
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.log("PIN ID", "" + item.getResource().getPinId());
                        ((GroupActivity) context).showPublication(items.get(position).getResource().getPinId());
                    }
                });
                holder.previewIV.setVisibility(View.GONE);
                holder.ivPlay.setVisibility(View.GONE);
                holder.tvComentator.setText(item.getResource().getSender());
                holder.msgTV.setText(item.getText());

            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
        } else {
            holder.previewIV.setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * Runs SpansTask on the thread pool executor so several rows can build their spans in
     * parallel.
     */
    private void setMentionAsync(Spanned text, List<UserMention> mentions, TextView tvMsg) {
        new SpansTask(text, mentions, tvMsg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes each mention span bold and clickable. It is colored with mention_me when it names the
     * user stored in preferences, and with mention otherwise. The three spans cover the same start
     * to end range.
     */
    private SpannableString setMentions(Spanned text, List<UserMention> mentions) {
        long myId = PreferenceManager.getDefaultSharedPreferences(context).getLong("userId", -1);
        SpannableString res = new SpannableString(text);
        int myColor = ContextCompat.getColor(context, R.color.mention_me);
        int color = ContextCompat.getColor(context, R.color.mention);
        for (final UserMention m : mentions) {
            // Clamps the mention end to the text length and writes it back into the UserMention
            // itself. For example, end 20 on a 15-character text becomes 15.
            if (m.end > res.length()) {
                m.end = res.length();
            }
            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            res.setSpan(boldSpan, m.start, m.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    goToUser(m.userId, widget);
                }
            };
            res.setSpan(clickableSpan, m.start, m.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            if (m.userId == myId) {
                ForegroundColorSpan sColor = new ForegroundColorSpan(myColor);
                res.setSpan(sColor, m.start, m.end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                ForegroundColorSpan sColor = new ForegroundColorSpan(color);
                res.setSpan(sColor, m.start, m.end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        return res;
    }

    /**
     * Clears the list the adapter held until now, which callers of getItems may also hold, then
     * adopts the given list as is and refreshes.
     */
    public void setItems(ArrayList<ChatMessage> items) {
        this.items.clear();
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * An empty argument does nothing. A batch of more than one is appended as is. A single message
     * first pushes its sender's avatar onto that sender's earlier messages, then is appended.
     */
    public void addItems(ArrayList<ChatMessage> items) {
        if (!items.isEmpty()) {
            if (items.size() > 1) {
                this.items.addAll(items);
                trimLength();
                this.notifyDataSetChanged();
                getCount();
            } else {
                // update the sender's avatar in earlier messages
                final ChatMessage item = items.get(0);
                for (ChatMessage i : this.items) {
                    if (i.getSender().getUserId() == item.getSender().getUserId()) {
                        if (!TextUtils.equals(i.getSender().getAvatar(), item.getSender().getAvatar())) {
                            i.getSender().setAvatar(item.getSender().getAvatar());
                        }
                    }
                }
                this.items.add(item);
                trimLength();
                this.notifyDataSetChanged();
                this.notifyDataSetChanged();
                getCount();
            }
            Utils.log("ChatMessagesCount", "" + getCount());
        }
    }

    /**
     * Keeps only the newest 200 messages by dropping from the front. With 230 items, diff is -30
     * and indices 0 to 29 are removed.
     */
    private void trimLength() {
        if (shouldTrim) {
            int diff = 200 - items.size();
            if (diff < 0) {
                items.subList(0, -diff).clear();
            }
        }
    }

    /**
     * Appends and trims before refreshing the avatar, so the loop only touches the messages that
     * are kept.
     */
    public void addItem(ChatMessage item) {
        this.items.add(item);
        trimLength();
        // update the sender's avatar in earlier messages
        for (ChatMessage i : items) {
            if (i.getSender().getUserId() == item.getSender().getUserId()) {
                if (!TextUtils.equals(i.getSender().getAvatar(), item.getSender().getAvatar())) {
                    i.getSender().setAvatar(item.getSender().getAvatar());
                }
            }
        }
        this.notifyDataSetChanged();
        getCount();
    }

    /**
     * Searches a snapshot reference of the list on a worker thread for the first message whose
     * resource pin id matches. Messages without a resource throw NullPointerException, which is
     * caught per item so the search goes on.
     */
    public void removePublication(final long pinId) {
        new AsyncTask<ArrayList, Void, Integer>() {

            @Override
            protected Integer doInBackground(ArrayList... params) {
                try {
                    ArrayList<ChatMessage> items = (ArrayList) params[0];
                    for (int i = 0; i < items.size(); i++) {
                        try {
                            if (items.get(i).getResource().getPinId() == pinId) {
                                return i;
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // The index was found in the background, so it is checked against the current size
                // before removal on the main thread.
                if (integer != null && integer < items.size()) {
                    items.remove(integer.intValue());
                    notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);

    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip trimLength and
     * notifyDataSetChanged.
     */
    public ArrayList<ChatMessage> getItems() {
        return items;
    }

    public void setShouldTrim(boolean shouldTrim) {
        this.shouldTrim = shouldTrim;
    }

    /**
     * Counts unread messages backwards from the end and stops at the first read one; index 0 is
     * never examined. For flags read, read, unread, unread, it counts indices 3 and 2 and returns
     * 2.
     */
    public int getUnread() {
        int unread = 0;
        for (int i = items.size() - 1; i > 0; i--) {
            if (!getItem(i).isRead()) {
                unread++;
            }
            if (getItem(i).isRead()) {
                break;
            }

        }
        return unread;
    }

    /**
     * Requests the user by id. Only a parsed non-null user opens the profile, passed as a
     * Parcelable extra. Both outcomes enable the view again, which undoes the disabling done by
     * the click listener.
     */
    private void goToUser(long userId, final View v) {
        HttpClient.getInstance(context).getUser(userId, new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                User user = JsonParser.parseUser(new String(responseBody));

                if (user != null) {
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

    /**
     * Row views cached on the row's tag. senderId is what getView compares to decide whether the
     * view can be reused.
     */
    private static class Holder {
        long senderId;
        TextView dateTV;
        TextView msgTV;
        ImageView avatarIV;
        TextView senderTV;
        ImageView previewIV;
        ImageView ivPlay;
        boolean isSent;

        LinearLayout replyLayout;
        ImageView ivReplyThumb;
        TextView tvComentator;
        /**
         * Set by the long click and cleared on the next DOWN, so the touch listener can consume
         * the UP that ends a long press.
         */
        boolean isLongClick;
    }

    private class HeaderViewHolder {
        TextView text;
    }

    /**
     * Builds the mention spans through setMentions off the main thread. It then sets the result on
     * the TextView it was given when the task was created.
     */
    private class SpansTask extends AsyncTask<Void, Void, SpannableString> {
        private Spanned text;
        private List<UserMention> mentions;
        private TextView tvMsg;

        SpansTask(Spanned text, List<UserMention> mentions, TextView tvMsg) {
            this.text = text;
            this.mentions = mentions;
            this.tvMsg = tvMsg;
        }

        @Override
        protected SpannableString doInBackground(Void... params) {
            return setMentions(text, mentions);
        }

        @Override
        protected void onPostExecute(SpannableString result) {
            super.onPostExecute(result);
            tvMsg.setText(result);
        }
    }


}
