/*
 * onCreate fills the create-group form from the "group" extra and loads the categories, and
 * onClick routes every button. A new image comes from the gallery (code 22022) or a tapped search
 * result; either one goes through CropActivity (code 33033) and ends in takenImage. Gallery and
 * search image actions pass through withPermission, which keeps the action in pending until
 * storage permission is granted. save validates, sends the edit, then uploads and sets the avatar
 * if one was chosen, and saved copies the answer into group and returns it.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.CategoriesAdapter;
import com.renlavio.android.mobile.bebar.adapter.GalleryAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.ImageSelectedListener;
import com.renlavio.android.mobile.bebar.model.ItemsSelectedListener;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.ImageUtils;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PermissionChecker;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.validator.FieldWatcher;
import com.renlavio.android.mobile.bebar.validator.GroupDataValidator;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the group in "group" on the form of the create screen (name, image, category, whether
 * members may publish) and returns the saved group as "group".
 */
public class EditGroupActivity extends BaseActivity implements View.OnClickListener, ItemsSelectedListener, ImageSelectedListener {

    /**
     * Edited in place by saved and returned to the caller as the result.
     */
    private Group group;
    /**
     * Null until the categories load and one matches the group's category name; save refuses while
     * it is null.
     */
    private Category category;
    private CategoriesAdapter catAdapter;
    private GalleryAdapter gallery;
    private EditText etGroupName, etSearch;
    private TextView tvCategory;
    private View catLayout, searchImage, pb;
    /**
     * The cropped image file; while null, save keeps the current avatar.
     */
    private File takenImage;
    /** The image action waiting for the storage permission. */
    private Runnable pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // Reuses the create screen's layout with its title changed.
        group = getIntent().getParcelableExtra("group");
        ((TextView) findViewById(R.id.textView7)).setText(R.string.ui_edit_group);
        pb = findViewById(R.id.pbGroup);
        catLayout = findViewById(R.id.categories);
        searchImage = findViewById(R.id.imageSearch);
        tvCategory = (TextView) findViewById(R.id.tvChooseCatgory);
        etSearch = (EditText) findViewById(R.id.etSearch);

        etGroupName = (EditText) findViewById(R.id.etGroupName);
        etGroupName.setText(group.getName());
        // Validates the name as it is typed; save reads the error it sets.
        etGroupName.addTextChangedListener(new FieldWatcher(etGroupName, GroupDataValidator.VALIDATE_NAME, new GroupDataValidator(this)));
        ((CheckBox) findViewById(R.id.cbAllowPublish)).setChecked(group.isAllowedToPublish());
        ImageView ivAvatar = (ImageView) findViewById(R.id.ivGroupAvatar);
        ivAvatar.setVisibility(View.VISIBLE);
        Glide.with(this).load(group.getThumb_800()).error(R.drawable.ic_def_icon).into(ivAvatar);

