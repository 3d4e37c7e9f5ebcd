/*
 * Shows one group's chat screen: a header with the group's name, member count and icon, a message
 * list with sticky headers, a text box with @-mention suggestions, a create menu that opens
 * CreatePinActivity, broadcast banners and a timed mode toggled through ibMG. The host activity,
 * cast to IGroupActivityOps in onCreateView, supplies the group, the chat manager, member search
 * and navigation, and most methods depend on that cast having happened. Messages come in through
 * setMessages, addMessages and addMessage, each of which moves its work onto the UI thread. In
 * onResume, checkOwner asks the server who owns the group and passes the answer to handleMG.
 * setOwnerMGmode and setBlockMGmode start a CountDownTimer; isMG, isTimerCancelled and
 * countDownTimer hold its state until endModeMG restores the input views.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.Direction;
import at.grabner.circleprogress.TextMode;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.activity.interfaces.IGroupActivityOps;
import com.renlavio.android.mobile.bebar.adapter.ChatMessagesAdapter;
import com.renlavio.android.mobile.bebar.adapter.SuggestMentionAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.SuggestMentionFooterHolder;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.fragment.ui_controller.AdminBroadcastController;
import com.renlavio.android.mobile.bebar.fragment.ui_controller.IGroupBroadcastController;
import com.renlavio.android.mobile.bebar.fragment.ui_controller.UserBroadcastController;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Broadcast;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseFragment;
import com.renlavio.android.mobile.bebar.utils.ItemClickSupport;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MentionUtils;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.loader.ListLoader;
import com.renlavio.android.mobile.bebar.utils.loader.SuggestionsLoader;
import com.bumptech.glide.Glide;
import com.shawnlin.numberpicker.NumberPicker;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The host uses onBackPressed, adminDataLoaded and onBecameVisible from the implemented
 * interfaces: back presses are swallowed, loaded admin data creates the broadcast controller, and
 * becoming visible tags the screen for analytics.
 */
