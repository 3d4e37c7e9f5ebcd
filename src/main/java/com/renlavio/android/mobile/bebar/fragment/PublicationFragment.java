/*
 * Shows one publication as a page inside PublicationsActivity. The page has a header with the
 * group and the sender, a body that is a zoomable image, a GIF or a web-view video, counters for
 * likes, reposts, views and comments, a collapsible description, and a comments panel that slides
 * up. onCreateView calls initLayout, which wires each block in turn; each block reads the
 * publication taken from the arguments and fires async HTTP calls whose callbacks update the
 * views. Comments load page by page through loadComments, gated by canLoad and totalPages, and a
 * new comment goes out in two requests, message then pin, behind an optimistic row. The host
 * activity is shared state: its inComments flag, its backButton and its pager lock are set from
 * here. onPause disconnects the socket and saves the publication.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.CommentsAdapter;
import com.renlavio.android.mobile.bebar.chat.SocketEventListener;
import com.renlavio.android.mobile.bebar.chat.SocketNotifier;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Comment;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Like;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.Emoji;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MenuHelper;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.CustomImageViewTouch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.solnerio.android.gifplayer.OnGifLoadingListener;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GIF-loading, socket-event and menu-state callbacks. The four GIF callbacks and
 * five of the six socket callbacks have empty bodies; only pinReplyCreated and onMenuStateChanged
 * act.
 */
public class PublicationFragment extends BaseFragment implements OnGifLoadingListener, SocketEventListener, MenuHelper.MenuStateListener {
    /**
     * Set only by showVideo for video posts and null otherwise, which is why every lifecycle use
     * checks it first.
     */
    private WebView webView;

    private ImageView ivLikes;
    private ImageView ivReposts;
    private TextView tvLikes;
    private TextView tvReposts;

    /**
     * Zoomable view for image posts; setInitialScale reads its measured width and height to choose
     * the minimum zoom.
     */
    private CustomImageViewTouch image;
    private ImageView ivDescr;
    private TextView tvComments;
    private TextView tvUsername;
    private TextView tvFollowers;
    private TextView tvElapsed;
    private TextView tvViews;
    private TextView tvDescription;
    private TextView tvGroup;
    private CircleImageView ivUserAvatar;
    private CircleImageView ivGroupAvatar;

    /**
     * Read from the arguments in onCreate. Its comment and like counters are changed in place by
     * the callbacks below, and onPause saves it.
     */
    private Publication publication;

    //comments block
    private RecyclerView recyclerView;
    private CommentsAdapter commentsAdapter;

    /**
     * Number of the last comments page requested. loadComments increments it before the request
     * and decrements it when the request fails.
     */
    int page;
    private TextView tvNoComments;
    /**
     * Read once from the arguments; initLayout clears it after scheduling openComments.
     */
    private boolean shouldOpenComments;

    /**
     * Created in getGroupData for the publication's bar with this fragment as listener. It
     * announces new replies and is disconnected in onPause.
     */
    private SocketNotifier socketNotifier;
    private EditText etComment;
    /**
     * Root view inflated in onCreateView; every findViewById in this class goes through it, so it
     * must exist before any of them run.
     */
    private View view;
    /**
     * Created at the end of initLayout, after the pin-menu click listener is set, which is why
     * that listener checks it for null.
     */
    private MenuHelper menuHelper;

    /**
     * Stores the publication and the flag under "pub" and "openComments", the keys onCreate reads
     * back.
     */
    public static PublicationFragment newInstance(Publication pub, boolean openComments) {
        Bundle args = new Bundle();

        args.putParcelable("pub", pub);
        args.putBoolean("openComments", openComments);

        PublicationFragment fragment = new PublicationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the arguments were set by newInstance; without them getArguments returns null
        // and this line throws.
        publication = getArguments().getParcelable("pub");

        if (getArguments().containsKey("openComments")) {
            shouldOpenComments = getArguments().getBoolean("openComments");

            // Removing the key after reading it means that when the fragment is recreated from the
            // same arguments, the comments panel is not opened a second time.
            getArguments().remove("openComments");
        }

        setUserVisibleHint(getUserVisibleHint());

        // A keyboard opening or closing changes the size of the image view, so the minimum zoom is
        // recomputed from the current bitmap. For non-image posts the drawable is null or of
        // another class, and the exception is caught and only printed.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                try {
                    setInitialScale(((FastBitmapDrawable) image.getDrawable()).getBitmap());
                } catch (ClassCastException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether the comments panel is showing so that onCreateView can restore it; this
        // reads the inflated view, so it must run after onCreateView.
        outState.putBoolean("inComments", view.findViewById(R.id.commentsLayout).getVisibility() == View.VISIBLE);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void invalidate() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the root of the inflated layout are not
        // applied.
        view = inflater.inflate(R.layout.fragment_publication, null);
        comments = view.findViewById(R.id.commentLayout);

        ((TextView) view.findViewById(R.id.tvGroupName)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) view.findViewById(R.id.tvFollowers)).setTypeface(BeBarApp.regularTypeface);
        ((TextView) view.findViewById(R.id.tvUsername)).setTypeface(BeBarApp.boldTypeface);
        tvNoComments = (TextView) view.findViewById(R.id.tvNoComments);
        tvNoComments.setTypeface(BeBarApp.boldTypeface);