        // One listener for all these buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.ibCancel, R.id.tvDone, R.id.tvChooseImage, R.id.tvChooseCatgory, R.id.tvOk,
                R.id.ibSearch, R.id.ibClear, R.id.tvGallery}) {
            findViewById(id).setOnClickListener(this);
        }
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; other editor actions keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) searchImages();
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        gallery = new GalleryAdapter(this);
        RecyclerView images = (RecyclerView) findViewById(R.id.images);
        images.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        images.setAdapter(gallery);
        loadCategories();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibCancel:
                onBackPressed();
                break;
            case R.id.tvDone:
                save();
                break;
            case R.id.tvChooseImage:
                Utils.hideKeyboard(this);
                Animator.slideUpImageSearch(searchImage, this);
                break;
            case R.id.tvChooseCatgory:
                Utils.hideKeyboard(this);
                Animator.slideUp(catLayout, this);
                break;
            case R.id.tvOk:
                // The same call onBackPressed uses to put a visible panel away.
                Animator.slide(catLayout, this, 1);
                break;
            case R.id.ibSearch:
                searchImages();
                break;
            case R.id.ibClear:
                etSearch.setText("");
                break;
            case R.id.tvGallery:
                // The gallery opens only with storage permission; otherwise the action waits in
                // pending.
                withPermission(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 22022);
                    }
                });
                break;
        }
    }

    private void loadCategories() {
        httpClient.getCategories(new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The adapter exists only after this succeeds. On failure the category stays null,
                // and save will refuse.
                catAdapter = new CategoriesAdapter(EditGroupActivity.this, JsonParser.parseCategories(new String(responseBody), EditGroupActivity.this));
                // Single mode keeps one category chosen.
                catAdapter.isSingleMode = true;
                catAdapter.setItemsSelectedListener(EditGroupActivity.this);
                RecyclerView recycler = (RecyclerView) findViewById(R.id.catRecycler);
                recycler.setLayoutManager(new GridLayoutManager(EditGroupActivity.this, 2));
                recycler.setAdapter(catAdapter);
                // Matched by name; no match leaves category null and the button text unchanged.
                category = catAdapter.getCategoryByName(group.getCategory());
                showCategory();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /** A tap that unselects the chosen category keeps it. */
    @Override
    public void onSelectionChanged(boolean allSelected) {
        // getSelectedItem is the last tapped category.
        if (catAdapter.getSelectedItem().isSelected()) {
            category = catAdapter.getSelectedItem();
            showCategory();
        }
    }

    private void showCategory() {
        // With no category, the button keeps its default look.
        if (category != null) {
            ((GradientDrawable) tvCategory.getBackground()).setColor(category.getColor());
            tvCategory.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvCategory.setText(category.getName());
        }
    }

    private void searchImages() {
        Utils.hideKeyboard(this);
        // Cleared before the empty check, so an empty query also empties the gallery.
        gallery.clear();
        String query = etSearch.getText().toString();
        if (query.isEmpty()) {
            Utils.toast(this, getString(R.string.empty_search), Toast.LENGTH_SHORT);
            return;
        }
        findViewById(R.id.ibClear).setVisibility(View.VISIBLE);
        pb.setVisibility(View.VISIBLE);
        // Only the first page of images is requested.
        httpClient.loadImages(query, 1, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                List<String> images = JsonParser.parseImages(new String(responseBody));
                if (images.isEmpty()) {
                    Utils.toast(EditGroupActivity.this, getString(R.string.nothing_found), Toast.LENGTH_SHORT);
                }
                gallery.addItems(images);
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void imageSelected(final String url) {
        withPermission(new Runnable() {
            @Override
            public void run() {
                // Crops from the url, with the same result code the gallery path uses.
                startActivityForResult(new Intent(EditGroupActivity.this, CropActivity.class).putExtra("url", url), 33033);
            }
        });
    }

    private void withPermission(Runnable action) {
        // Stored even when run at once, so a later grant replays the latest action.
        pending = action;
        if (PermissionChecker.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) action.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing and leaves the action stored.
        if (requestCode == 44044 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pending.run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop changes nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == 22022) {
            Intent i = new Intent(this, CropActivity.class);
            // The gallery Uri is turned into a path and sent to CropActivity as "to_crop".
            i.putExtra("to_crop", ImageUtils.getPath(data.getData(), this));
            startActivityForResult(i, 33033);
        } else if (requestCode == 33033 && data.hasExtra("cropped")) {
            takenImage = new File(data.getStringExtra("cropped"));
            // Closes the image search panel and shows the new avatar before it is uploaded.
            Animator.slide(searchImage, this, 1);
            Glide.with(this).load(takenImage).into((ImageView) findViewById(R.id.ivGroupAvatar));
        }
    }

    /** Saves name, publishing and category, then the new image if one was chosen. */
    private void save() {
        // Covers a name the watcher flagged and an empty name.
        if (etGroupName.getError() != null || etGroupName.getText().length() == 0) {
            Utils.toast(this, getString(R.string.group_name_error), Toast.LENGTH_SHORT);
            return;
        }
        if (category == null) {
            Utils.toast(this, getString(R.string.choose_group_category_error), Toast.LENGTH_SHORT);
            return;
        }
        pb.setVisibility(View.VISIBLE);
        // As on the create screen: 2 lets members publish, 1 does not.
        int publish = ((CheckBox) findViewById(R.id.cbAllowPublish)).isChecked() ? 2 : 1;
        httpClient.editGroup(prefs.getString("token", ""), group.getId(), etGroupName.getText().toString(), publish, category.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The avatar goes up only after the edit succeeds. If the upload then fails, the
                // edit is already saved on the server and the screen stays open.
                if (takenImage == null) {
                    saved(responseBody);
                } else {
                    uploadAvatar();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
                // 409 gets the name message; any other failure gets the general edit message.
                Utils.toast(EditGroupActivity.this, getString(statusCode == 409 ? R.string.group_create_error_name : R.string.group_edit_error), Toast.LENGTH_LONG);
            }
        });
    }

    private void uploadAvatar() {
        try {
            // The file is uploaded first. Its secure_url is then set as the group's avatar, and
            // that call's response is what saved parses.
            httpClient.createAvatar(takenImage, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String imageUrl = new JSONObject(new String(responseBody)).getString("secure_url");
                        httpClient.setGroupAvatar(imageUrl, group.getId(), new AsyncResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                saved(responseBody);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                avatarFailed();
                            }
                        });
                    } catch (JSONException e) {
                        avatarFailed();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    avatarFailed();
                }
            });
        } catch (FileNotFoundException e) {
            // Thrown when the cropped file cannot be opened for upload.
            avatarFailed();
        }
    }

    private void avatarFailed() {
        pb.setVisibility(View.GONE);
        Utils.toast(this, getString(R.string.group_avatar_create_error), Toast.LENGTH_LONG);
    }

    /** Takes name, category and image from the server's answer; the group keeps its other state. */
    private void saved(byte[] responseBody) {
        Group edited = JsonParser.parseSingleGroup(new String(responseBody));
        group.setName(edited.getName());
        group.setCategory(edited.getCategory());
        group.setImage(edited.getImage());
        // Publishing rights come from the checkbox, not from the server's answer.
        group.setAllowedToPublish(((CheckBox) findViewById(R.id.cbAllowPublish)).isChecked());
        // The cast picks the Parcelable overload of putExtra.
        setResult(RESULT_OK, new Intent().putExtra("group", (Parcelable) group));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first, the category panel before the image search, and only
        // then leaves the screen.
        if (catLayout.getVisibility() == View.VISIBLE) {
            Animator.slide(catLayout, this, 1);
        } else if (searchImage.getVisibility() == View.VISIBLE) {
            Animator.slide(searchImage, this, 1);
        } else {
            super.onBackPressed();
        }
    }
}
