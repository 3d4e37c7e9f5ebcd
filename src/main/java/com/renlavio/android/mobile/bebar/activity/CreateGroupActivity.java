/*
 * Lets the user create a group: a name, one category from a server list, and an image from a paged
 * web search or the gallery, cropped by CropActivity and previewed. Done creates the group,
 * uploads the cropped file, attaches the returned URL to the new id, fetches the group back and
 * opens InviteActivity; once newGroup is set, Done edits it instead. While either overlay panel is
 * open, the name field's error is parked in catLayout's tag. Permission-gated actions store
 * themselves in lastMethod so the permission callback can rerun them. Confirmed exit or a failed
 * avatar step can delete the created group, keeping its id under "group_to_delete" when deletion
 * fails.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.CategoriesAdapter;
import com.renlavio.android.mobile.bebar.adapter.GalleryAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.ImageSelectedListener;
import com.renlavio.android.mobile.bebar.model.ItemsSelectedListener;
import com.renlavio.android.mobile.bebar.utils.Analytics;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivityConnectionListener;
import com.renlavio.android.mobile.bebar.utils.ImageUtils;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.renlavio.android.mobile.bebar.utils.ui.ItemOffsetDecoration;
import com.renlavio.android.mobile.bebar.validator.FieldWatcher;
import com.renlavio.android.mobile.bebar.validator.GroupDataValidator;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivityConnectionListener implements ItemsSelectedListener, ImageSelectedListener {

    /**
     * Server copy of the group, set only when showResult parses it; null means Done must create
     * the group, non-null means Done edits it and the exit dialog deletes it.
     */
    private Group newGroup;
    /**
     * Server id taken from the create response; stays -1 until then, and the positive checks
     * before deleteGroup rely on that sentinel. setGroupAvatar, deleteGroup and showResult all use
     * this id.
     */
    long createdGroup = -1L;
    /**
     * curImageSize is the byte length of the latest crop; prevImageSize is the length of the file
     * whose avatar was last attached, 0 until then. updateGroup re-uploads only when they differ,
     * e.g. 48213 against 51002, so a new crop of exactly the same length counts as unchanged.
     */
    private long curImageSize, prevImageSize;
    private RecyclerView.ItemDecoration decoration;
    private CategoriesAdapter catAdapter;
    private TextView tvCategory;
    /**
     * Chosen category; null until the user picks one, and Done will not proceed without it.
     */
    private Category category;
    private List<Category> categories;
    private EditText etGroupName;
    private LinearLayout catLayout, searchImage;
    /**
     * Byte limit handed to ImageUtils.scaleBitmap for the preview; 5242880 is 5 × 1024 × 1024.
     */
    private static final int MAX_BYTES = 5242880;
    /**
     * Last requested page of the image search; startSearch resets it to 0 and loadImages
     * increments it before each request, so a fresh search asks for page 1.
     */
    private int imgPage = 0;
    private String imgQuery = "";
    private EditText etSearch;
    private GalleryAdapter adapter;
    /**
     * Gate for infinite scroll: cleared when a page request starts and set again in both of its
     * callbacks, so scrolling at the bottom issues at most one request at a time.
     */
    private boolean canLoad = true;
    private ProgressBar pb;
    /**
     * Action that needed storage permission, rerun by onRequestPermissionsResult with url as its
     * single argument once the permission is granted.
     */
    private Method lastMethod;
    /**
     * url holds the search-result address passed to imageSelected, so a rerun after the permission
     * prompt opens the same image.
     */
    private String url, sharableLink = "";
    /**
     * Cropped image file returned by CropActivity; Done refuses to proceed while it is null.
     */
    private File takenImage;
    /**
     * Flags InviteActivity returned under "shareResults", sent back to it on the next launch from
     * showResult.
     */
    private boolean[] shareResults;
    private long avatarGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        Utils.makeActivityResizble(this);
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {

            }
        });

        pb = (ProgressBar) findViewById(R.id.pbGroup);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        tvCategory = (TextView) findViewById(R.id.tvChooseCatgory);
        // The cast requires the layout to give this view a GradientDrawable background;
        // onSelectionChanged later recolors the same drawable.
        GradientDrawable background = (GradientDrawable) tvCategory.getBackground();
        background.setColor(ContextCompat.getColor(this, R.color.white));

        // Finish returns RESULT_OK with "just_created" set, the same result onBackPressed gives
        // when the result view is showing and onActivityResult gives when InviteActivity returns
        // no data.
        findViewById(R.id.ibFinish).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent();
                i.putExtra("just_created", true);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });

        setFonts();
        initHeader();
        setValidator();
        initButtons();
        // Only starts a request; the category grid is built when the server answers.
        prepareCategories();
    }

    @Override
    public void noInternet() {
        // pb is only assigned in onCreate, hence the null check before hiding the spinner.
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void internetConnected() {

    }

    private void setFonts() {
        ((TextView) findViewById(R.id.textView7)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvChooseImage)).setTypeface(BeBarApp.regularTypeface);
        ((EditText) findViewById(R.id.etGroupName)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvChooseCatgory)).setTypeface(BeBarApp.regularTypeface);
        ((CheckBox) findViewById(R.id.cbAllowPublish)).setTypeface(BeBarApp.regularTypeface);
        ((TextView) findViewById(R.id.tvGallery)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvOk)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvDone)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvCatTitle)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.textView10)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.tvGroupName)).setTypeface(BeBarApp.boldTypeface);
        ((TextView) findViewById(R.id.textView11)).setTypeface(BeBarApp.regularTypeface);
        ((TextView) findViewById(R.id.textView13)).setTypeface(BeBarApp.regularTypeface);
    }

    private void initHeader() {
        // Cancel runs the same layered back handling as the system back key.
        findViewById(R.id.ibCancel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setValidator() {
        etGroupName = (EditText) findViewById(R.id.etGroupName);
        etGroupName.clearFocus();
        // The Done handler treats any error shown on this field as an invalid name, so what this
        // watcher sets gates creation.
        GroupDataValidator validator = new GroupDataValidator(this);
        etGroupName.addTextChangedListener(new FieldWatcher(etGroupName, "validateName", validator));
    }

    private void initButtons() {
        catLayout = (LinearLayout) findViewById(R.id.categories);
        searchImage = (LinearLayout) findViewById(R.id.imageSearch);
        prepareSearch();

        findViewById(R.id.tvChooseImage).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Moves the name error into catLayout's tag and clears it from the field, so the
                // field shows no error while the image panel is open; tvOk, onBackPressed and
                // showPreview put it back.
                if (etGroupName.getError() != null) {
                    catLayout.setTag(etGroupName.getError());
                    etGroupName.setError(null);
                }
                setTitle(getString(R.string.group_image));
                Utils.hideKeyboard(CreateGroupActivity.this);
                Animator.slideUpImageSearch(searchImage, CreateGroupActivity.this);
            }
        });

        findViewById(R.id.tvChooseCatgory).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Same error parking as for the image panel; both panels share catLayout's tag as
                // the stash.
                if (etGroupName.getError() != null) {
                    catLayout.setTag(etGroupName.getError());
                    etGroupName.setError(null);
                }
                Utils.hideKeyboard(CreateGroupActivity.this);
                Animator.slideUp(catLayout, CreateGroupActivity.this);
            }
        });

        findViewById(R.id.tvOk).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Restores a parked error before closing the category panel, then clears the tag
                // so it is not restored twice.
                if (catLayout.getTag() != null) {
                    etGroupName.setError((CharSequence) catLayout.getTag());
                    catLayout.setTag(null);
                }
                Animator.slide(catLayout, CreateGroupActivity.this, 1);
            }
        });

        findViewById(R.id.tvDone).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Checks run in the order name, image, category and only the first failing one is
                // reported. Example: a valid name with no cropped image shows the choose-image
                // toast even if no category is picked either.
                if (etGroupName.getError() == null && etGroupName.getText().length() > 0) {
                    if (takenImage == null) {
                        Utils.toast(CreateGroupActivity.this, getString(R.string.choose_group_image) + "!", Toast.LENGTH_SHORT);
                    } else if (category == null) {
                        Utils.toast(CreateGroupActivity.this, getString(R.string.choose_group_category_error), Toast.LENGTH_SHORT);
                    } else if (newGroup == null) {
                        createGroup();
                    } else {
                        updateGroup();
                    }
                } else {
                    Utils.toast(CreateGroupActivity.this, getString(R.string.group_name_error), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void prepareCategories() {
        httpClient.getCategories(new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The parsed list feeds showCategories; a failed request only logs, leaving
                // categories null and the grid unbuilt.
                String response = new String(responseBody);
                Utils.log("Resp", response);
                categories = JsonParser.parseCategories(response, CreateGroupActivity.this);
                showCategories();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String response = new String(responseBody);
                    Utils.log("Resp error", response);
                }
            }
        });
    }

    private void showCategories() {
        // Spacing of 2 dp, converted to pixels, around each category tile.
        decoration = new ItemOffsetDecoration(Utils.dpToPix(2, this));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.catRecycler);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemViewCacheSize(30);
        catAdapter = new CategoriesAdapter(this, categories);
        // Single mode is set before the adapter is attached; onSelectionChanged reads the choice
        // back through getSelectedItem.
        catAdapter.isSingleMode = true;
        catAdapter.setItemsSelectedListener(this);
        recyclerView.setAdapter(catAdapter);
        recyclerView.removeItemDecoration(decoration);
        recyclerView.addItemDecoration(decoration);
        recyclerView.requestLayout();
    }

    @Override
    public void onSelectionChanged(boolean allSelected) {
        // Called by the adapter on each selection change; allSelected is not used here. A null
        // selection restores the grey placeholder text, while a chosen category paints the button
        // in that category's color with white text and its name.
        category = catAdapter.getSelectedItem();
        if (category != null) {
            GradientDrawable background = (GradientDrawable) tvCategory.getBackground();
            background.setColor(category.getColor());
            tvCategory.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvCategory.setText(category.getName());
        } else {
            tvCategory.setTextColor(ContextCompat.getColor(this, R.color.grey));
            tvCategory.setText(getString(R.string.choose_group_category));
        }
    }

    private void prepareSearch() {
        findViewById(R.id.imageSearch).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                //empty method to prevent events from leak
            }
        });

        ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
        // Left padding is half the screen width minus the button's own width, with fixed top and
        // bottom padding of 60 dp and 50 dp.
        ibSearch.setPadding(Utils.screenWidth(this) / 2 - ibSearch.getWidth(), Utils.dpToPix(60, this), 0, Utils.dpToPix(50, this));
        ibSearch.requestLayout();

        initSearch();
    }

    /**
     * Builds the two-column staggered image grid and wires the search, clear and gallery actions;
     * result pages are appended as the grid is scrolled to its end.
     */
    private void initSearch() {
        etSearch = (EditText) findViewById(R.id.etSearch);
        final ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
        final RecyclerView recycler = (RecyclerView) findViewById(R.id.images);

        adapter = new GalleryAdapter(this);
        final RecyclerView.LayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Animator.animateSearch(ibSearch);
                    startSearch();
                    handled = true;
                }
                return handled;
            }
        });

        ibSearch.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Animator.animateSearch(ibSearch);
                startSearch();
            }
        });

        findViewById(R.id.ibClear).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clearing also refocuses the field and forces the soft keyboard open for a new
                // query.
                etSearch.setText("");
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(etSearch.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });

        findViewById(R.id.tvGallery).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The argument is ignored; selectImage takes a String only so it matches the
                // one-String call lastMethod is invoked with.
                selectImage("dummyString");
            }
        });

        // Keeps up to 50 off-screen tiles cached and turns off item animations while pages are
        // appended.
        recycler.setItemViewCacheSize(50);
        recycler.setItemAnimator(null);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Gets the last fully visible position in each of the two columns; reaching the
                // final item in either column triggers the next page. Example: with 20 images
                // loaded, a value of 19 in either column satisfies 19 >= 20 - 1 and, if canLoad is
                // true, requests page imgPage + 1.
                int[] lastVisible = ((StaggeredGridLayoutManager) manager).findLastCompletelyVisibleItemPositions(new int[]{0, 0});

                if ((lastVisible[0] >= adapter.getItemCount() - 1 || lastVisible[1] >= adapter.getItemCount() - 1) && canLoad) {
                    // Cleared before the request so further scroll events during the load do not
                    // request another page.
                    canLoad = false;
                    loadImages();
                }
            }
        });
    }

    /**
     * Opens the system picker for any image; the choice returns to onActivityResult under request
     * code 22022. Without storage permission the picker is not opened, and the permission callback
     * reruns this method once granted.
     */
    public void selectImage(String dummy) {
        Utils.hideKeyboard(this);

        try {
            // Recorded before the permission check so onRequestPermissionsResult knows which
            // action to repeat.
            lastMethod = getClass().getDeclaredMethod("selectImage", String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);

            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 22022);
        }
    }

    /**
     * Receives the address of a tapped search result and sends it to CropActivity; the crop
     * returns under 33033 like a gallery pick. url is stored first so a rerun after the permission
     * prompt uses the same address.
     */
    @Override
    public void imageSelected(String url) {
        try {
            lastMethod = getClass().getDeclaredMethod("imageSelected", String.class);
            this.url = url;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent i = new Intent(this, CropActivity.class);
            i.putExtra("url", url);
            startActivityForResult(i, 33033);
        }
    }

    private void startSearch() {
        // A new search starts from an empty grid and page 0; loadImages raises the page to 1
        // before its request. An empty query only shows a toast and sends nothing.
        adapter.clear();
        findViewById(R.id.ibClear).setVisibility(View.VISIBLE);
        Utils.hideKeyboard(this);

        imgPage = 0;
        imgQuery = etSearch.getText().toString();
        if (!imgQuery.isEmpty()) {
            loadImages();
        } else {
            Utils.toast(this, getString(R.string.empty_search), Toast.LENGTH_SHORT);
        }
    }

    private void loadImages() {
        pb.setVisibility(View.VISIBLE);
        // Advanced before the request is sent and not rolled back on failure, so the next
        // scroll-triggered load after a failed page asks for the page after it.
        imgPage++;
        httpClient.loadImages(imgQuery, imgPage, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody);
                Utils.log("CSE", resp);
                List<String> images = JsonParser.parseImages(resp);
                // A null or empty list leaves the grid unchanged and shows a nothing-found toast;
                // either outcome hides the spinner and re-enables loading.
                if (images != null && images.size() > 0) {
                    adapter.addItems(images);
                } else {
                    Utils.toast(CreateGroupActivity.this, getString(R.string.nothing_found), Toast.LENGTH_SHORT);
                }
                pb.setVisibility(View.GONE);
                canLoad = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("CSE fail", resp);
                }
                pb.setVisibility(View.GONE);
                canLoad = true;
            }
        });
    }

    /**
     * Returns true only when the permission is already held. Before Android M permissions are
     * granted at install, so it returns true there; otherwise a missing permission is requested
     * with code 44044 and false is returned, leaving the action to be rerun from
     * onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission) {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, 44044);
            } else {
                granted = true;
            }
        } else {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since checkPermission requests one permission at a
        // time. On grant the recorded action is invoked reflectively with url; selectImage ignores
        // that argument, imageSelected uses it. A denial does nothing further.
        if (requestCode == 44044 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                lastMethod.invoke(this, url);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private void setTitle(String title) {
        ((TextView) findViewById(R.id.textView7)).setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back closes the top layer first: the category panel (through tvOk, so a parked error is
        // restored), then the result view, then the image search panel; only with none of them
        // open does it ask to leave.
        if (catLayout.getVisibility() == View.VISIBLE) {
            findViewById(R.id.tvOk).performClick();
        } else if (findViewById(R.id.result).getVisibility() == View.VISIBLE) {
            Intent i = new Intent();
            i.putExtra("just_created", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else if (searchImage.getVisibility() == View.VISIBLE) {
            setTitle(getString(R.string.create_group));
            Animator.slide(searchImage, this, 1);
            Utils.hideKeyboard(this);
            if (catLayout.getTag() != null) {
                etGroupName.setError((CharSequence) catLayout.getTag());
                catLayout.setTag(null);
            }
        } else {
            // On confirm, a group that showResult already loaded is deleted on the server before
            // finishing; if deletion fails its id is kept in preferences under "group_to_delete".
            // Every path finishes with RESULT_OK but without "just_created".
            new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    .setTitle(getString(R.string.exit))
                    .setMessage(getString(R.string.want_to_leave))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (newGroup != null) {
                                pb.setVisibility(View.VISIBLE);
                                httpClient.deleteGroup(prefs.getString("token", ""), newGroup.getId(), new AsyncResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                        pb.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        prefs.edit().putLong("group_to_delete", newGroup.getId()).apply();
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                        pb.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled picker, crop or invite leaves the screen as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 22022) {
                // The picked content Uri is turned into a file path by ImageUtils.getPath and
                // handed to CropActivity as "to_crop"; its result comes back under 33033.
                Uri selectedImageUri = data.getData();
                Intent i = new Intent(this, CropActivity.class);
                i.putExtra("to_crop", ImageUtils.getPath(selectedImageUri, this));
                startActivityForResult(i, 33033);
            } else if (requestCode == 33033) {
                if (data != null && data.hasExtra("cropped")) {
                    // The crop result is a file path under "cropped"; its length goes into
                    // curImageSize for updateGroup's change check.
                    takenImage = new File(data.getStringExtra("cropped"));
                    curImageSize = takenImage.length();
                    showPreview();
                }
            } else if (requestCode == 55057) {
                // With data, any share flags are kept for the next InviteActivity launch and this
                // screen stays open; without data the activity finishes with "just_created" set.
                if (data != null) {
                    if (data.hasExtra("shareResults")) {
                        shareResults = data.getBooleanArrayExtra("shareResults");
                    }
                } else {
                    Intent i = new Intent();
                    i.putExtra("just_created", true);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.tagScreen("Create group");
    }

    private void showPreview() {
        // The cropped file is rotated by ImageUtils.rotatePhoto, then scaled with MAX_BYTES as the
        // byte limit before display.
        Bitmap preview = ImageUtils.rotatePhoto(takenImage, this);
        preview = ImageUtils.scaleBitmap(preview, takenImage, MAX_BYTES);
        final ImageView ivPreview = (ImageView) findViewById(R.id.ivGroupAvatar);

        // Choosing an image closes the search panel and restores a parked name error, as pressing
        // back would.
        Animator.slide(searchImage, this, 1);
        if (catLayout.getTag() != null) {
            etGroupName.setError((CharSequence) catLayout.getTag());
            catLayout.setTag(null);
        }

        ivPreview.setVisibility(View.VISIBLE);

        final Bitmap finalPreview = preview;
        // The bitmap is applied in a posted Runnable, so it is set after the visibility change has
        // been handled on the view's message queue.
        ivPreview.post(new Runnable() {
            @Override
            public void run() {
                ivPreview.setImageBitmap(finalPreview);
                ivPreview.requestLayout();
            }
        });
    }

    private void createGroup() {
        pb.setVisibility(View.VISIBLE);
        // Line breaks in the name become spaces before sending. The publish flag is sent as 2 when
        // cbAllowPublish is checked and 1 otherwise.
        final String name = etGroupName.getText().toString().replaceAll("\n", " ");
        int publish = ((CheckBox) findViewById(R.id.cbAllowPublish)).isChecked() ? 2 : 1;
        httpClient.createGroup(prefs.getString("token", ""), name, publish, category.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String response = new String(responseBody);

                    try {
                        // The avatar upload starts before the new id is read, and createdGroup is
                        // assigned right after; setGroupAvatar in the upload's callback reads
                        // createdGroup. If "id" is missing or not a number, createdGroup stays -1.
                        createGroupAvatar();
                        JSONObject obj = new JSONObject(response);
                        createdGroup = obj.getLong("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed create triggers a name lookup: a positive total from checkGroupName
                // shows the name-taken message, otherwise a generic error. If the lookup itself
                // fails no message appears. The spinner is hidden right away, not when the lookup
                // answers.
                httpClient.checkGroupName(name, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (JsonParser.getTotal(new String(responseBody)) > 0) {
                            Utils.toast(CreateGroupActivity.this, getString(R.string.group_create_error_name), Toast.LENGTH_LONG);
                        } else {
                            Utils.toast(CreateGroupActivity.this, getString(R.string.group_create_error), Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
                pb.setVisibility(View.GONE);
            }
        });
    }

    private void updateGroup() {
        pb.setVisibility(View.VISIBLE);
        final String name = etGroupName.getText().toString();
        int publish = ((CheckBox) findViewById(R.id.cbAllowPublish)).isChecked() ? 2 : 1;

        // Edits the group showResult loaded, with the same publish flag values as createGroup and
        // the current category.
        httpClient.editGroup(prefs.getString("token", ""), newGroup.getId(), name, publish, category.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The avatar is re-uploaded only if the cropped file's length differs from the
                // last attached one; otherwise showResult reopens InviteActivity directly. On
                // failure the same name lookup as in createGroup picks the message.
                if (prevImageSize != curImageSize) {
                    createGroupAvatar();
                } else {
                    showResult();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                httpClient.checkGroupName(name, new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (JsonParser.getTotal(new String(responseBody)) > 0) {
                            Utils.toast(CreateGroupActivity.this, getString(R.string.group_create_error_name), Toast.LENGTH_LONG);
                        } else {
                            Utils.toast(CreateGroupActivity.this, getString(R.string.group_create_error), Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
                pb.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uploads takenImage, reads "secure_url" from the response and attaches that URL to
     * createdGroup. Success records the file length in prevImageSize and continues to showResult;
     * an unreadable response, a failed attach or a failed upload shows the avatar error and hides
     * the spinner. A file that cannot be opened is reported the same way without any request.
     */
    private void createGroupAvatar() {
        try {
            httpClient.createAvatar(takenImage, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        String imageUrl = obj.getString("secure_url");

                        httpClient.setGroupAvatar(imageUrl, createdGroup, new AsyncResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Recording the length here makes a later Done skip the upload
                                // unless a crop of a different length is chosen.
                                prevImageSize = takenImage.length();
                                showResult();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Utils.toast(CreateGroupActivity.this, getString(R.string.group_avatar_create_error), Toast.LENGTH_LONG);
                                if (responseBody != null) {
                                    String resp = new String(responseBody);
                                    resp.length();
                                }

                                // A failed attach removes the group created for it when an id was
                                // received; deleteGroup then finishes the activity.
                                if (createdGroup > 0) {
                                    deleteGroup();
                                }
                                pb.setVisibility(View.GONE);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.toast(CreateGroupActivity.this, getString(R.string.group_avatar_create_error), Toast.LENGTH_LONG);
                        pb.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.toast(CreateGroupActivity.this, getString(R.string.group_avatar_create_error), Toast.LENGTH_LONG);
                    // A group just created without its image is rolled back as when setting the
                    // avatar fails; an already shown group (newGroup set) is kept.
                    if (newGroup == null && createdGroup > 0) {
                        deleteGroup();
                    }
                    pb.setVisibility(View.GONE);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pb.setVisibility(View.GONE);
            Utils.toast(this, getString(R.string.group_avatar_create_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Deletes createdGroup and finishes with RESULT_OK whether or not the request succeeds; on
     * failure the id is stored under "group_to_delete" in preferences.
     */
    private void deleteGroup() {
        httpClient.deleteGroup(prefs.getString("token", ""), createdGroup, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                setResult(Activity.RESULT_OK);
                finish();
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prefs.edit().putLong("group_to_delete", createdGroup).apply();
                setResult(Activity.RESULT_OK);
                finish();
                pb.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads createdGroup from the server, marks it administrated, fills the result view with the
     * image from getThumb_800 (ic_def_icon on a load error) and the name, logs the creation, and
     * opens InviteActivity under 55057 with the group as a Parcelable. Setting newGroup here is
     * what turns the next Done into an edit.
     */
    public void showResult() {
        httpClient.getGroup(prefs.getString("token", ""), createdGroup, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    newGroup = JsonParser.parseSingleGroup(resp);
                    newGroup.setAdministrated(true);

                    ImageView iv = (ImageView) findViewById(R.id.ivResult);
                    Glide.with(CreateGroupActivity.this).load(newGroup.getThumb_800()).error(R.drawable.ic_def_icon).into(iv);
                    ((TextView)findViewById(R.id.tvGroupName)).setText(newGroup.getName());
                    pb.setVisibility(View.GONE);

                    Analytics.groupCreated(newGroup, prefs);
                    Intent i = new Intent(CreateGroupActivity.this, InviteActivity.class);

                    i.putExtra("newGroup", true);
                    i.putExtra("group", (Parcelable) newGroup);

                    // Share flags are sent back only when an earlier InviteActivity visit returned
                    // them.
                    if (shareResults != null) {
                        i.putExtra("shareResults", shareResults);
                    }

                    startActivityForResult(i, 55057);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
            }
        });
    }

    private void initSocial() {
        findViewById(R.id.ivFb).setVisibility(View.VISIBLE);
        findViewById(R.id.ivFb).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                shareSocial("com.facebook", "Facebook");
            }
        });

        findViewById(R.id.ivTw).setVisibility(View.VISIBLE);
        findViewById(R.id.ivTw).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                shareSocial("com.twitter", "Twitter");
            }
        });

        findViewById(R.id.ivWa).setVisibility(View.VISIBLE);
        findViewById(R.id.ivWa).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                shareSocial("com.whatsapp", "WhatsApp");
            }
        });

        findViewById(R.id.ivSc).setVisibility(View.VISIBLE);
        findViewById(R.id.ivSc).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                shareSocial("com.snapchat", "Snapchat");
            }
        });
    }

    private void shareSocial(String packageName, String appName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text, newGroup.getName()) + "\n" + sharableLink);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains(packageName)) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(name);

                startActivity(shareIntent);
                return;
            }
        }

        Utils.toast(this, getString(R.string.no_app, appName), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause removes Group_cropped.png, if it exists, from the folder named after the
        // app_name string under the public DCIM directory.
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), getString(R.string.app_name));
        File toWrite = new File(directory.getPath() + File.separator + "Group_cropped.png").getAbsoluteFile();
        if (toWrite.exists()) {
            toWrite.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (findViewById(R.id.result).getVisibility() == View.VISIBLE) {
            finish();
        }
    }

    /**
     * Clearing the translucent-status flag and requesting system bar backgrounds are both needed
     * for the window's status bar color to apply; below Lollipop nothing happens. color is a color
     * resource id, resolved through ContextCompat.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }
}