        setLayout(getResources().getConfiguration());

        // Builds every block of the page; it depends on the view field assigned just above.
        initLayout();

        if (savedInstanceState != null) {
            // Restores the panel state after recreation. This runs after initLayout, so the first
            // comments page is already being requested.
            view.findViewById(R.id.commentsLayout).setVisibility(savedInstanceState.getBoolean("inComments") ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        // The pager reports visibility through this hint. The video page's web view is paused when
        // it is swiped out of sight and resumed when it is shown again; pages without a video have
        // no web view.
        super.setUserVisibleHint(isVisible);

        if (webView != null) {
            if (!isVisible) {
                webView.onPause();
            } else {
                webView.onResume();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The keyboard is hidden on every configuration change, such as a rotation.
        Utils.hideKeyboard(getActivity());
    }

    private void setLayout(Configuration config) {
    }

    /**
     * The order matters. getGroupData creates socketNotifier, which the comment sender uses.
     * prepareContentContainers needs image, which is set first. initComments assigns tvComments
     * again and starts page 1. The menu helper is created last.
     */
    private void initLayout() {
        image = (CustomImageViewTouch) view.findViewById(R.id.image);

        handleReportMenu();

        getGroupData();

        getUserData();

        countFollowers();

        handleLikes();

        handleRepins();

        handleDescription();

        prepareContentContainers();

        tvComments = (TextView) view.findViewById(R.id.tvComments);

        // With zero comments the layout's default text stays.
        if (publication.getComments() > 0) {
            tvComments.setText(String.valueOf(publication.getComments()));
        }

        tvViews = (TextView) view.findViewById(R.id.tvViews);
        // The view count both chooses the plural form and fills the number. It is cast to int for
        // the choice of form, so 1 gives the singular form and 5 the plural form under English
        // rules.
        tvViews.setText(getResources().getQuantityString(R.plurals.views, (int) publication.getViews(), publication.getViews()));

        tvElapsed = (TextView) view.findViewById(R.id.tvTime);
        tvElapsed.setText(Utils.getElapsedTime(publication.getCreationDate(), getActivity()));

        // Opening is delayed by 1000 ms, and the flag is cleared so that it happens only once per
        // fragment.
        if (shouldOpenComments) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openComments();
                }
            }, 1000);

            shouldOpenComments = false;
        }

        initComments();

        initCommentsSendingLayout();

