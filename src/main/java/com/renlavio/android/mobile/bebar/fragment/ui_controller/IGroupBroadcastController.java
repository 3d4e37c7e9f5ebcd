/*
 * Drives the group screen's broadcast banner, which shows a pinned publication's message, preview
 * image and admin avatar, and lets the user hide or reveal it. The constructor runs initLayouts,
 * then the subclass's prepareLayouts, then checkBroadcast, so the shared view fields exist before
 * a subclass wires its own controls. checkBroadcast fetches the group and then its pin over HTTP
 * and passes the result to showBroadcast, which fills the banner and restores the hidden state
 * stored through DataSource. The toggle button and swipe listeners show or hide the banner, and
 * tapping the preview opens the publication. The context is cast to GroupActivity throughout, so
 * it must be one.
 */
package com.renlavio.android.mobile.bebar.fragment.ui_controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Broadcast;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.OnSwipeTouchListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import uk.co.deanwild.flowtextview.FlowTextView;

public abstract class IGroupBroadcastController {

    /**
     * Root view that every findViewById in this class searches.
     */
    protected View root;
    protected Context context;

    protected ImageButton ibContent;
    protected ImageButton ibBroadcast;
    protected ImageView ivDeleteBroadcast;
    /**
     * Set to true only by showBroadcast; until then the toggle button stays invisible.
     */
    protected boolean hasBroadcast = false;
    protected WebView wvVideo;
    protected View broadcastLayout;

    /**
     * Broadcast currently shown; null until one is loaded, and onResume uses it to decide between
     * redrawing and fetching again.
     */
    protected Broadcast broadcast;

    /**
     * Subclass field initializers run only after this constructor returns, so prepareLayouts must
     * not rely on them; fields without initializers keep what prepareLayouts assigns.
     */
    public IGroupBroadcastController(View root, Context context) {
        this.root = root;
        this.context = context;
        initLayouts();
        prepareLayouts();
        checkBroadcast();
    }

