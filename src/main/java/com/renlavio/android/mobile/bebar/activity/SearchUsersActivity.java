/*
 * Lets the user type a username and pages through the matching users from the server in a list.
 * onResume sets up the views and builds the list and its scroll listener once. performSearch
 * resets the paging state and asks for the first page. The scroll listener asks for further pages
 * as the end of the list nears. loadUsers and its response handler share curPageUsers,
 * pagesTotalUsers, canLoadUsers and username: they add parsed users to the adapter and chain
 * straight to the next page when a page is short. onResume must run before any search, because it
 * assigns usersAdapter and pb, which loadUsers relies on.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.UsersAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class SearchUsersActivity extends BaseActivityConnectionListener {

    private ListView lvUsers;
    private UsersAdapter usersAdapter;
    private EditText etUsername;
    private ProgressBar pb;

    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);
        // Asks for the soft keyboard to be visible when the screen opens, since typing a name is
        // the first step.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if (usersAdapter != null) {
            outState.putParcelableArrayList("users", (ArrayList<? extends Parcelable>) usersAdapter.getItems());
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        if (saved.containsKey("users")) {
        }
        super.onRestoreInstanceState(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableFilterFriends();
        // The list is rebuilt only when there is no adapter yet or it is empty, so returning to
        // the screen keeps earlier results and the scroll listener.
        if (usersAdapter == null || usersAdapter.getCount() < 1) {
            initList();
        }
        etUsername = (EditText) findViewById(R.id.etUsername);
        findViewById(R.id.ivSearchFriend).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                performSearch();
            }
        });

        // pb is looked up here, on each resume, and loadUsers shows and hides it, so no load may
        // start before this line runs.
        pb = (ProgressBar) findViewById(R.id.progressUsers);
        pb.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        etUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        // Posted so that focus and the keyboard request run once the field is attached and laid
        // out, not during onResume itself.
        etUsername.post(new Runnable() {
            @Override
            public void run() {
                etUsername.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    private void performSearch() {
        // Empty input only shows a toast, and the current list and paging are left as they are.
        if (etUsername.getText().length() > 0) {
            username = etUsername.getText().toString();
            // Page 0 plus the increment in loadUsers gives page 1. A total of -1 marks it as
            // unknown, so the first answer of this query sets it.
            curPageUsers = 0;
            pagesTotalUsers = -1;
            canLoadUsers = true;
            usersAdapter.clear();
            // Requests tagged "getUsers" from an earlier query are cancelled before the adapter is
            // refilled for the new name.
            HttpClient.getClient().cancelRequestsByTAG("getUsers", true);
            loadUsers(username);
            Utils.hideKeyboard(SearchUsersActivity.this);
        } else {
            Utils.toast(this, getString(R.string.enter_username) + "!");
        }
    }

    public void enableFilterFriends() {
        findViewById(R.id.borderGrey).setBackgroundResource(R.drawable.grey_border);
        findViewById(R.id.etUsername).setVisibility(View.VISIBLE);
        findViewById(R.id.tvHeader).setVisibility(View.GONE);
    }

    @Override
    public void internetConnected() {
    }

    @Override
    public void noInternet() {
    }


    /**
     * Creates the adapter, binds it to the list and adds endless scrolling. It runs from onResume,
     * so lvUsers and usersAdapter exist before any search.
     */
    private void initList() {
        lvUsers = (ListView) findViewById(R.id.lvUsers);
        usersAdapter = new UsersAdapter(this);
        lvUsers.setAdapter(usersAdapter);
        lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                Utils.log("FRIENDS scroll", firstVisibleItem + "  " + visibleItemCount + " " + totalItemCount);
                // Loads when the last visible row is within 5 of the end. For example, with 20
                // rows, first 12 and 4 visible, 16 >= 15 loads. firstVisibleItem > 0 stops loads
                // while the list is at the top, and clearing canLoadUsers stops repeated scroll
                // events from firing duplicate requests.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 5 &&
                        firstVisibleItem > 0 && canLoadUsers) {
                    canLoadUsers = false;
                    // username stays null until the first valid search, so scrolling before that
                    // requests nothing.
                    if (username != null && !username.isEmpty())
                        loadUsers(username);
                }
            }
        });
    }

    private void loadUsers(final String username) {
        // The page is advanced before the bound check. With 3 pages known, page 4 returns here
        // with canLoadUsers still false, so scrolling stops loading until a new search resets it.
        // Page 1 always passes, even while the total is -1.
        curPageUsers++;
        if (curPageUsers > pagesTotalUsers && curPageUsers != 1)
            return;
        canLoadUsers = false;
        pb.setVisibility(View.VISIBLE);

        // The token comes from preferences, or an empty string if none is stored.
        httpClient.getUsers(prefs.getString("token", ""), username, curPageUsers, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Utils.log(FriendsActivity.class.getSimpleName(), response);
                // The page count is read only from the first answer of a query, and later pages
                // keep it.
                if (pagesTotalUsers == -1)
                    pagesTotalUsers = JsonParser.getPagesTotal(response);
                // A zero total shows the no-results label and re-enables loading without touching
                // the adapter.
                if (JsonParser.getTotal(response) > 0) {
                    findViewById(R.id.tvNoResults).setVisibility(View.GONE);
                    JsonParser.parseUsers(response, SearchUsersActivity.this,
                            new JsonParser.OnListParsedListener<User>() {
                                @Override
                                public void onDataParsed(List<User> parsedList) {
                                    // Loading is enabled again only once the page is parsed, so a
                                    // chained request below keeps it disabled until it answers.
                                    canLoadUsers = true;
                                    if (parsedList.size() > 5)
                                        usersAdapter.addItems(parsedList);
                                    else {
                                        // too few results to fill the list, fetch the next page right away
                                        usersAdapter.addItems(parsedList);
                                        // The chain ends once curPageUsers passes pagesTotalUsers,
                                        // where loadUsers returns early.
                                        loadUsers(username);
                                    }
                                }
                            });
                } else {
                    findViewById(R.id.tvNoResults).setVisibility(View.VISIBLE);
                    canLoadUsers = true;
                }
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.log(FriendsActivity.class.getSimpleName(), error.getLocalizedMessage());
                canLoadUsers = true;
                // Rolling the page back makes the next scroll-triggered load ask for the same page
                // again.
                curPageUsers--;
                pb.setVisibility(View.GONE);
            }
        });
    }

    private int curPageUsers = 0;
    private int pagesTotalUsers = -1;
    private boolean canLoadUsers = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