public class GroupChatFragment extends BaseFragment implements OnBackPressedListener,
AdminDataLoaded, BaseFragment.FragmentVisibilityListener{

    /**
     * Holds the displayed messages. onSaveInstanceState saves them under "msgs" and onCreateView
     * restores them, so a recreated fragment shows the same list before new data arrives.
     */
    private ChatMessagesAdapter adapter;

    /**
     * Set only in onCreateView. Methods that run before that, such as an early setUserVisibleHint,
     * must check isAdded before using it.
     */
    private IGroupActivityOps groupActivityOps;
    private StickyListHeadersListView messagesLV;
    private TextView barNameTv, membersCountTv, sendBtn;
    private EditText messageET;
    private CheckBox ibMG;
    /**
     * Cached group. invalidate and onActivityResult set it, and onResume calls checkOwner only
     * when it is non-null.
     */
    private Group bar;
    private View root;
    private ImageButton ibContent;

    /**
     * Created at most once, by prepareBroadcasts. Whether the admin or user variant is built
     * depends on isOwner at that moment, and later ownership changes do not replace it.
     */
    private IGroupBroadcastController broadcastController;
    /**
     * -1 means no id was supplied. deleteBroadcast uses it as the group id sent to the server.
     */
    private long barId = -1;
    /**
     * The running timer. It is cleared in onFinish, or in onTick once that tick has seen the
     * cancel flag.
     */
    private CountDownTimer countDownTimer;
    private CircleProgressView progressMG;
    /**
     * isMG is true while a timer runs, and handleMG keeps ibMG shown for non-owners while it is
     * set. isTimerCancelled is a request that the next onTick picks up, so a cancel takes effect
     * up to 250 ms later.
     */
    private boolean isMG = false, isTimerCancelled;
    /**
     * Result of the last checkOwner call. It is false after a failed request and is read by
     * endModeMG to choose ibMG's visibility.
     */
    private boolean owner;

    /**
     * Stores barId in the arguments Bundle, so the id survives recreation of the fragment by the
     * system.
     */
    public static GroupChatFragment newInstance(long barId) {
        Bundle args = new Bundle();
        args.putLong("barId", barId);
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout attributes on the layout's root element are
        // not applied from any container.
        root = inflater.inflate(R.layout.fragment_group_chat, null);
        // Throws ClassCastException if the host activity does not implement IGroupActivityOps.
        groupActivityOps = (IGroupActivityOps) getActivity();

        // The timed-mode checkbox starts unchecked, and the progress circle stays hidden until
        // initTimer shows it.
        ibMG = (CheckBox) root.findViewById(R.id.ibMG);
        ibMG.setChecked(false);
        progressMG = (CircleProgressView) root.findViewById(R.id.circleView);
        progressMG.setVisibility(View.GONE);

        ibContent = (ImageButton) root.findViewById(R.id.ibContent);
        ibContent.setTag("inChat");

        sendBtn = (TextView) root.findViewById(R.id.sendBtn);

        // The argument is read first and the saved state second, so after recreation the saved id
        // wins.
        if (getArguments() != null && getArguments().containsKey("barId"))
            barId = getArguments().getLong("barId", -1);
        if (savedInstanceState != null)
            barId = savedInstanceState.getLong("barId");

        ImageView feedIB = (ImageView) root.findViewById(R.id.ibFeed);
        feedIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed button hands navigation to the host, which moves to the neighbouring
                // page.
                groupActivityOps.swipeRight();
            }
        });

        barNameTv = (TextView) root.findViewById(R.id.tvBarName);
        barNameTv.setTypeface(BeBarApp.boldTypeface);
        membersCountTv = (TextView) root.findViewById(R.id.tvMembersCount);
        membersCountTv.setTypeface(BeBarApp.regularTypeface);
        // Runs here because the fragment is already added when onCreateView is called, so the
        // header is filled before the list is built.
        invalidate();

        messagesLV = (StickyListHeadersListView) root.findViewById(R.id.list);
        adapter = new ChatMessagesAdapter(new ArrayList<ChatMessage>(), getActivity());
        messagesLV.setAdapter(adapter);
        // NORMAL mode scrolls to new items only when the last item is already on screen;
        // scrollToBottom switches to ALWAYS_SCROLL for a moment to force the jump.
        messagesLV.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (savedInstanceState != null)
            adapter.addItems(savedInstanceState.<ChatMessage>getParcelableArrayList("msgs"));
        // Tapping the unread banner jumps to the newest message, and onScroll then hides the
        // banner.
        root.findViewById(R.id.tvUnread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        messagesLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the unread banner once the last row is visible. Example: first visible 10,
                // 5 visible, 15 total gives 15 >= 15, so the banner is hidden.
                if (firstVisibleItem + visibleItemCount >= totalItemCount)
                    hideUnread();
            }
        });

        initSuggestLayout();       // init suggestions

        messageET = (EditText) root.findViewById(R.id.messageET);
        messageET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                Utils.log("MES LEN", s + " " + s.length());
                // From 255 characters on, the field shows an error. The text itself is not cut
                // here.
                if (s.length() >= 255)
                    messageET.setError(getString(R.string.long_message));
                else
                    messageET.setError(null);
                final String input = s.toString();
                // The cursor is read on the UI thread before the background task starts, because
                // the task must not touch the view.
                final int cursor = messageET.getSelectionEnd();
                // Each change starts its own task on the thread pool. Tasks can run side by side,
                // and whichever finishes last sets the suggestion state.
                new AsyncTask<String, Void, MentionUtils.Mention>() {
                    @Override
                    protected MentionUtils.Mention doInBackground(String... params) {
                        return mentionUtils.getMentionPrefix(cursor, params[0]);
                    }

                    @Override
                    protected void onPostExecute(MentionUtils.Mention mention) {
                        super.onPostExecute(mention);
                        // start == -1 means no mention is being typed at the cursor, so the list
                        // is hidden. Otherwise the first "@" is dropped, so "@an" searches for
                        // "an".
                        if (mention.start != -1) {
                            suggestSnippet = mention.username.replaceFirst("@", "");
                            showSuggestions(suggestSnippet);
                        } else {
                            suggestRecycler.setVisibility(View.GONE);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
            }
        });

        // Also called from invalidate. Here it only wires the menu if the host already has the
        // group.
        initCreateMenu();
        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the pressed state after handing the press to the activity.
                getActivity().onBackPressed();
                root.findViewById(R.id.back).setPressed(false);
            }
        });
        root.findViewById(R.id.ivGroupIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick runs the back handler, which clears the pressed state. Setting it
                // to true afterwards leaves the back view drawn as pressed.
                root.findViewById(R.id.back).performClick();
                root.findViewById(R.id.back).setPressed(true);
            }
        });
        root.findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.findViewById(R.id.back).performClick();
                root.findViewById(R.id.back).setPressed(true);
            }
        });

        // Tapping the header area opens the member list through the host.
        root.findViewById(R.id.layoutGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupActivityOps.showGroupMembers();
            }
        });

        return root;
    }

    /**
     * Shown while a mention is being typed and hidden when none is found or no members match.
     */
    private RecyclerView suggestRecycler;
    private SuggestMentionAdapter suggestAdapter;
    private SuggestionsLoader suggestionsLoader;
    private MentionUtils mentionUtils;
    private String suggestSnippet;
    /**
     * Cached result of searchMentioned. showSuggestions refreshes it only when it is null or holds
     * fewer than three members.
     */
    private List<Member> suggestedMembers;
    /**
     * Keyed by user id. Entries are added in showSuggestions and loadSuggestions so that paged
     * results skip users already listed.
     */
    private LongSparseArray<Member> shownMembers = new LongSparseArray<>();

    /**
     * Builds the suggestion list and its click handling. A click either loads another page or puts
     * the chosen name into the message at the cursor.
     */
    private void initSuggestLayout() {
        suggestRecycler = (RecyclerView) root.findViewById(R.id.recyclerSuggestions);
        suggestRecycler.setLayoutManager(new LinearLayoutManager(root.getContext()));
        suggestAdapter = new SuggestMentionAdapter(root.getContext());
        mentionUtils = new MentionUtils();
        ItemClickSupport.addTo(suggestRecycler).setOnItemClickListener(new ItemClickSupport.OnItemSafeClickListener() {
            @Override
            public void onItemSafeClick(RecyclerView recyclerView, int position, View v) {
                final Member item = suggestAdapter.getItem(position);
                // The footer row is recognised by its id being FOOTER. Clicking it clears the
                // loader's data, loads a page matching the current snippet and disables the row so
                // it is not clicked twice.
                if (item.getId() == SuggestMentionFooterHolder.FOOTER) {
                    suggestAdapter.setFooterLoading(true);
                    if (suggestionsLoader != null)
                        suggestionsLoader.clearData();
                    loadSuggestions(suggestSnippet);
                    v.setEnabled(false);
                } else {
                    final int cursor = messageET.getSelectionEnd();
                    // getSelectionEnd returns -1 when the field has no selection. The range check
                    // skips the insertion in that case.
                    if (cursor >= 0 && cursor <= messageET.length()) {
                        suggestAdapter.setFooterLoading(false);
                        final String username = "@" + item.getName();
                        // replaceMention swaps the partial mention at the cursor for "@" plus the
                        // member's name. The text and cursor change only when a non-empty result
                        // and a real position (not -1) come back.
                        final MentionUtils.InsertionResult result =
                                mentionUtils.replaceMention(cursor, messageET.getText().toString(), username);
                        if (result.result != null && !result.result.isEmpty()) {
                            if (result.position != -1) {
                                messageET.setText(result.result);
                                messageET.setSelection(result.position);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Search is done off the UI thread. The members of the group are searched again only when
     * fewer than three suggestions are cached. Each user id is stored in shownMembers once, so
     * loadSuggestions can later drop members that are already shown.
     */
    private void showSuggestions(final String snippet) {
        suggestSnippet = snippet;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Recreates the map if it was cleared, because the loop below writes to it.
                if (shownMembers == null)
                    shownMembers = new LongSparseArray<>();
                if (suggestedMembers == null || suggestedMembers.size() < 3)       // too few suggestions: search the group's members
                    suggestedMembers = groupActivityOps.searchMentioned(suggestSnippet);
                // Records each suggested user once, so later pages from loadSuggestions can drop
                // them.
                for (Member m : suggestedMembers) {
                    if (shownMembers.get(m.getUserId()) == null)
                        shownMembers.put(m.getUserId(), m);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread. The cached list is set, then filtered by the snippet, and
                // the adapter and layout manager are attached again on every show.
                if (!suggestedMembers.isEmpty()) {
                    suggestAdapter.setItems(suggestedMembers);
                    suggestAdapter.getFilter().filter(suggestSnippet);
                    suggestRecycler.setAdapter(suggestAdapter);
                    suggestRecycler.setLayoutManager(new LinearLayoutManager(root.getContext()));
                    suggestRecycler.setVisibility(View.VISIBLE);
                } else {
                    suggestRecycler.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the next page of group members that match the snippet, beyond the cached
     * suggestions.
     */
    private void loadSuggestions(String snippet) {
        // Created lazily with the group as it is at that time, then reused with a new filter on
        // each call.
        if (suggestionsLoader == null)
            suggestionsLoader = new SuggestionsLoader(root.getContext(), getBar());
        suggestionsLoader.setFilter(snippet);
        // A new listener is added on each call and removes itself after its page or error, so each
        // footer click gets exactly one callback.
        suggestionsLoader.addLoadListener(new ListLoader.PageLoadedListener<Member>() {
            @Override
            public void nextPageLoaded(List<Member> loadedList) {
                if (suggestAdapter != null) {
                    // Goes backwards so that removing an item does not move the items still to be
                    // checked. Duplicates of users already shown are removed, and new ones are
                    // stored in shownMembers.
                    for (int i = loadedList.size() - 1; i >= 0; i--) {
                        try {
                            if (shownMembers.get(loadedList.get(i).getUserId()) != null)
                                loadedList.remove(i);
                            else
                                shownMembers.put(loadedList.get(i).getUserId(), loadedList.get(i));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    // The remaining new members are appended and the filter is reapplied, so only
                    // names matching the current snippet show.
                    suggestAdapter.addItems(loadedList);
                    suggestAdapter.getFilter().filter(suggestSnippet);
                    suggestAdapter.setFooterLoading(false);
                }
                suggestionsLoader.removeLoadListener(this);
            }

            @Override
            public void previousPageLoaded(List<Member> loadedList) {
            }

            @Override
            public void errorLoadingPage(int page, Throwable error) {
                // On error the footer spinner stops and the listener detaches, so the footer can
                // be clicked again.
                suggestAdapter.setFooterLoading(false);
                suggestionsLoader.removeLoadListener(this);
            }
        });
        // Starts the request. Results arrive through the listener registered above.
        suggestionsLoader.loadNextPage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, when groupActivityOps is still null, so the
        // visibility manager is told only once the fragment is added.
        if (isAdded())
            groupActivityOps.getVisibilityManager().setUserVisibleHint(isVisibleToUser, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id and the current messages, which onCreateView reads back.
        outState.putLong("barId", barId);
        outState.putParcelableArrayList("msgs", adapter.getItems());
    }

    @Override
    public void onResume() {
        // Resumes an existing broadcast controller. If admin data is already loaded the controller
        // is created now; otherwise adminDataLoaded creates it later. Ownership is checked again
        // only when a group is cached.
        super.onResume();
        if (broadcastController != null)
            broadcastController.onResume();
        if (groupActivityOps.getAdmin() != null)
            prepareBroadcasts();
        if (bar != null)
            checkOwner();
    }

    /**
     * Runs on each invalidate, so the click and keyboard listeners are attached again with every
     * call.
     */
    private void initCreateMenu() {
        if (isAdded() && groupActivityOps.getBar() != null) {
            //show create pin button
            if (groupActivityOps.getBar().isAllowedToPublish())
                ibContent.setVisibility(View.VISIBLE);
            else
                ibContent.setVisibility(View.GONE);

            final LinearLayout menu = (LinearLayout) root.findViewById(R.id.createMenu);
            final ImageView ivCamera, ivGallery, ivYouTube, ivLink;
            final View ivGoogle, ivGiphy;
            ivCamera = (ImageView) root.findViewById(R.id.ivTakePhoto);
            ivGallery = (ImageView) root.findViewById(R.id.ivGallery);
            ivYouTube = (ImageView) root.findViewById(R.id.ivYouTube);
            ivLink = (ImageView) root.findViewById(R.id.ivLink);
            ivGoogle = root.findViewById(R.id.ivGoogle);
            ivGiphy = root.findViewById(R.id.ivGiphy);

            // A tap on the menu's own background closes it and tells the host that no menu is
            // open.
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCreateMenu();
                }

                private void hideCreateMenu() {
                    Animator.collapseMenuBottom(menu);
                    specifyMenu(null);
                }
            });

            // Opening the keyboard closes the create menu, so the two do not overlap.
            KeyboardVisibilityEvent.setEventListener(getActivity(),
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (isOpen) {
                                Animator.collapseMenuBottom(menu);
                                specifyMenu(null);
                            }
                        }
                    });
            // One Intent is shared by all items. Each click overwrites the "bar" and "type" extras
            // before starting, so no extras from an earlier click are left behind.
            final Intent i = new Intent(getActivity(), CreatePinActivity.class);
            ivCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animator.collapseMenuBottom(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 0);
                    // Camera, gallery, YouTube and link start through the activity, so the result
                    // for request 44044 goes to the activity. The Google and Giphy items start
                    // through the fragment.
                    getActivity().startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
            ivGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animator.collapseMenuBottom(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 1);
                    getActivity().startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
            ivYouTube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animator.collapseMenuBottom(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 2);
                    getActivity().startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
            ivLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animator.collapseMenuBottom(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 3);
                    getActivity().startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
            ivGoogle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the four items above, these use collapseMenu and start from the
                    // fragment, so the result comes back through this fragment's onActivityResult.
                    Animator.collapseMenu(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 9);
                    GroupChatFragment.this.startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
            ivGiphy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animator.collapseMenu(menu);
                    i.putExtra("bar", (Parcelable) groupActivityOps.getBar());
                    i.putExtra("type", 8);
                    GroupChatFragment.this.startActivityForResult(i, 44044);
                    specifyMenu(null);
                }
            });
        }
    }

    /**
     * A null background means no menu is open. Every call in this class passes null.
     */
    private void specifyMenu(View menuBackground) {
        groupActivityOps.setInMenu(menuBackground != null);
        groupActivityOps.setMenuBackground(menuBackground);
    }

    /**
     * The else belongs to the inner if, so it picks the controller type. Nothing is created when
     * the fragment is not added or a controller already exists.
     */
    private void prepareBroadcasts() {
        if (isAdded() && broadcastController == null)
            if (groupActivityOps.isOwner())
                broadcastController = new AdminBroadcastController(root, getActivity(), this);
            else
                broadcastController = new UserBroadcastController(root, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (broadcastController != null)
            broadcastController.onPause();
        if (isAdded())
            Utils.hideKeyboard(getActivity());
        System.gc();
    }

    @Override
    public void onBecameVisible() {
        // Called through FragmentVisibilityListener when the chat becomes the visible page. It
        // logs and tags the screen for analytics.
        Utils.log("FVisible", "Chat");
        Analytics.tagScreen("Group's chat");
    }

    /**
     * Reads the group from the host each time instead of returning the cached bar field.
     */
    public Group getBar() {
        return groupActivityOps.getBar();
    }

    @Override
    public void invalidate() {
        // Refreshes the header from the host's group. Example: 1 follower picks the singular
        // "members" form and 5 followers the plural form, with the number filled in.
        if (isAdded()) {
            bar = groupActivityOps.getBar();
            if (bar != null) {
                barNameTv.setText(bar.getName());
                membersCountTv.setText(getResources().getQuantityString(R.plurals.members,
                        bar.getFollowers(), bar.getFollowers()));
                String img = bar.getThumb_100();
                // The icon loads only for a non-empty thumbnail URL. A failed load shows
                // ic_def_icon.
                if (img != null && !img.isEmpty())
                    Glide.with(getActivity()).load(img).error(R.drawable.ic_def_icon).into((ImageView) root.findViewById(R.id.ivGroupIcon));
                // This only shows the send layout. It is not hidden here when the user does not
                // follow the group.
                if (bar.isFollowed())
                    root.findViewById(R.id.sendMsgLayout).setVisibility(View.VISIBLE);     // display send message layout if user is follower
                initCreateMenu();           // and create menu layout
            }
        }
    }

    /**
     * Replaces every message. If the list was empty, it jumps to the last row. Each message sent
     * by the current user calls scrollToBottom again.
     */
    public void setMessages(final ArrayList<ChatMessage> items) {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                int itemCount = adapter.getCount();
                adapter.setItems(items);
                if (itemCount == 0)
                    messagesLV.setSelection(adapter.getCount() - 1);
                for (ChatMessage item: items) {
                    // The current user's id comes from prefs with -1 as the default.
                    if (item.getSender().getUserId() == prefs.getLong("userId", -1))
                        scrollToBottom();
                }
                // Waits 500 ms for the list to settle. If there are unread messages, trimming is
                // turned off and the banner is shown; otherwise trimming is turned back on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            int unread = adapter.getUnread();
                            if (unread > 0) {
                                adapter.setShouldTrim(false);
                                showUnread(unread);
                            } else
                                adapter.setShouldTrim(true);
                        }
                    }
                }, 500);
            }
        };
        getActivity().runOnUiThread(myRunnable);
    }

    /**
     * Same flow as setMessages, but appends items instead of replacing the list.
     */
    public void addMessages(final ArrayList<ChatMessage> items) {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                int itemCount = adapter.getCount();
                adapter.addItems(items);
                if (itemCount == 0)
                    messagesLV.setSelection(adapter.getCount() - 1);
                for (ChatMessage item: items) {
                    if (item.getSender().getUserId() == prefs.getLong("userId", -1))
                        scrollToBottom();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            int unread = adapter.getUnread();
                            if (unread > 0) {
                                adapter.setShouldTrim(false);
                                showUnread(unread);
                            } else
                                adapter.setShouldTrim(true);
                        }
                    }
                }, 500);
            }
        };
        getActivity().runOnUiThread(myRunnable);
    }

    /**
     * Adds one live message if the fragment is attached. Own messages scroll the list down; after
     * 500 ms the unread banner is updated and messages from others start the flashing shadow.
     */
    public void addMessage(final ChatMessage item) {
        if (isAdded()) {
            final Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.addItem(item);
                    if (item.getSender() != null && item.getSender().getUserId() == prefs.getLong("userId", -1))
                        scrollToBottom();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                int unread = adapter.getUnread();
                                if (unread > 0) {
                                    showUnread(unread);
                                }
                            }
                            // A message that has no sender counts as one from someone else, as in
                            // the check above.
                            if (item.getSender() == null || item.getSender().getUserId() != prefs.getLong("userId", -1))
                                setFlashing(true);
                        }
                    }, 500);
                    // A "pin" message also passes its pin id to the feed page, so the feed gets
                    // the new publication.
                    if (item.getType().equals("pin"))
                        groupActivityOps.getFeedFragment().addPin(item.getResource().getPinId());
                }
            };
            getActivity().runOnUiThread(myRunnable);
        }
    }

    /**
     * Switches the list to ALWAYS_SCROLL, and after 300 ms selects the last row and returns to
     * NORMAL. Both the list and the send layout are then laid out again.
     */
    private void scrollToBottom() {
        messagesLV.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesLV.postDelayed(new Runnable() {
            @Override
            public void run() {
                messagesLV.setSelection(adapter.getCount() - 1);
                messagesLV.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                messagesLV.requestLayout();
                root.findViewById(R.id.sendMsgLayout).requestLayout();
            }
        }, 300);
    }

    /**
     * Shows an admin broadcast only when a controller exists. It builds a Broadcast with id -1
     * from the pin's text, marks it visible, stores it for this group through DataSource, then
     * displays it.
     */
    public void showAdminMessage(final Publication pin) {
        if (isAdded()) {
            final Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (broadcastController != null) {
                        Broadcast bc = new Broadcast(-1, pin.getMessage().getText(), pin);
                        bc.setHidden(false);
                        DataSource.newInstance(getContext()).updateBroadcast(bc, getBar());
                        broadcastController.showBroadcast(bc);
                    }
                }
            };
            getActivity().runOnUiThread(myRunnable);
        }
    }

    /**
     * Sends -1 as the broadcast id for barId using the stored token. Both callbacks are empty, so
     * the screen does not change here whatever the server answers.
     */
    public void deleteBroadcast() {
        httpClient.setGroupBroadcast(prefs.getString("token", ""), barId, -1, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // block fragment's callback
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 444 && data != null) {
                bar = data.getParcelableExtra("group");
                invalidate();
            }
    }

    /**
     * Removes the publication with this pin id from the chat list, if the adapter exists.
     */
    public void deletePublication(long pinId) {
        if(adapter != null)
            adapter.removePublication(pinId);
    }

    /**
     * Counts above 99 are shown as "99+", but the plural form is picked from the real count.
     * Example: 150 uses the plural form with the text "99+".
     */
    private void showUnread(int unread){
        Utils.log("UNREAD","messages "+unread);
        if (root != null && isAdded()) {
            TextView tvUnread = (TextView) root.findViewById(R.id.tvUnread);
            if(tvUnread != null) {
                tvUnread.setTypeface(BeBarApp.boldTypeface);
                tvUnread.setText(getActivity().getResources().getQuantityString(R.plurals.unread_messages, unread, unread > 99 ? "99+" : String.valueOf(unread)));
                tvUnread.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideUnread(){
        root.findViewById(R.id.tvUnread).setVisibility(View.GONE);

    }

    @Override
    public void adminDataLoaded() {
        prepareBroadcasts();
    }

    /**
     * Sends a request for the group. On success the owner id parsed from the JSON is compared with
     * the stored user id (default -2); the result sets owner, marks the group as administrated and
     * runs handleMG. On failure only owner is cleared, and the views stay as they were.
     */
    private void checkOwner() {
        // bar is only set by invalidate() or onActivityResult. onResume calls this only once one
        // of them has set it.
        httpClient.getGroup(prefs.getString("token", ""), bar.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String response = new String(responseBody);
                    final long adminId = JsonParser.getOwnerId(response);
                    owner = adminId == prefs.getLong("userId", -2);
                    bar.setAdministrated(owner);
                    handleMG(owner);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                owner = false;
            }
        });
    }

    /**
     * Owners see the timed-mode controls and get the click handler. Non-owners lose them only when
     * no timer runs, so a blocked user keeps the padlock visible.
     */
    public void handleMG(boolean owner) {
        if (owner) {
            root.findViewById(R.id.layoutMG).setVisibility(View.VISIBLE);
            ibMG.setVisibility(View.VISIBLE);
            initMG();
        } else if (!isMG){
            ibMG.setVisibility(View.GONE);
            root.findViewById(R.id.layoutMG).setVisibility(View.GONE);
        }
    }

    public void initMG() {
        // A CheckBox toggles before onClick runs. Unchecked here therefore means the user switched
        // the mode off, and the request is sent to the chat manager.
        ibMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ibMG.isChecked()) {
                    groupActivityOps.getChatManager().cancelModeMG();
                    isTimerCancelled = true;
                } else {
                    // The check is undone at once; setOwnerMGmode checks the box again once the
                    // mode has started. Starting needs at least two online members.
                    ibMG.setChecked(false);
                    if (groupActivityOps.getChatManager().getOnlineMembers() == null || groupActivityOps.getChatManager().getOnlineMembers().size() < 2) {
                        Utils.toast(getActivity(), R.string.cannot_start_mg, Toast.LENGTH_LONG);
                    } else {
                        initNumberDialog();
                    }
                }
            }
        });
    }

    /**
     * Asks for a duration starting at 1 minute 0 seconds. Done converts it to seconds and passes
     * them to the chat manager's meetAndGreetMode.
     */
    public void initNumberDialog() {
        final Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_number_picker);
        dialog.setCancelable(true);

        final NumberPicker npMinutes = (NumberPicker) dialog.findViewById(R.id.npMinutes);
        final NumberPicker npSeconds = (NumberPicker) dialog.findViewById(R.id.npSeconds);
        npMinutes.setValue(1);
        npSeconds.setMinValue(0);
        npSeconds.setValue(0);

        npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    // When minutes fall below 1, seconds are limited to 30–59, so the shortest
                    // choice is 30 s. The full 0–59 range returns once minutes are back at 1 or
                    // more. Changing the range can throw ArrayIndexOutOfBoundsException, which is
                    // caught.
                    if (oldVal >= 1 && newVal < 1) {
                        npSeconds.setMinValue(30);
                        npSeconds.setMaxValue(59);
                        npSeconds.invalidate();
                    } else if (oldVal < 1 && newVal >= 1) {
                        npSeconds.setMinValue(0);
                        npSeconds.setMaxValue(59);
                        npSeconds.invalidate();
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
        npSeconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Any change to the seconds turns the picker's input field background grey.
                picker.findViewById(R.id.np__numberpicker_input).
                        setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
            }
        });
        dialog.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: 2 minutes and 15 seconds give 2 * 60 + 15 = 135.
                int seconds = npMinutes.getValue() * 60 + npSeconds.getValue();
                groupActivityOps.getChatManager().meetAndGreetMode(seconds);
                dialog.dismiss();
            }
        });
        Utils.adjustDialog(window, context);
        dialog.show();
    }

    /**
     * Owner side: the box is checked and the timer runs with the progress circle tappable to
     * cancel the mode.
     */
    public void setOwnerMGmode(int seconds) {
        if (ibMG != null) {
            ibMG.setChecked(true);
            initTimer(seconds, true);
        }
    }

    /**
     * Blocked side: the keyboard and all input controls are hidden, a padlock replaces ibMG's
     * background and the timer runs without the tap-to-cancel handler.
     */
    public void setBlockMGmode(int seconds) {
        if (isAdded())
            Utils.hideKeyboard(getActivity()); // Hide keyboard for users
        ibMG.setBackgroundResource(R.drawable.ic_locked_padlock_30dp);
        // Posting the visibility change runs it after the work already queued on the view's
        // thread.
        ibMG.post(new Runnable() {
            @Override
            public void run() {
                ibMG.setVisibility(View.VISIBLE);
            }
        });
        ibContent.setVisibility(View.GONE);
        messageET.setVisibility(View.GONE);
        sendBtn.setVisibility(View.GONE);
        root.findViewById(R.id.layoutMG).setVisibility(View.VISIBLE);
        initTimer(seconds, false);
    }

    public void endModeMG() {
        // Undoes both timed-mode states. A running timer is told to stop on its next tick, the
        // input controls come back, and ibMG shows only for owners.
        try {
            if (countDownTimer != null)
                isTimerCancelled = true;
            ibMG.setBackgroundResource(R.drawable.btn_mg);
            ibMG.setChecked(false);
            if (owner)
                ibMG.setVisibility(View.VISIBLE);
            else
                ibMG.setVisibility(View.GONE);
            ibContent.setVisibility(View.VISIBLE);
            messageET.setVisibility(View.VISIBLE);
            sendBtn.setVisibility(View.VISIBLE);
            progressMG.setValue(0);
            progressMG.setVisibility(View.GONE);
            // isMG must be false before handleMG, otherwise non-owners would keep the timed-mode
            // layout.
            isMG = false;
            handleMG(owner);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a counter-clockwise circle holding seconds as both maximum and value, then counts
     * down. Each 250 ms tick subtracts 0.25, so 60 s gives 240 ticks of 0.25 = 60.
     */
    public void initTimer(int seconds, final boolean isMGUser) {
        isMG = true;
        if (progressMG != null) {
            progressMG.setVisibility(View.VISIBLE);
            progressMG.setBarColor(ContextCompat.getColor(context, R.color.white),
                    ContextCompat.getColor(context, R.color.colorPrimary));
            progressMG.setMaxValue(seconds);
            progressMG.setValue(seconds);
            progressMG.setDirection(Direction.CCW);
            progressMG.setText("");
            progressMG.setTextMode(TextMode.TEXT);
            if (isMGUser) {
                // Only the owner can tap the circle to end the mode early. The tap clears the
                // circle and sets the cancel flag, and the chat manager is told to stop.
                progressMG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressMG.setValue(0);
                        progressMG.setVisibility(View.GONE);
                        ibMG.setChecked(false);
                        groupActivityOps.getChatManager().cancelModeMG();
                        isTimerCancelled = true;
                    }
                });
            }
            countDownTimer = new CountDownTimer(seconds * 1000, 250) {
                public void onTick(long millisUntilFinished) {
                    // Cancellation is polled here. The timer stops and is cleared, but the rest of
                    // this tick still runs. A cancelled CountDownTimer does not call onFinish.
                    if (isTimerCancelled) {
                        cancel();
                        isTimerCancelled = false;
                        countDownTimer = null;
                    }
                    isMG = true;
                    progressMG.setValue(progressMG.getCurrentValue() - 0.25f);
                }

                // Natural end: resets the flags and circle, tells the chat manager only while
                // attached, then restores the input views through endModeMG.
                public void onFinish() {
                    isMG = false;
                    isTimerCancelled = false;
                    progressMG.setValue(0);
                    ibMG.setChecked(false);
                    if (isAdded())
                        groupActivityOps.getChatManager().cancelModeMG();
                    progressMG.setVisibility(View.GONE);
                    countDownTimer = null;
                    endModeMG();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Splits the duration for the message text, for example 135 → 2 minutes and 15 seconds. The
     * message is added to the local adapter with the owner as sender.
     */
    public void sendInformMessage(Member owner, int seconds, String name) {
        int minutes = seconds / 60;
        int secs = seconds - minutes * 60;
        if (isAdded() && owner != null && adapter != null) {
            adapter.addItem(new ChatMessage(owner, System.currentTimeMillis(),
                    (getString(R.string.message_mg, minutes, secs, name))));
            Utils.log("InformMessage", getString(R.string.message_mg, minutes, secs, name));
        }
    }

    /**
     * Starts the shadow flashing only when it has no animation yet, so repeated calls do not
     * stack. Stopping cancels and clears the animation and makes the shadow transparent; the catch
     * covers a shadow with no animation.
     */
    public void setFlashing(boolean flashing) {
        View shadow = root.findViewById(R.id.ivShadow);
        if (flashing) {
            if (shadow.getAnimation() == null)
                Animator.setFlashing(shadow);
        } else {
            try {
                shadow.getAnimation().cancel();
                shadow.clearAnimation();
                shadow.setAlpha(0);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
