/*
 * Binds one publication into a feed row of a RecyclerView, taking its context, item list and feed
 * flags from the owning FeedAdapter. bind() loads the sender avatar and the media thumbnail
 * through Glide, shows the text and the counters, and sizes the action icons from the screen
 * width. Taps on the row or on the comment views save the adapter's whole list through Serializer
 * and open PublicationsActivity at the tapped position. The like area sends a like or unlike
 * request, then fetches the pin again to redraw the count. The repost area opens
 * CreatePinActivity. A thumbnail height is worked out from the first bitmap that loads and is kept
 * on the item, so later binds can size the row before the image arrives.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.app.Activity;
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
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.FeedAdapter;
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
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringEscapeUtils;

public class PublicationFeedHolder extends RecyclerView.ViewHolder {


    public int type;

    // views
    public TextView tvUsername;
    public TextView tvGroupName;
    private TextView tvText;
    public TextView tvLikes;
    public TextView tvComments;
    public TextView tvReposts;
    public TextView tvViews;
    private ImageView ivThumb;
    private ImageView ivType;
    public ImageView ivLikes;
    private ImageView ivReposts;
    private ImageView ivViews;
    private ImageView ivComments;
    private CircleImageView ivUserAvatar;

    public WebView webView;

    // The thumbnail load this holder started last, cancelled when the holder loads another.
    private SimpleTarget<Bitmap> imageTarget;

    /**
     * Supplies the context, the item list and the feed flags read by the click handlers; the
     * context is cast to Activity to start activities for a result, so it must be one.
     */
    private FeedAdapter adapter;

    /**
     * Looks up every child view once, applies the app typefaces, and puts one shared listener on
     * the row, the comment icon, the comment text and the R.id.comments container; the listener
     * tells a comment tap from a row tap by the id of the tapped view.
     */
    public PublicationFeedHolder(final View itemView, FeedAdapter adapter) {
        super(itemView);

        ivThumb = (ImageView) itemView.findViewById(R.id.ivPublication);
        ivType = (ImageView) itemView.findViewById(R.id.ivType);
        ivLikes = (ImageView) itemView.findViewById(R.id.ivLikes);
        ivReposts = (ImageView) itemView.findViewById(R.id.ivRepost);
        ivViews = (ImageView) itemView.findViewById(R.id.ivViews);
        ivUserAvatar = (CircleImageView) itemView.findViewById(R.id.ivNoteIcon);

        tvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
        tvText = (TextView) itemView.findViewById(R.id.tvText);
        tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
        tvComments = (TextView) itemView.findViewById(R.id.tvComments);
        tvReposts = (TextView) itemView.findViewById(R.id.tvReposts);
        tvViews = (TextView) itemView.findViewById(R.id.tvViews);
        ivComments = (ImageView) itemView.findViewById(R.id.ivComments);


        this.adapter = adapter;

        tvUsername.setTypeface(BeBarApp.regularTypeface);
        tvGroupName.setTypeface(BeBarApp.semiboldTypeface);
        tvText.setTypeface(BeBarApp.regularTypeface);
        tvLikes.setTypeface(BeBarApp.regularTypeface);
        tvComments.setTypeface(BeBarApp.regularTypeface);
        tvReposts.setTypeface(BeBarApp.regularTypeface);
        tvViews.setTypeface(BeBarApp.regularTypeface);

        View.OnClickListener clickListener = new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // The adapter position is NO_POSITION while the holder is detached or its item is
                // being removed; going on would index getItems() with -1.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {

                    // The whole adapter list is saved before the activity starts, and the "page"
                    // extra below carries the tapped index into that list.
                    Serializer.savePublications(PublicationFeedHolder.this.adapter.getItems(), PublicationFeedHolder.this.adapter.context);

                    Intent intent = new Intent(PublicationFeedHolder.this.adapter.context, PublicationsActivity.class);
                    // True when any of the three comment views was tapped; a tap elsewhere on the
                    // row gives false.
                    intent.putExtra("comments", v.getId() == R.id.ivComments || v.getId() == R.id.tvComments || v.getId() == R.id.comments);
                    intent.putExtra("fromGlobalFeed", !PublicationFeedHolder.this.adapter.getShouldShowGroup());
                    intent.putExtra("fromProfile", PublicationFeedHolder.this.adapter.context instanceof UserProfileActivity);
                    if (PublicationFeedHolder.this.adapter.context instanceof UserProfileActivity) {
                        // Only set when the adapter lives in UserProfileActivity; the profile user
                        // must be Parcelable or this cast throws ClassCastException.
                        intent.putExtra("user", (Parcelable) ((UserProfileActivity) PublicationFeedHolder.this.adapter.context).getProfileUser());
                    }
                    intent.putExtra("contentPage", PublicationFeedHolder.this.adapter.contentPage);
                    intent.putExtra("isMine", !PublicationFeedHolder.this.adapter.isGlobalFeed());

                    intent.putExtra("toLoad", true);
                    intent.putExtra("groups_type", PublicationFeedHolder.this.adapter.getGroupType());
                    // The same index is used just below to read the tapped item from getItems().
                    intent.putExtra("page", getAdapterPosition());

                    Publication pub = PublicationFeedHolder.this.adapter.getItems().get(getAdapterPosition());
                    Utils.log("CLICKED pub", pub.getId() + "  " + pub.getComments());

                    ((Activity) PublicationFeedHolder.this.adapter.context).startActivityForResult(intent, 333);

                }
            }
        };

        itemView.setOnClickListener(clickListener);

        ivComments.setOnClickListener(clickListener);

        tvComments.setOnClickListener(clickListener);

        itemView.findViewById(R.id.comments).setOnClickListener(clickListener);

    }

    /**
     * Holders are recycled, so the badge and both images of the previous row are cleared before
     * new ones load; bind() calls this only when the message has a resource.
     */
    private void resetItem() {
        ivType.setVisibility(View.GONE);
        ivThumb.setImageDrawable(null);
        ivUserAvatar.setImageBitmap(null);
    }

    /**
     * Everything is read from the item Serializer.load returns, not from the argument. The media,
     * avatar and text block runs only when the message has a resource, while the counters, names,
     * likes and icon sizes are set on every bind.
     */
    public void bind(final Publication pub) {
        final Publication item = Serializer.load(pub, adapter.context);

        if (item.getMessage().getResource() != null) {

            resetItem();

            if (!item.getSender().getAvatar().isEmpty()) {

                // DiskCacheStrategy.SOURCE caches the downloaded data rather than the resized
                // result; a failed load shows the default icon.
                Glide.with(adapter.context).load(item.getSender().getThumb_100()).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.ic_def_icon).into(ivUserAvatar);

            } else ivUserAvatar.setImageResource(R.drawable.ic_def_icon);

            // Applies a height already stored on the item before the image loads, so the row keeps
            // its final size during loading.
            restoreImageSize(item);

            // IMAGE loads the medium image; VIDEO hides the text and adds a video badge; GIF adds
            // a gif badge; the value 3 loads the full image with no badge. A NullPointerException
            // thrown while starting the load leaves the placeholder drawable in the thumbnail
            // instead.
            switch (item.getType()) {
                case Content.IMAGE: {
                    loadImage(item.getMessage().getResource().getMediumImage(), item);
                    break;
                }
                case Content.VIDEO: {
                    tvText.setVisibility(View.GONE);

                    loadImage(item.getMessage().getResource().getImage(), item);

                    ivType.setImageResource(R.drawable.ic_video);
                    ivType.setVisibility(View.VISIBLE);
                    break;
                }
                case Content.GIF: {
                    try {
                        loadImage(item.getMessage().getResource().getImage(), item);
                    }catch (NullPointerException npe) {
                        ivThumb.setImageResource(R.drawable.ic_placeholder);
                    }
                    ivType.setImageResource(R.drawable.ic_gif);
                    ivType.setVisibility(View.VISIBLE);
                    break;
                }
                case 3: {
                    try {
                        loadImage(item.getMessage().getResource().getImage(), item);
                    }catch (NullPointerException npe){
                        ivThumb.setImageResource(R.drawable.ic_placeholder);
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // Text is unescaped from HTML4 entities, so "&amp;" shows as "&". Video rows skip this
            // block and stay hidden from the VIDEO case, and empty text hides the view.
            if (item.getMessage() != null && !item.getMessage().getText().isEmpty()) {
                if (item.getType() != Content.VIDEO) {
                    tvText.setVisibility(View.VISIBLE);
                    tvText.setText(StringEscapeUtils.unescapeHtml4(item.getMessage().getText()));
                }
            } else tvText.setVisibility(View.GONE);

        }

        handleLikes(item);
        handleRepins(item);

        tvUsername.setText(item.getSender().getUsername());

        tvGroupName.setText(item.getBar().getName());

        // A zero count shows an empty label instead of "0"; these three counts go through
        // Utils.handleCounts, while likes are shown with String.valueOf.
        if (item.getComments() > 0) tvComments.setText(Utils.handleCounts(item.getComments()));
        else tvComments.setText("");

        if (item.getRepins() > 0) tvReposts.setText(Utils.handleCounts(item.getRepins()));
        else tvReposts.setText("");

        if (item.getViews() > 0) tvViews.setText(Utils.handleCounts(item.getViews()));
        else tvViews.setText("");

        // Icons are square at 7% of the screen width: a 1080-pixel-wide screen gives 75.6,
        // truncated to 75.
        int dimen = (int) (Utils.screenWidth() * 0.07);

        // On screens narrower than 500, the four counters drop to size 7, which
        // TextView.setTextSize(float) reads as scaled pixels.
        if (Utils.screenWidth() < 500) {
            tvLikes.setTextSize(7);
            tvComments.setTextSize(7);
            tvReposts.setTextSize(7);
            tvViews.setTextSize(7);
        }

        ivLikes.getLayoutParams().width = dimen;
        ivLikes.getLayoutParams().height = dimen;
        ivLikes.requestLayout();

        ivReposts.getLayoutParams().width = dimen;
        ivReposts.getLayoutParams().height = dimen;
        ivReposts.requestLayout();

        ivComments.getLayoutParams().width = dimen;
        ivComments.getLayoutParams().height = dimen;
        ivComments.requestLayout();

        // findViewById returns null when the inflated layout has no R.id.ivViews, so that icon is
        // resized only when it exists.
        if (ivViews != null) {
            ivViews.getLayoutParams().width = dimen;
            ivViews.getLayoutParams().height = dimen;
            ivViews.requestLayout();
        }

        System.gc();
    }

    /**
     * Draws the like count and icon from the item and replaces the listener on the R.id.likes
     * container, so a tap always acts on the item bound last. It is called again from updateLikes
     * once fresh counts arrive.
     */
    private void handleLikes(final Publication item) {
        tvLikes.setText("");

        if (item.getLikes() > 0) tvLikes.setText(String.valueOf(item.getLikes()));
        else tvLikes.setText("");

        itemView.findViewById(R.id.likes).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The icon stays disabled until the request's success or failure callback enables
                // it again.
                ivLikes.setEnabled(false);

                // The user id is read from default SharedPreferences and is -1 when none has been
                // stored.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(adapter.context);
                // The item's own flag picks the request: a liked item gets deleteLike, any other
                // gets createLike.
                if (item.isMyLike()) {

                    HttpClient.getInstance(adapter.context).deleteLike(prefs.getLong("userId", -1), item.getId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);
                                Utils.log("Delete like", resp);
                            }

                            // The flag is set at once, and updateLikes then replaces both it and
                            // the count with the server's copy.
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

                            // Even on failure the pin is fetched again, so the row shows the
                            // server's state rather than a guess.
                            updateLikes(item);

                            ivLikes.setEnabled(true);

                            Utils.toast(adapter.context, R.string.error_500);
                        }
                    });
                    ivLikes.setImageResource(R.drawable.ic_likes_on);

                } else {
                    HttpClient.getInstance(adapter.context).createLike(prefs.getLong("userId", -1), item.getId(), new AsyncResponseHandler() {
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

                            Utils.toast(adapter.context, R.string.error_500);
                        }
                    });
                }
            }
        });

        // The icon is chosen from the flag on every call, including the redraw after updateLikes.
        if (item.isMyLike())
            ivLikes.setImageResource(R.drawable.ic_likes_on);
        else
            ivLikes.setImageResource(R.drawable.ic_likes_off);
    }

    /**
     * Fetches the pin by id, copies only its like count and like flag onto the item, then redraws
     * through handleLikes. A failed fetch changes nothing, so the row keeps its earlier values.
     */
    private void updateLikes(final Publication item) {
        HttpClient.getInstance(adapter.context).getPin(item.getId(), new AsyncResponseHandler() {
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
     * One listener serves the repost text, icon and container. A "groups_num" preference of zero
     * or less, including -1 when it is absent, shows a no-groups toast instead of opening the
     * editor.
     */
    private void handleRepins(final Publication item) {

        View.OnClickListener repinListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long groupsNum = PreferenceManager.getDefaultSharedPreferences(adapter.context).getLong("groups_num", -1);
                if (groupsNum <= 0) {
                    Utils.toast(adapter.context, adapter.context.getString(R.string.no_groups));
                } else {
                    Intent intent = new Intent(adapter.context, CreatePinActivity.class);
                    // The item is passed as a Parcelable extra with type 4, and the result returns
                    // under request code 44044.
                    intent.putExtra("type", 4);
                    intent.putExtra("pin", (Parcelable) item);
                    ((Activity) adapter.context).startActivityForResult(intent, 44044);
                }
            }
        };


        tvReposts.setOnClickListener(repinListener);
        ivReposts.setOnClickListener(repinListener);
        itemView.findViewById(R.id.reposts).setOnClickListener(repinListener);
    }

    private void loadImage(String imageUrl, final Publication item) {
        // Loaded as a Bitmap so that its pixel width and height can be read for sizing. A load
        // still running for the item this holder showed before is cancelled, so its bitmap never
        // lands here.
        if (imageTarget != null) Glide.clear(imageTarget);
        imageTarget = Glide.with(adapter.context).load(imageUrl)
                .asBitmap().dontAnimate()
                .error(R.drawable.ic_placeholder)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Height 0 means no size is known yet, so the first bitmap to arrive sets
                        // the stored height and applies it to the view; after that, bind() applies
                        // it through restoreImageSize.
                        if (item.getHeight() == 0) {
                            saveImageSize(item, resource);
                            restoreImageSize(item);
                        }
                        ivThumb.setImageBitmap(resource);
                    }
                });
    }

    /**
     * The height is half the screen width times the bitmap's height over width: a 1080-wide screen
     * and an 800x600 bitmap give 540 × 0.75 = 405. The repeated check means a stored height is
     * never overwritten.
     */
    private void saveImageSize(Publication item, Bitmap bitmap) {
        if (item.getHeight() == 0) {
            int bh = bitmap.getHeight();
            int bw = bitmap.getWidth();
            float diff = (float) bh / bw;
            int height = (int) (Utils.screenWidth(adapter.context) / 2 * diff);
            item.setHeight(height);
        }
    }

    /**
     * A stored height of 0 leaves the layout params untouched, so a recycled view keeps the
     * previous row's height until the bitmap arrives.
     */
    private void restoreImageSize(Publication item) {
        if (item.getHeight() != 0) {
            ivThumb.getLayoutParams().height = item.getHeight();
            ivThumb.requestLayout();
        }
    }

}
