/*
 * Binds one publication to a feed row and wires the row's actions. bind first passes the adapter's
 * item through Serializer.load and uses the result to fill the avatar, text, thumbnail, overlay
 * icon and counts, then attaches the like, repost, menu and profile handlers. The thumbnail height
 * comes from the first bitmap's aspect ratio and is kept on the item, so later binds size the row
 * before the image arrives. The holder shares playback state with PublicationsAdapter: the web
 * view, video URL, gif view, gif drawable and click listener are written into adapter fields.
 * Likes are toggled over HttpClient and then re-fetched with getPin, which redraws them through
 * handleLikes.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.PublicationsAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnerio.android.gifplayer.GifView;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringEscapeUtils;

public class PublicationHolder extends RecyclerView.ViewHolder {
    public CircleImageView ivUserAvatar;
    public TextView tvUsername, tvGroupName, tvViews;
    private TextView tvElapsed, tvText;
    public ImageView ivLikes, ivThumb, ivType;
    private ImageView ivReposts, ivMenu;
    public TextView tvComments, tvLikes, tvReposts;
    public WebView webView;
    // The thumbnail load this holder started last, cancelled when the holder loads another.
    private SimpleTarget<Bitmap> imageTarget;
    public GifView gifView;
    /**
     * Taken from the item view, so it is the hosting activity's context; the casts to Activity
     * below depend on that.
     */
    private Context context;
    private PublicationsAdapter adapter;
    @SuppressWarnings("unused")
    public int type;

    /**
     * Built once per holder, because it reads the position only at click time; handleGif also
     * hands it to the adapter as clickListenerHolder.
     */
    private SafeClickListener clickListener;

    public PublicationHolder(View itemView, PublicationsAdapter publicationsAdapter) {
        super(itemView);

        context = itemView.getContext();
        adapter = publicationsAdapter;

        ivThumb = (ImageView) itemView.findViewById(R.id.ivPublication);
        ivType = (ImageView) itemView.findViewById(R.id.ivType);
        ivLikes = (ImageView) itemView.findViewById(R.id.ivLikes);
        ivReposts = (ImageView) itemView.findViewById(R.id.ivRepost);
        ivUserAvatar = (CircleImageView) itemView.findViewById(R.id.ivNoteIcon);

        tvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        tvUsername.setTypeface(BeBarApp.regularTypeface);

        tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
        tvGroupName.setTypeface(BeBarApp.semiboldTypeface);

        tvElapsed = (TextView) itemView.findViewById(R.id.tvElapsed);
        tvElapsed.setTypeface(BeBarApp.regularTypeface);

        tvText = (TextView) itemView.findViewById(R.id.tvText);
        tvText.setTypeface(BeBarApp.regularTypeface);

        tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
        tvLikes.setTypeface(BeBarApp.regularTypeface);

        tvComments = (TextView) itemView.findViewById(R.id.tvComments);
        tvComments.setTypeface(BeBarApp.regularTypeface);
        tvReposts = (TextView) itemView.findViewById(R.id.tvReposts);
        tvReposts.setTypeface(BeBarApp.regularTypeface);
        tvViews = (TextView) itemView.findViewById(R.id.tvViews);
        tvViews.setTypeface(BeBarApp.regularTypeface);

        webView = (WebView) itemView.findViewById(R.id.webView);
        gifView = (GifView) itemView.findViewById(R.id.gifView);

        ImageView ivComments = (ImageView) itemView.findViewById(R.id.ivComments);
        ivMenu = (ImageView) itemView.findViewById(R.id.ivPinMenu);

        clickListener = new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // NO_POSITION is returned while the holder is detached or its data is pending a
                // layout; reading the list with it would throw.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The adapter's whole item list is saved before launching, and the intent
                    // carries only flags and the position as "page" (with "toLoad" set to true).
                    Serializer.savePublications(adapter.getItems(), adapter.context);

                    Intent i = new Intent(adapter.context, PublicationsActivity.class);
                    // True only when the tap came from the comment icon or the comment count; a
                    // tap anywhere else on the row gives false.
                    i.putExtra("comments", v.getId() == R.id.ivComments || v.getId() == R.id.tvComments);
                    // Inverse of the adapter's group flag: a feed that shows group names is
                    // reported as the global feed.
                    i.putExtra("fromGlobalFeed", !adapter.getShouldShowGroup());
                    // isAdmin is added only when the host is a GroupActivity, and the profile user
                    // only when it is a UserProfileActivity; otherwise those extras are absent.
                    if (adapter.context instanceof GroupActivity)
                        i.putExtra("isAdmin", ((GroupActivity) adapter.context).isAdmin());
                    i.putExtra("fromProfile", adapter.context instanceof UserProfileActivity);
                    if (adapter.context instanceof UserProfileActivity)
                        i.putExtra("user", (Parcelable) ((UserProfileActivity) adapter.context).getProfileUser());
                    i.putExtra("contentPage", adapter.contentPage);
                    i.putExtra("toLoad", true);
                    i.putExtra("groups_type", adapter.getGroupType());
                    i.putExtra("page", getAdapterPosition());

                    // Looked up only for the log line below.
                    Publication pub = adapter.getItems().get(getAdapterPosition());
                    Utils.log("CLICKED pub", pub.getId()+"  "+pub.getComments());

                    ((Activity) adapter.context).startActivityForResult(i, 333);
                }
            }
        };

        itemView.setOnClickListener(clickListener);
        ivComments.setOnClickListener(clickListener);
        tvComments.setOnClickListener(clickListener);
    }

    /**
     * Runs for every recycled row, so every listener below is replaced on each bind. The item used
     * is the one returned by Serializer.load, not the argument, and any changes the like handlers
     * make are made to that returned object.
     */
    public void bind(Publication publication) {

        final Publication item = Serializer.load(publication, context);

        // When the message has no resource, this whole block is skipped, including the text,
        // avatar and thumbnail.
        if (item.getMessage().getResource() != null) {
            tvText.setVisibility(View.VISIBLE);

            // Only a non-empty avatar starts a load, and it loads the 100 thumb rather than the
            // avatar itself. SOURCE caches the original downloaded data on disk.
            if (!item.getSender().getAvatar().isEmpty())
                Glide.with(context)
                        .load(item.getSender().getThumb_100())
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.ic_def_icon)
                        .into(ivUserAvatar);

            // Applies a height already stored on the item before the bitmap arrives, so the row
            // keeps its final size while the image loads.
            restoreImageSize(item);

            // The content type picks the image URL and the overlay icon. IMAGE uses the medium
            // image; the other types use the full image.
            switch (item.getType()) {
                case Content.IMAGE:
                    loadImage(item.getMessage().getResource().getMediumImage(), item);
                    break;
                case Content.VIDEO:
                    // For video the text stays hidden even if the message has text, because the
                    // check after the switch only sets the text and never makes it visible again.
                    tvText.setVisibility(View.GONE);
                    loadImage(item.getMessage().getResource().getImage(), item);
                    ivType.setImageResource(R.drawable.ic_video);
                    ivType.setVisibility(View.VISIBLE);
                    // Tapping the video icon plays the video inline through handleVideo, not
                    // through the row listener.
                    ivType.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleVideo(item);
                        }
                    });
                    break;
                case Content.GIF:
                    // A NullPointerException thrown here shows the placeholder, and the gif click
                    // handler is then not attached.
                    try {
                        loadImage(item.getMessage().getResource().getImage(), item);
                        ivType.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleGif(item);
                            }
                        });
                    }
                    catch (NullPointerException e) {
                        ivThumb.setImageResource(R.drawable.ic_placeholder);
                    }
                    // The gif icon is shown whether or not the load above threw.
                    ivType.setImageResource(R.drawable.ic_gif);
                    ivType.setVisibility(View.VISIBLE);
                    break;
                // Type 3 loads the full image and changes no overlay icon.
                case 3:
                    try {
                        loadImage(item.getMessage().getResource().getImage(), item);
                    }
                    catch (NullPointerException npe) {
                        ivThumb.setImageResource(R.drawable.ic_placeholder);
                    }
                    break;
            }
            // Message text is HTML-escaped, so for example "&amp;" is shown as "&".
            if (!item.getMessage().getText().isEmpty())
                tvText.setText(StringEscapeUtils.unescapeHtml4(item.getMessage().getText()));
            else
                tvText.setVisibility(View.GONE);
        }

        handleLikes(item);
        handleRepins(item);
        handleReportMenu(item);

        tvUsername.setText(item.getSender().getUsername());
        // Inside a profile screen no profile link is attached, since the row's sender is usually
        // that profile.
        if (!adapter.isInProfile()) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("user", (Parcelable) item.getSender());
                    context.startActivity(intent);
                }
            };
            tvUsername.setOnClickListener(clickListener);
            ivUserAvatar.setOnClickListener(clickListener);
        }

        // Tapping the group name starts GroupActivity for result with request code 55055 and
        // passes the item's bar. INVISIBLE, unlike GONE, keeps the name's space in the layout.
        if (adapter.shouldShowGroup) {
            tvGroupName.setText(item.getBar().getName());
            tvGroupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) context).startActivityForResult(new Intent(context, GroupActivity.class)
                            .putExtra("bar", (Parcelable) item.getBar()), 55055);
                }
            });
        }
        else
            tvGroupName.setVisibility(View.INVISIBLE);

        tvElapsed.setText(Utils.getElapsedTime(item.getCreationDate(), context));

        // A zero count shows as empty text rather than "0"; reposts follow the same rule.
        if (item.getComments() > 0)
            tvComments.setText(String.valueOf(item.getComments()));
        else
            tvComments.setText("");

        if (item.getRepins() > 0)
            tvReposts.setText(String.valueOf(item.getRepins()));
        else
            tvReposts.setText("");

        // The same int count picks the plural form and fills its format argument, so 1 gives the
        // singular string and 5 the plural one.
        tvViews.setText(
                context.getResources().getQuantityString(R.plurals.views, (int) item.getViews(), (int) item.getViews()));
        System.gc();
    }

    /**
     * Called from bind and again from updateLikes after each fetch. It redraws the count and icon
     * from the item and attaches a new toggle listener each time.
     */
    private void handleLikes(final Publication item) {
        tvLikes.setText("");
        if (item.getLikes() > 0)
            tvLikes.setText(String.valueOf(item.getLikes()));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ivLikes.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Disabled until a response arrives, so repeat taps cannot send overlapping
                // requests; every callback below enables it again.
                ivLikes.setEnabled(false);

                // The current flag decides the call: an existing like is deleted, otherwise one is
                // created. In both cases the user id comes from the default SharedPreferences.
                if (item.isMyLike()) {
                    HttpClient.getInstance(context).deleteLike(prefs.getLong("userId", 0), item.getId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                Utils.log("Delete like", resp);
                            }

                            // The local flag is set first, but updateLikes then overwrites both
                            // count and flag with the values fetched from the server.
                            item.setMyLike(false);
                            updateLikes(item);
                            ivLikes.setEnabled(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                Utils.log("Delete like error", resp);
                            }

                            // Failure also re-fetches, so the row shows the server's state instead
                            // of a guess.
                            updateLikes(item);
                            ivLikes.setEnabled(true);

                            Utils.toast(context, R.string.error_500);
                        }
                    });
                    // Runs as soon as the request is issued, before any response; the handleLikes
                    // call that follows updateLikes later replaces this icon from the fetched
                    // flag.
                    ivLikes.setImageResource(R.drawable.ic_likes_on);
                }
                else {
                    HttpClient.getInstance(context).createLike(prefs.getLong("userId", -1), item.getId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                Utils.log("Create like", resp);
                            }

                            item.setMyLike(true);
                            updateLikes(item);
                            ivLikes.setEnabled(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                Utils.log("Create like error", resp);
                            }

                            ivLikes.setEnabled(true);
                            updateLikes(item);

                            Utils.toast(context, R.string.error_500);
                        }
                    });
                }
            }
        });

        if (item.isMyLike())
            ivLikes.setImageResource(R.drawable.ic_likes_on);
        else
            ivLikes.setImageResource(R.drawable.ic_likes_off);
    }

    /**
     * Fetches the pin with getPin and copies only the like count and the like flag into the item,
     * then calls handleLikes to redraw. An empty body or a failure changes nothing.
     */
    private void updateLikes(final Publication item) {
        HttpClient.getInstance(context).getPin(item.getId(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);

                    Publication publication = JsonParser.parsePublication(resp);
                    item.setLikes(publication.getLikes());
                    item.setMyLike(publication.isMyLike());
                    handleLikes(item);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Reposting requires at least one followed group. Otherwise CreatePinActivity is started for
     * result with type 4, this item and request code 44044; if there are none, a toast is shown.
     */
    private void handleRepins(final Publication item) {
        View.OnClickListener repinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BeBarApp.groupsManager.getFollowedGroups() != null && BeBarApp.groupsManager.getFollowedGroups().size() > 0) {
                    Intent i = new Intent(context, CreatePinActivity.class);
                    i.putExtra("type", 4);
                    i.putExtra("pin", (Parcelable) item);
                    ((Activity)context).startActivityForResult(i, 44044);
                } else
                    Utils.toast(context, context.getString(R.string.no_groups));
            }
        };

        tvReposts.setOnClickListener(repinListener);
        ivReposts.setOnClickListener(repinListener);
    }

    /**
     * The menu opens only when the adapter has a menuHelper and it is not already open, so
     * repeated taps do not stack menus.
     */
    private void handleReportMenu(final Publication item) {
        ivMenu.setVisibility(View.VISIBLE);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.menuHelper != null && !adapter.menuHelper.isOpened())
                    adapter.menuHelper.showMenu(item);
            }
        });
    }

    /**
     * The adapter keeps one web view and one video URL at a time, so the video that was playing is
     * stopped first; this row's web view then becomes the active one. Audio focus is requested
     * before the URL loads.
     */
    private void handleVideo(final Publication item) {
        adapter.stopVideo();
        adapter.webView = webView;
        webView.setVisibility(View.VISIBLE);
        Utils.prepareWebView(webView);
        adapter.currentVideo = item.getMessage().getResource().getUrl();
        Utils.log("IFRAME", adapter.currentVideo);
        Utils.requestAudioFocus(context);
        // The URL is also kept on the view itself, under this key, next to adapter.currentVideo.
        webView.setTag("video".hashCode(), adapter.currentVideo);
        webView.loadUrl(adapter.currentVideo);
    }

    /**
     * Stops the adapter's current gif and makes this thumbnail the active gif view. The current
     * bitmap serves as the placeholder, so the still frame stays until the animated drawable is
     * ready.
     */
    private void handleGif(final Publication item) {
        adapter.stopGif();
        ivType.setVisibility(View.GONE);
        // ivType is stored as the thumbnail's keyed tag (its plain tag is Glide's), which the
        // adapter can read when it stops the gif.
        ivThumb.setTag(R.id.ivType, ivType);
        adapter.gifHolder = ivThumb;
        Glide.with(context)
                .load(item.getMessage().getResource().getImage())
                .placeholder(ivThumb.getDrawable())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // On a failed load the overlay switches to the ban icon so the row shows
                        // that the gif could not play.
                        ivType.setImageResource(R.drawable.ic_ban_blue);
                        ivType.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        try {
                            // If Glide returns a drawable that is not a GifDrawable, the cast
                            // throws and the adapter fields below stay as they were. Returning
                            // false lets Glide put the drawable into the view itself.
                            adapter.gifResource = (GifDrawable) resource;
                            ivType.setVisibility(View.GONE);
                            ivThumb.setTag(R.id.ivType, ivType);
                            adapter.gifHolder = ivThumb;
                            adapter.clickListenerHolder = clickListener;
                        }
                        catch (ClassCastException e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                })
                .into(ivThumb);

        // While the gif is active, tapping the thumbnail stops it instead of opening the
        // publication.
        ivThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.stopGif();
            }
        });
    }

    /**
     * Loads the image as a bitmap so its size can be measured. The first load of an item fixes its
     * row height. A load still running for the item this holder showed before is cancelled, so its
     * bitmap never lands here.
     */
    private void loadImage(String imageUrl, final Publication item) {
        // Cancelling the previous target matters because this holder is recycled across items.
        if (imageTarget != null) Glide.clear(imageTarget);
        imageTarget = Glide.with(adapter.context)
                .load(imageUrl)
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.ic_placeholder)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // A height of 0 means the item has not been measured yet, so the size is
                        // computed from the first bitmap only and later loads keep it.
                        if (item.getHeight() == 0) {
                            saveImageSize(item, resource);
                            restoreImageSize(item);
                        }

                        ivThumb.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Scales the bitmap's aspect ratio to the screen width. For a 600×400 bitmap on a screen 1080
     * wide: 400/600 ≈ 0.667, and 1080 × 0.667 truncates to 720.
     */
    private void saveImageSize(Publication item, Bitmap bitmap) {
        if (item.getHeight() == 0) {
            int bh = bitmap.getHeight();
            int bw = bitmap.getWidth();
            float diff = (float) bh / (float) bw;

            int height = (int) (Utils.screenWidth(context) * diff);
            item.setHeight(height);
        }
    }

    /**
     * A stored height of 0 leaves the layout params as they are, so an unmeasured item keeps its
     * layout height.
     */
    private void restoreImageSize(Publication item) {
        try {
            if (item.getHeight() != 0) {
                ivThumb.getLayoutParams().height = item.getHeight();
                ivThumb.requestLayout();
            }
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