    void initLayouts() {
        ibContent = (ImageButton) root.findViewById(R.id.ibContent);
        ibBroadcast = (ImageButton) root.findViewById(R.id.ibBroadcast);
        ivDeleteBroadcast = (ImageView) root.findViewById(R.id.ivCloseMessage);
        broadcastLayout = root.findViewById(R.id.messageToAll);

        // hasBroadcast is still false during construction, so the button always starts invisible.
        ibBroadcast.setVisibility(hasBroadcast ? View.VISIBLE : View.INVISIBLE);
        // set toggle broadcast listener
        ibBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Anything other than VISIBLE counts as hidden, so both GONE and INVISIBLE slide
                // the banner down; the grey icon marks it shown and the blue icon hidden.
                if (broadcastLayout.getVisibility() != View.VISIBLE) {
                    Animator.slideDownBroadcast(broadcastLayout, context);
                    ibBroadcast.setImageResource(R.drawable.ic_megaphone_grey);
                    if(broadcast!=null)
                    broadcast.setHidden(false);
                } else {
                    Animator.slideUpBroadcast(broadcastLayout, context);
                    ibBroadcast.setImageResource(R.drawable.ic_megaphone_blue);
                    if(broadcast!=null)
                    broadcast.setHidden(true);
                }

                // The new hidden flag is saved for the current group so that showBroadcast can
                // restore it later.
                if(broadcast!=null)
                DataSource.newInstance(context).updateBroadcast(broadcast, ((GroupActivity) context).getBar());

                ibBroadcast.setVisibility(hasBroadcast ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public void onPause() {

    }

    /**
     * Redraws the cached broadcast without a network call; a fetch happens only if none was loaded
     * yet.
     */
    public void onResume() {
        if (broadcast != null) {
            showBroadcast(broadcast);
        } else {
            checkBroadcast();
        }
    }

    private void checkBroadcast() {
        PreferenceManager.getDefaultSharedPreferences(context);

        Group bar = ((GroupActivity) context).getBar();
        // A broadcast id of -1 means the group has no broadcast, so no request is made.
        if (bar == null || bar.getBroadcastId() == -1)
            return;

        // reload the group to get the current broadcast id, then load its pin
        HttpClient.getInstance(context).getGroup(bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The broadcast id is taken from the freshly fetched group rather than the cached
                // bar, so a pin replaced since the screen opened is still found.
                final Group g = JsonParser.parseGroup(new String(responseBody));

                HttpClient.getInstance(context).getPin(g.getBroadcastId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody != null) {
                            Publication p = JsonParser.parseBroadcast(new String(responseBody));
                            // A pin without a message is ignored; HTTP failures in both requests
                            // are also silently dropped.
                            if (p != null && p.getMessage() != null) {
                                broadcast = new Broadcast(p.getId(), p.getMessage().getText(), p);

                                showBroadcast(broadcast);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    // shows broadcast message
    public void showBroadcast(Broadcast broadcast) {
        // Stored before any view work so that onResume and the toggle use this broadcast.
        this.broadcast = broadcast;


        final FlowTextView tvMsg = (FlowTextView) root.findViewById(R.id.tvAdminMsg);
        tvMsg.setVisibility(View.GONE);
        View stroke = root.findViewById(R.id.stroke);
        // The stroke width is 10% of the screen width, for example 108 px on a 1080 px wide
        // screen.
        stroke.getLayoutParams().width = (int) (Utils.screenWidth() * .10);
        stroke.requestLayout();
        hasBroadcast = true;
        final ImageView bcAvatar = (ImageView) root.findViewById(R.id.ivMessageToAll);
        ImageView bcImage = (ImageView) root.findViewById(R.id.ivBcImage);
        // The preview image width is 40% of the screen width, for example 432 px on a 1080 px
        // screen.
        bcImage.getLayoutParams().width = (int) (Utils.screenWidth() * .40);
        bcImage.requestLayout();

        // inflating image for preview
        if (broadcast.getPin().getMessage().getResource() != null) {
            // The preview area height is 20% of the screen height, for example 384 px on a 1920 px
            // tall screen.
            root.findViewById(R.id.bcContent).getLayoutParams().height = (int) (Utils.screenHeight(context) * .20f);

            root.findViewById(R.id.bcContent).setVisibility(View.VISIBLE);

            Content content = broadcast.getPin().getMessage().getResource();

            // image preview for content types 0, 2 and 3; type 1 is a video
            if (content.getType() == Content.IMAGE || content.getType() == Content.GIF
                    || content.getType() == 3)
            {
                bcImage.setVisibility(View.VISIBLE);
                root.findViewById(R.id.btnPlayVideo).setVisibility(View.GONE);

                Glide.with(context.getApplicationContext())
                        .load(content.getImage())
                        .asBitmap()
                        .dontAnimate()
                        .error(R.drawable.ic_def_icon)
                        .into(bcImage);

            } else if (content.getType() == Content.VIDEO) {
                // The rewritten URL is only logged; the banner shows the content's image with a
                // play button over it.
                String currentVideo = content.getUrl().replaceAll("https", "http");
                Utils.log("IFRAME", currentVideo);

                root.findViewById(R.id.btnPlayVideo).setVisibility(View.VISIBLE);

                Glide.with(context.getApplicationContext()).load(content.getImage()).asBitmap().dontAnimate().error(R.drawable.ic_def_icon).into(bcImage);

            }
        }  else {
            // Messages without a resource have their preview area removed entirely.
            View img = root.findViewById(R.id.bcContent);
            img.setVisibility(View.GONE);
        }




        // check whether the user has hidden this broadcast
        boolean hidden = DataSource.newInstance(context).isBroadcastHidden(((GroupActivity) context).getBar().getId(), broadcast.getPin().getId());


        // define if layout is visible
        ibBroadcast.setVisibility(View.VISIBLE);
        // The banner slides down only when it is GONE, so a banner that is already visible is not
        // animated again on resume.
        if (!hidden) {
            if (broadcastLayout.getVisibility() == View.GONE)
                Animator.slideDownBroadcast(broadcastLayout, context);
            ibBroadcast.setImageResource(R.drawable.ic_megaphone_grey);
        } else {
            broadcastLayout.setVisibility(View.GONE);
            ibBroadcast.setImageResource(R.drawable.ic_megaphone_blue);
        }

        // open the pinned publication on click
        final long pubId = broadcast.getPin().getId();
        // The id is captured now, so a later broadcast does not change which publication this
        // listener opens.
        root.findViewById(R.id.bcContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublication(pubId);
            }
        });

        // setting swipe to hide
        root.findViewById(R.id.bcContent).setOnTouchListener(new OnSwipeTouchListener(context, broadcastLayout, ibBroadcast, false));
        root.findViewById(R.id.scroll).setOnTouchListener(new OnSwipeTouchListener(context, broadcastLayout, ibBroadcast, false));

        // Only the main view's swipe listener gets the flag set to true; the preview, scroll view
        // and message text get false.
        root.findViewById(R.id.main).setOnTouchListener(new OnSwipeTouchListener(context, broadcastLayout, ibBroadcast, true));


        String temp = broadcast.getMessage();


        // setting listener to group comment
        tvMsg.setOnTouchListener(new OnSwipeTouchListener(context, broadcastLayout, ibBroadcast, false));


        final User u = ((GroupActivity) context).getAdmin();
        // load avatar for admin
        if (u != null && !u.getAvatar().isEmpty()) {
            Glide.with(((GroupActivity) context).getBaseContext()).load(u.getThumb_100()).
                    asBitmap().
                    placeholder(R.color.transparent)
                    .error(R.drawable.ic_def_icon)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            bcAvatar.setImageBitmap(resource);
                        }
                    });
        } else bcAvatar.setImageResource(R.drawable.ic_def_icon);

        // An empty message falls back to the admin's username when an admin is known; the appended
        // space keeps the text non-empty before it is parsed as HTML.
        temp = temp.isEmpty() && u != null ? u.getUsername() : temp;
        temp += " ";
        tvMsg.setText(Html.fromHtml(temp));
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the banner without changing the stored hidden flag or the toggle icon.
     */
    public void hideBroadcast() {
        View inflatedLayout = root.findViewById(R.id.messageToAll);
        inflatedLayout.setVisibility(View.GONE);
    }

    /**
     * Fetches the full publication and opens PublicationsActivity on it as a one-item list; a null
     * body or a failure opens nothing.
     */
    private void showPublication(long mId) {
        HttpClient.getInstance(context).getPublication(mId, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp =  new String(responseBody);
                    Publication p = JsonParser.parsePublication(resp);
                    Intent intent = new Intent(context, PublicationsActivity.class);
                    intent.putExtra("fromGlobalFeed", true);
                    intent.putExtra("single", true);
                    intent.putExtra("contentPage", 0);
                    ArrayList<Publication> pubs = new ArrayList<Publication>();
                    pubs.add(p);
                    intent.putParcelableArrayListExtra("pubs", pubs);
                    intent.putExtra("page", 0);
                    ((Activity) context).startActivityForResult(intent, 1333);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Runs inside the base constructor after initLayouts, so ibContent, ibBroadcast and
     * ivDeleteBroadcast are already set.
     */
    abstract void prepareLayouts();
}