        // The fragment registers itself so that opening and closing the menu locks the pager and
        // moves the back target (see onMenuStateChanged).
        menuHelper = new MenuHelper(context, view.findViewById(R.id.pinMenuLayout));
        menuHelper.addMenuStateListener(this);
    }

    /**
     * Wires the send button. A send passes three checks: the user follows the bar, the text is not
     * blank, and the network is up. Then an optimistic row is added and two requests are chained;
     * every outcome of that chain either confirms the row or removes it.
     */
    private void initCommentsSendingLayout() {
        etComment = (EditText) view.findViewById(R.id.etComment);

        ((Button) view.findViewById(R.id.sendCommentBtn)).setTypeface(BeBarApp.boldTypeface);

        view.findViewById(R.id.sendCommentBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only followers of the publication's bar may comment; other users get a toast,
                // and the image is rescaled.
                if (publication.getBar().isFollowed()) {
                    // Text made only of whitespace is rejected with a toast, and the button stays
                    // enabled.
                    if (!etComment.getText().toString().trim().isEmpty()) {
                        // The button is disabled to stop a second send while requests are in
                        // flight. It is enabled again after the pin succeeds or fails, after the
                        // message post fails, or at once when there is no network.
                        view.findViewById(R.id.sendCommentBtn).setEnabled(false);

                        if (Utils.isNetworkConnected(getActivity())) {
                            // The optimistic row uses UNCONFIRMED_ID, the user id, name and avatar
                            // cached in prefs, and the current time. updateLatest replaces it on
                            // success; removeLatest drops it on failure.
                            Comment comment = new Comment(Comment.UNCONFIRMED_ID, prefs.getLong("userId", 0), prefs.getString("username", ""), prefs.getString("userAvatarUrl", ""), etComment.getText().toString(), System.currentTimeMillis());

                            commentsAdapter.addItem(comment);

                            tvNoComments.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                            Utils.hideKeyboard(getActivity());

                            // Step one posts the text as a message. The id in the response links
                            // that message to this publication in step two.
                            httpClient.postMessage(etComment.getText().toString(), prefs.getString("token", ""), new AsyncResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Utils.log(PublicationFragment.class.getSimpleName(), new String(responseBody));

                                    try {
                                        JSONObject resp = new JSONObject(new String(responseBody));

                                        // Step two runs only when the response carries "id";
                                        // without it nothing further happens.
                                        if (resp.has("id")) {
                                            // Step two attaches the new message id to this
                                            // publication within the bar, on behalf of the cached
                                            // user id.
                                            httpClient.postPin(publication.getId(), resp.getLong("id"), prefs.getString("token", ""), prefs.getLong("userId", 0), publication.getBar().getId(), new AsyncResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    Utils.log(PublicationFragment.class.getSimpleName(), new String(responseBody));

                                                    final Comment comment = JsonParser.parseComment(new String(responseBody));

                                                    // The parsed comment carries only flat sender
                                                    // fields, so a User is built from them for the
                                                    // adapter.
                                                    comment.setSender(new User(comment.getUserId(), comment.getUsername(), comment.getUserImg()));

                                                    // Replaces the optimistic row with the confirmed
                                                    // comment from the server.
                                                    commentsAdapter.updateLatest(comment);

                                                    // The counter comes from the adapter size, so it
                                                    // includes every loaded page plus the new row.
                                                    publication.setComments(commentsAdapter.getItemCount());

                                                    if (publication.getComments() > 0) {
                                                        tvComments.setText(String.valueOf(commentsAdapter.getItemCount()));
                                                    }

                                                    // The text is read for the socket notice before the
                                                    // next line clears the field, so these two steps
                                                    // must stay in this order.
                                                    socketNotifier.notifyAboutReply(publication, etComment.getText().toString());

                                                    etComment.setText("");
                                                    view.findViewById(R.id.sendCommentBtn).setEnabled(true);
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    Utils.log(PublicationFragment.class.getSimpleName(), error.getLocalizedMessage());

                                                    Utils.toast(getActivity(), getString(R.string.error_posting_comment), Toast.LENGTH_LONG);

                                                    view.findViewById(R.id.sendCommentBtn).setEnabled(true);

                                                    // Drops the optimistic row that was added before the
                                                    // first request.
                                                    commentsAdapter.removeLatest();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Utils.log(PublicationFragment.class.getSimpleName(), error.getLocalizedMessage());

                                    Utils.toast(getActivity(), getString(R.string.error_posting_comment), Toast.LENGTH_LONG);

                                    view.findViewById(R.id.sendCommentBtn).setEnabled(true);

                                    // Here the message post itself failed, so the optimistic row
                                    // is dropped and no pin request is made.
                                    commentsAdapter.removeLatest();
                                }
                            });
                        } else {
                            // When offline, no row has been added yet, so re-enabling the button
                            // is all that needs undoing.
                            Utils.toast(getActivity(), getActivity().getString(R.string.check_inet), Toast.LENGTH_SHORT);

                            view.findViewById(R.id.sendCommentBtn).setEnabled(true);
                        }
                    } else {
                        Utils.toast(getActivity(), getActivity().getString(R.string.empty_comment), Toast.LENGTH_SHORT);
                    }
                } else {
                    Utils.toast(getActivity(), getActivity().getString(R.string.not_follower_comment), Toast.LENGTH_SHORT);
                    try {
                        // This path reads the drawable as a BitmapDrawable, unlike the keyboard
                        // listener in onCreate. A failed cast or a null drawable is caught and
                        // printed.
                        setInitialScale(((BitmapDrawable) image.getDrawable()).getBitmap());
                    } catch (ClassCastException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wires the pin-menu icon and three report actions. Each report action sends the stored user
     * id and a target id, and only shows a toast for the outcome; no local state changes.
     */
    private void handleReportMenu() {
        final View menu = view.findViewById(R.id.reportMenu);

        view.findViewById(R.id.ivPinMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // menuHelper is assigned at the end of initLayout, after this listener exists, so
                // the check covers that window.
                if (menuHelper != null) {
                    // The admin flag and the from-bar flag are read from the host on every tap;
                    // both casts assume the host is PublicationsActivity.
                    menuHelper.setAdmin(((PublicationsActivity) context).isAdmin());
                    menuHelper.setFromGlobalFeed(!((PublicationsActivity) context).getFromBar());
                    if (isAdded()) {
                        // The host activity is registered as a menu listener alongside this
                        // fragment, which was registered in initLayout.
                        menuHelper.addMenuStateListener(((PublicationsActivity) getActivity()));
                    }
                    menuHelper.showMenu(publication);
                }
            }
        });

        view.findViewById(R.id.tvReportPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id falls back to -1 when prefs hold none; the target is the publication
                // id.
                HttpClient.getInstance(getActivity()).reportPost(prefs.getLong("userId", -1), publication.getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.reported_post), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
            }
        });

        view.findViewById(R.id.tvReportUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target here is the sender's id, not the publication's.
                HttpClient.getInstance(getActivity()).reportUser(prefs.getLong("userId", -1), publication.getSender().getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.reported_user), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
            }
        });

        view.findViewById(R.id.tvBlockUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the sender for the stored user; only a toast reports the result.
                HttpClient.getInstance(getActivity()).ignoreUser(prefs.getLong("userId", -1), publication.getSender().getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.blocked_user), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.toast(getActivity(), getActivity().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    /**
     * Runs from initLayout and again from pinReplyCreated. Each run builds a new adapter, which
     * discards the pages already loaded, and restarts paging from page 1.
     */
    private void initComments() {
        // Only the counter text is guarded by isAdded; the listeners and the adapter below are set
        // up either way.
        if (this.isAdded()) {
            tvComments = (TextView) view.findViewById(R.id.tvComments);

            if (publication.getComments() > 0) {
                tvComments.setText(String.valueOf(publication.getComments()));
            } else {
                tvComments.setText("");
            }
        }

        // One listener is shared by the comments icon and the counter.
        View.OnClickListener commentsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments();
            }
        };

        view.findViewById(R.id.ivComments).setOnClickListener(commentsClickListener);

        tvComments.setOnClickListener(commentsClickListener);

        view.findViewById(R.id.ivCloseComments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeComments();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.comments);

        // A new adapter replaces any previous one, so rows from earlier pages or optimistic rows
        // are not carried over.
        commentsAdapter = new CommentsAdapter(getActivity());

        final RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(commentsAdapter);

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.log("HEIGHT", "" + recyclerView.getHeight());
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The cast holds because manager is built as a LinearLayoutManager just above.
                int lastVisible = ((LinearLayoutManager) manager).findLastVisibleItemPosition();

                // Paging is triggered when the last visible row is within two rows of the end of
                // the adapter, and only while no request is in flight. With 20 items loaded,
                // scrolling to position 18 or later starts the next page.
                if (lastVisible >= commentsAdapter.getItemCount() - 2 && canLoad) {
                    loadComments();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The new adapter is empty, so paging starts again from page 1.
        page = 0;
        // -1 marks the page count as unknown, so the first response sets it again.
        totalPages = -1;
        canLoad = true;
        loadComments();
    }

    /**
     * Page count reported by the server; -1 until the first response of the current paging run.
     */
    int totalPages = -1;
    /**
     * False while a comments request is in flight, or after paging has gone past the last page.
     */
    boolean canLoad = true;

    /**
     * Requests the next page and appends it to the adapter. For example, with totalPages of 3,
     * calls request pages 1, 2 and 3; on the fourth call page becomes 4, no request is sent, and
     * canLoad stays false, so no further requests are made until initComments resets the state.
     */
    public void loadComments() {
        if (canLoad) {
            canLoad = false;

            page++;

            // Page 1 is always requested because the page count is only known after its response.
            if (page == 1 || page <= totalPages) {
                httpClient.getComments(publication.getId(), page, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody != null) {
                            String response = new String(responseBody);

                            // The page count is read only from the first successful response of a
                            // paging run.
                            if (totalPages == -1) {
                                totalPages = JsonParser.getPagesTotal(response);
                            }

                            Utils.log("Replies", publication.getId() + "  " + publication.getSender().getUsername() + "  " + response);

                            List<Comment> comments = JsonParser.parseComments(response);
                            if (page == 1) {
                            }
                            // Each page is appended after the rows already loaded.
                            commentsAdapter.addItems(comments);
                            recyclerView.requestLayout();

                            // The counter is set from the whole adapter, not from the size of the
                            // page just received.
                            publication.setComments(commentsAdapter.getItemCount());

                            // With no comments, the empty label is shown and the list is hidden.
                            if (publication.getComments() > 0) {
                                tvComments.setText(String.valueOf(publication.getComments()));

                                tvNoComments.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                tvNoComments.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }

                        // The gate reopens after any success, including one with a null body.
                        canLoad = true;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.log("Replies error", publication.getId() + "  " + publication.getSender().getUsername() + "  " + statusCode);

                        canLoad = true;
                        // Rolling the page back means the next call retries the same page.
                        page--;
                    }
                });
            }
        }
    }

    /**
     * Slides the panel up and tells the host that comments are open. The host then locks the
     * pager, hides its close button and routes back presses to the panel's close icon. All host
     * calls assume a PublicationsActivity.
     */
    public void openComments() {
        if (isAdded() && getActivity() != null) {
            Animator.slideUp(view.findViewById(R.id.commentsLayout), getActivity());

            view.findViewById(R.id.commentsLayout).setVisibility(View.VISIBLE);

            ((PublicationsActivity) getActivity()).inComments = true;
            ((PublicationsActivity) getActivity()).disablePager();
            ((PublicationsActivity) getActivity()).hideCloseButton();
            ((PublicationsActivity) getActivity()).backButton = view.findViewById(R.id.ivCloseComments);
            ((PublicationsActivity) getActivity()).inComments = true;

            // Redraws the rows so that the panel shows the adapter's current content.
            commentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverses openComments: it hides the keyboard, slides the panel away, unlocks the pager,
     * restores the close button and clears the back target.
     */
    public void closeComments() {
        if (isAdded() && getActivity() != null) {
            Utils.hideKeyboard(getActivity());

            Animator.slide(view.findViewById(R.id.commentsLayout), getActivity(), 1);
            ((PublicationsActivity) getActivity()).inComments = false;
            ((PublicationsActivity) getActivity()).enablePager();
            ((PublicationsActivity) getActivity()).showCloseButton();
            ((PublicationsActivity) getActivity()).backButton = null;
            ((PublicationsActivity) getActivity()).inComments = false;

            try {
                // The image view is rescaled once the panel closes; for non-image posts the
                // exception is caught and printed.
                setInitialScale(((BitmapDrawable) image.getDrawable()).getBitmap());
            } catch (ClassCastException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    View comments;

    /**
     * Picks the body view from the content type. With no message, or a type that matches no case,
     * no body view is shown. Type 3 is shown the same way as an image.
     */
    private void prepareContentContainers() {
        if (publication.getMessage() != null) {
            switch (publication.getType()) {
                case Content.IMAGE:
                    image.setVisibility(View.VISIBLE);
                    showImage();
                    break;
                case Content.VIDEO:
                    showVideo();
                    break;
                case Content.GIF:
                    showGif();
                    break;
                case 3:
                    Utils.log("vsd", "");
                    image.setVisibility(View.VISIBLE);
                    showImage();
                    break;
            }
        }
    }

    /**
     * Fills the group header and opens the group on tap. It also creates socketNotifier, which the
     * comment sender and onPause rely on.
     */
    private void getGroupData() {
        tvGroup = (TextView) view.findViewById(R.id.tvGroupName);

        ivGroupAvatar = (CircleImageView) view.findViewById(R.id.ivGroupPhoto);

        tvGroup.setText(publication.getBar().getName());
        // The avatar is loaded only when the bar's image string is not empty; the URL loaded is
        // getThumb_100, and the error drawable shows if the load fails.
        if (!publication.getBar().getImage().isEmpty()) {
            Glide.with(getActivity())
                    .load(publication.getBar().getThumb_100())
                    .error(R.drawable.ic_def_icon)
                    .into(ivGroupAvatar);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host was opened from a bar, tapping the group name or avatar does
                // nothing.
                if (!((PublicationsActivity) getActivity()).getFromBar()) {
                    // startActivityForResult is called on the activity, so the result goes to the
                    // host activity, not to this fragment.
                    getActivity().startActivityForResult(new Intent(getActivity(), GroupActivity.class).putExtra("bar", (Parcelable) publication.getBar()), 55055);
                }
            }
        };

        ivGroupAvatar.setOnClickListener(listener);

        tvGroup.setOnClickListener(listener);

        // This fragment is the socket listener, so reply events arrive in pinReplyCreated.
        socketNotifier = new SocketNotifier(getActivity(), publication.getBar().getId(), PublicationFragment.this);
    }

    /**
     * Fills the sender's name and avatar; tapping either one opens that user's profile.
     */
    private void getUserData() {
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);

        ivUserAvatar = (CircleImageView) view.findViewById(R.id.ivNoteIcon);

        tvUsername.setText(publication.getSender().getUsername());

        if (!publication.getSender().getAvatar().isEmpty()) {
            Glide.with(getActivity())
                    .load(publication.getSender().getThumb_100())
                    .error(R.drawable.ic_def_icon)
                    .into(ivUserAvatar);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view is disabled while the intent is built and is enabled again after
                // startActivity returns.
                v.setEnabled(false);

                if (publication.getSender() != null) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);

                    intent.putExtra("user", (Parcelable) publication.getSender());

                    getActivity().startActivity(intent);

                    v.setEnabled(true);
                }
            }
        };

        tvUsername.setOnClickListener(clickListener);

        ivUserAvatar.setOnClickListener(clickListener);
    }

    /**
     * Requests page 1 of the bar's followers and shows the count that JsonParser derives from it.
     * On failure the text stays as the layout sets it.
     */
    private void countFollowers() {
        tvFollowers = (TextView) view.findViewById(R.id.tvFollowers);

        httpClient.getFollowers(publication.getBar().getId(), 1, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                System.gc();

                // getResources throws IllegalStateException once the fragment is detached, so the
                // text is written only while it is attached.
                if (PublicationFragment.this.isAdded()) {
                    String response = new String(responseBody);

                    int count = JsonParser.countFollowers(response);

                    // The count both chooses the plural form and fills the number. The text is
                    // written only while the fragment is attached.
                    tvFollowers.setText(getResources().getQuantityString(R.plurals.followers, count, count));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Loads the image as a Bitmap into a custom target. Loading hides the spinner, hands the
     * bitmap to the zoom view with zoom limits of 1 and 3, and sets alpha to 0; setInitialScale
     * later fades it in.
     */
    private void showImage() {
        // A null or empty image URL only hides the spinner.
        if (publication.getMessage().getResource().getImage() != null && !publication.getMessage().getResource().getImage().isEmpty()) {
            Glide.with(getActivity()).load(publication.getMessage().getResource().getImage()).asBitmap().error(R.drawable.ic_def_icon).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    view.findViewById(R.id.progressBar).setVisibility(View.GONE);

                    image.setImageBitmap(resource, image.getDisplayMatrix(), 1, 3);
                    // The view stays invisible until setInitialScale has zoomed it and faded it
                    // back to full opacity.
                    image.setAlpha(0f);

                    setInitialScale(resource);
                }
            });
        } else {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the GIF into its own view. dontAnimate turns off the crossfade, and SOURCE disk
     * caching keeps the original bytes. The listener returns false, so Glide still sets the
     * resource or the error drawable on the target; the spinner is hidden only on success.
     */
    private void showGif() {
        final ImageView gifView = (ImageView) view.findViewById(R.id.gifView);

        gifView.setVisibility(View.VISIBLE);
        Glide.with(context)
                .load(publication.getMessage().getResource().getImage())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(gifView);
    }

    /**
     * Loads the video URL into the web view. The height is 85% of the screen height in landscape
     * and half of it in portrait: a screen height of 1080 gives 918, and 1920 gives 960. The
     * layout params are changed in place and apply at the view's next layout.
     */
    private void showVideo() {
        webView = (WebView) view.findViewById(R.id.video);

        Utils.prepareWebView(webView);

        webView.setVisibility(View.VISIBLE);

        String video = publication.getMessage().getResource().getUrl();

        webView.loadUrl(video);

        if (((PublicationsActivity) getActivity()).isLandscape()) {
            // The cast drops the fraction, so 1081 × 0.85 = 918.85 becomes 918.
            webView.getLayoutParams().height = (int) (Utils.screenHeight(getActivity()) * 0.85);
        } else {
            webView.getLayoutParams().height = Utils.screenHeight(getActivity()) / 2;
        }
    }

    /**
     * Shows the repost count and opens CreatePinActivity with this publication on tap. The whole
     * setup is skipped when the fragment is not attached.
     */
    private void handleRepins() {
        if (this.isAdded()) {
            ivReposts = (ImageView) view.findViewById(R.id.ivReposts);

            tvReposts = (TextView) view.findViewById(R.id.tvReposts);

            if (publication.getRepins() > 0) {
                tvReposts.setText(String.valueOf(publication.getRepins()));
            }

            View.OnClickListener repinListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reposting needs at least one group: a groups_num of 0, or the -1 default
                    // when it is missing, leads to a toast instead.
                    if (prefs.getLong("groups_num", -1) > 0) {
                        Intent i = new Intent(getActivity(), CreatePinActivity.class);

                        i.putExtra("type", 4);

                        i.putExtra("pin", (Parcelable) publication);

                        startActivity(i);
                    } else {
                        Utils.toast(getActivity(), getString(R.string.no_groups));
                    }
                }
            };

            tvReposts.setOnClickListener(repinListener);
            ivReposts.setOnClickListener(repinListener);
        }
    }

    /**
     * Sets up the collapsible description. With no message or no text, the block is hidden and the video's
     * bottom margin is set to zero.
     */
    private void handleDescription() {
        final WebView video = (WebView) view.findViewById(R.id.video);

        // The video view's params are read for every post, but their margin is changed only when
        // there is no description.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) video.getLayoutParams();

        if (publication.getMessage() != null && !publication.getMessage().getText().isEmpty()) {
            tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            tvDescription.setTypeface(BeBarApp.regularTypeface);
            tvDescription.setText(Emoji.process(publication.getMessage().getText()));

            final RelativeLayout descrBlock = (RelativeLayout) view.findViewById(R.id.descrBlock);

            final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

            // After the first layout, this listener decides whether the block shows and whether
            // the expand arrow is needed, which depends on the text being ellipsized. It then
            // removes itself, so it runs only once.
            tvDescription.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tvDescription.getText().length() < 1) {
                        descrBlock.setVisibility(View.GONE);
                        tvDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        descrBlock.setVisibility(View.VISIBLE);

                        if (Utils.isEllipsized(tvDescription)) {
                            // ivDescr is assigned a few lines below, after this listener is added.
                            // The listener only runs on a later layout pass, so the field is set
                            // by then.
                            ivDescr.setVisibility(View.VISIBLE);
                        } else {
                            ivDescr.setVisibility(View.GONE);
                        }
                    }

                    tvDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            ivDescr = (ImageView) view.findViewById(R.id.ivDescr);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout listener is removed before the toggle so that a pending first
                    // pass cannot reset the arrow afterwards.
                    tvDescription.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

                    int maxLines = 5;

                    // One line means the description is collapsed. Expanding allows up to 5 lines
                    // with scrolling; an 8-line text animates to 5 × lineHeight, and a 3-line text
                    // to 3 × lineHeight.
                    if (tvDescription.getLineCount() == 1) {
                        tvDescription.setMaxLines(5);
                        tvDescription.setMovementMethod(new ScrollingMovementMethod());
                        tvDescription.setText(tvDescription.getText());

                        int visibleLines = (tvDescription.getLineCount() <= 5) ? tvDescription.getLineCount() : maxLines;

                        Animator.expandDescriptionBottom(descrBlock, ivDescr.getHeight(), visibleLines * tvDescription.getLineHeight());

                        // The arrow points at 90 degrees when expanded and at 270 degrees when
                        // collapsed.
                        ivDescr.setRotation(90);
                    } else {
                        // Collapsing animates from the current visible height back to the arrow's
                        // height, then limits the text to one line again.
                        int visibleLines = (tvDescription.getLineCount() <= 5) ? tvDescription.getLineCount() : maxLines;

                        Animator.collapseDescriptionBottom(descrBlock, visibleLines * tvDescription.getLineHeight(), ivDescr.getHeight());

                        tvDescription.setMaxLines(1);
                        tvDescription.setMovementMethod(null);
                        tvDescription.setText(tvDescription.getText());

                        ivDescr.setRotation(270);
                    }
                }
            };

            view.findViewById(R.id.arrow).setOnClickListener(clickListener);
            ivDescr.setOnClickListener(clickListener);
        } else {
            // Without a message or a description, the block is hidden and the video's bottom
            // margin is set to zero.
            view.findViewById(R.id.descrBlock).setVisibility(View.GONE);

            p.bottomMargin = Utils.dpToPix(0, getActivity());
        }

        // The params are written back in both branches, so the margin change in the else branch
        // takes effect.
        video.setLayoutParams(p);
    }

    /**
     * Shows the like count and toggles the like on tap. Both outcomes of both requests call
     * updateLikes, so the icon and the count always end up as the server reports them.
     */
    private void handleLikes() {
        tvLikes = (TextView) view.findViewById(R.id.tvLikes);

        ivLikes = (ImageView) view.findViewById(R.id.ivLikes);

        if (publication.getLikes() > 0) {
            tvLikes.setText(String.valueOf(publication.getLikes()));
        } else {
            tvLikes.setText("");
        }

        ivLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The branch follows the local flag: a liked post sends a delete request, and an
                // unliked one sends a create request.
                if (publication.isMyLike()) {
                    // The icon is disabled until the delete request answers, on success or
                    // failure.
                    ivLikes.setEnabled(false);

                    HttpClient.getInstance(getActivity()).deleteLike(prefs.getLong("userId", 0), publication.getId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);

                                Utils.log("Delete like", resp);
                            }

                            updateLikes();

                            ivLikes.setEnabled(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);

                                Utils.log("Delete like error", resp);
                            }

                            ivLikes.setEnabled(true);

                            updateLikes();
                        }
                    });

                    // The icon set here is provisional; updateLikes replaces it when the server's
                    // like list arrives.
                    ivLikes.setImageResource(R.drawable.ic_likes_on);
                } else {
                    HttpClient.getInstance(getActivity()).createLike(prefs.getLong("userId", -1), publication.getId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String resp = new String(responseBody);

                            Utils.log("Create like", resp);

                            updateLikes();

                            ivLikes.setEnabled(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                String resp = new String(responseBody);

                                Utils.log("Create like error", resp);
                            }

                            ivLikes.setEnabled(true);

                            updateLikes();
                        }
                    });
                }
            }
        });

        // The icon starts from the local flag. When the post is not liked and the local list is
        // missing or its size differs from the count, for example a count of 3 with 2 entries, the
        // likes are fetched again.
        if (publication.isMyLike()) {
            ivLikes.setImageResource(R.drawable.ic_likes_on);
        } else {
            ivLikes.setImageResource(R.drawable.ic_likes_off);

            if (!(publication.getLikeList() != null && publication.getLikeList().size() == publication.getLikes())) {
                updateLikes();
            }
        }
    }

    /**
     * Fetches the full like list and rebuilds the counters from it. The parser gets the current
     * user id as a string, the count becomes the list size, and hasMyLike sets the own-like flag.
     * A failure or a null body leaves everything as it was.
     */
    private void updateLikes() {
        HttpClient.getInstance(getActivity()).getLikes(publication.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);

                    List<Like> likes = JsonParser.parseLikes(resp, String.valueOf(prefs.getLong("userId", -1)));

                    // The count is the size of the returned list, not a number reported separately
                    // by the server.
                    publication.setLikes(likes.size());

                    publication.setLikeList(likes);
                    publication.setMyLike(publication.hasMyLike());

                    if (publication.isMyLike()) {
                        ivLikes.setImageResource(R.drawable.ic_likes_on);
                    } else {
                        ivLikes.setImageResource(R.drawable.ic_likes_off);
                    }

                    if (publication.getLikes() > 0) {
                        tvLikes.setText(String.valueOf(publication.getLikes()));
                    } else {
                        tvLikes.setText("");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoading(int progress) {
    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    public void onLoadingFailed() {

    }

    /**
     * The web view is resumed together with the fragment; pages without a video have none.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Pauses the video, disconnects the socket, saves the publication with any changed counters,
     * and unlocks the host's pager, so swiping works again even if comments or the menu were open.
     */
    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }

        // socketNotifier is created in getGroupData while the view is built, so this assumes
        // onCreateView has run.
        socketNotifier.disconnect();
        // The counters changed in place by this fragment's callbacks are saved here.
        Serializer.save(publication, getContext());

        if (menuHelper != null) {
        }

        ((PublicationsActivity) getActivity()).enablePager();

        super.onPause();
    }

    @Override
    public void groupEntered() {

    }

    @Override
    public void messageReceived(List<ChatMessage> messages) {

    }

    @Override
    public void adminMessageReceived(String admin_message) {

    }

    @Override
    public void pinCreated() {

    }

    /**
     * A new reply on the bar reloads the comments from page 1. The work is posted to the UI thread
     * because initComments touches views.
     */
    @Override
    public void pinReplyCreated() {
        if (this.isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initComments();
                }
            });
        }
    }

    @Override
    public void errorOccurred(Throwable error) {

    }

    /**
     * Passes the height first, matching the parameter order of the overload below; the bitmap must
     * not be null.
     */
    private void setInitialScale(Bitmap bitmap) {
        setInitialScale(bitmap.getHeight(), bitmap.getWidth());
    }

    /**
     * Computes the minimum zoom for the image view, applies it, and then zooms and fades the image
     * in after 100 ms. Nothing happens while the fragment is detached.
     */
    private void setInitialScale(float height, float width) {
        if (PublicationFragment.this.isAdded()) {
            float bitmapWidth = width;
            float bitmapHeight = height;

            float imageViewWidth;
            float imageViewHeight;

            float minZoom = 1;

            // A bitmap with a zero or negative size keeps the default zoom of 1.
            if (bitmapWidth > 0f && bitmapHeight > 0f) {
                float bitmapAspectRatio = bitmapWidth / bitmapHeight;

                imageViewWidth = image.getWidth();
                imageViewHeight = image.getHeight();

                // Only portrait bitmaps, with a width-to-height ratio below 1, get a computed
                // zoom; square and landscape bitmaps keep 1.
                if (bitmapAspectRatio < 1) {
                    // While the view is not yet measured, its size is zero, and the default zoom
                    // of 1 is kept.
                    if (imageViewWidth > 0f && imageViewHeight > 0f) {
                        float imageViewAspectRatio = imageViewWidth / imageViewHeight;

                        float scale;

                        // The scale is the larger ratio divided by the smaller one, so it is never
                        // below 1. A 600×1200 bitmap (ratio 0.5) in a 1080×1920 view (ratio
                        // 0.5625) gets 0.5625 / 0.5 = 1.125.
                        if (bitmapAspectRatio > imageViewAspectRatio) {
                            scale = bitmapAspectRatio / imageViewAspectRatio;
                        } else {
                            scale = imageViewAspectRatio / bitmapAspectRatio;
                        }

                        minZoom = scale;
                    }
                }
            }

            // A zoom of exactly 1, whether computed or the default, becomes 0.99.
            if (minZoom == 1) {
                minZoom = 0.99f;
            }

            if (image != null) {
                image.setMinimumZoom(minZoom);

                final float minimumZoom = minZoom;

                // Runs 100 ms later. It zooms to the minimum with no animation, shifts the
                // content, requests a layout, and fades the view from the alpha of 0 set in
                // showImage to 1 over 150 ms.
                image.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        image.zoomTo(minimumZoom, 0);
                        image.scrollBy(0, 1000);
                        image.requestLayout();

                        Animator.setAlpha(image, 1, 150);
                    }
                }, 100);
            }
        }
    }

    /**
     * While the menu is open, back presses go to the menu background and the pager is locked. On
     * close, the back target is cleared only if the comments panel is not open, so back still
     * closes the comments; the pager is unlocked either way.
     */
    @Override
    public void onMenuStateChanged(boolean isOpened) {
        if (this.isAdded()) {
            if (isOpened) {
                ((PublicationsActivity) getActivity()).backButton = view.findViewById(R.id.menuBackground);

                ((PublicationsActivity) getActivity()).disablePager();
            } else {
                // Keeps the comments close icon as the back target when the panel is still open
                // under the menu.
                if (!((PublicationsActivity) getActivity()).inComments) {
                    ((PublicationsActivity) getActivity()).backButton = null;
                }

                ((PublicationsActivity) getActivity()).enablePager();
            }
        }
    }
}
