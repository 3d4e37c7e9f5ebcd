/*
 * Controller for the signed-in user's own profile. Tapping the avatar slides in a larger photo
 * panel, and the change-photo button runs a pick, crop and upload chain. The chain spans two
 * activity results: a gallery chooser (request 22022) returns a URI that is resolved to a path and
 * sent to CropActivity (request 33033), and the "cropped" path that comes back is uploaded.
 * Uploading takes two calls. createAvatar sends the file, and its JSON reply gives a secure_url.
 * setUserAvatar then stores that URL for the user before the local model, preferences and activity
 * are updated. The result callbacks act only on what the hosting activity forwards, and the final
 * update needs a UserProfileActivity context.
 */
package com.renlavio.android.mobile.bebar.activity.profile_controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CropActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.ImageUtils;
import com.renlavio.android.mobile.bebar.utils.PermissionChecker;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileController extends ProfileController {

    private ImageView ivUserAvatar;
    private SharedPreferences prefs;
    private ProgressBar pb;

    /**
     * prepareLayout runs before prefs is assigned. This works because prefs is read only in the
     * upload success callback, long after construction.
     */
    public MyProfileController(Context context, User user, View root) {
        super(context, user, root);
        prepareLayout();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void prepareLayout() {
        pb = (ProgressBar) root.findViewById(R.id.pbProfile);
        ivUserAvatar = (ImageView) root.findViewById(R.id.ivNoteIcon);
        handleUserPhoto();
    }

    private void handleUserPhoto() {
        final ImageView userPhoto = (ImageView) root.findViewById(R.id.ivUserPhoto);
        // Back and dismiss on the photo panel share one listener that passes the tap to the
        // activity's back handling.
        SafeClickListener onSafeClickListener = new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ((Activity) context).onBackPressed();
            }
        };
        root.findViewById(R.id.ibBackPhoto).setOnClickListener(onSafeClickListener);
        root.findViewById(R.id.ibDismissPhoto).setOnClickListener(onSafeClickListener);

        // Slides the photo panel in and loads the larger thumbnail. With an empty avatar the panel
        // opens showing whatever userPhoto already holds.
        root.findViewById(R.id.ivNoteIcon).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Animator.slideLeft(root.findViewById(R.id.photo), context);
                if (!user.getAvatar().isEmpty()) {
                    Glide.with(context.getApplicationContext())
                            .load(user.getThumb_800())
                            .error(R.drawable.ic_def_icon)
                            .into(userPhoto);
                }
            }
        });

        root.findViewById(R.id.ibChangePhoto).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // When checkPermission returns false nothing opens here.
                // onRequestPermissionsResult re-clicks this button once request 44044 is granted.
                if (PermissionChecker.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (Activity)context)) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    ((Activity) context).startActivityForResult(Intent.createChooser(intent,
                            context.getString(R.string.select_picture)), 22022);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks or crops are ignored, and the photo panel stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 22022) {
                Uri selectedImageUri = data.getData();
                Intent i = new Intent(context, CropActivity.class);
                // The URI is turned into a file path because CropActivity receives a path string
                // under "to_crop".
                i.putExtra("to_crop", ImageUtils.getPath(selectedImageUri, context));
                ((Activity) context).startActivityForResult(i, 33033);
                Animator.slideRight(root.findViewById(R.id.photo), context);
            } else if (requestCode == 33033) {
                // Uploads only when the crop returned a "cropped" path; otherwise the result is
                // dropped.
                if (data != null && data.hasExtra("cropped")) {
                    File takenImage = new File(data.getStringExtra("cropped"));
                    uploadUserAvatar(takenImage);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 44044) {
            // An empty grantResults array, as from a cancelled request, counts as denied and
            // slides the panel away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                root.findViewById(R.id.ibChangePhoto).performClick();
            } else {
                Animator.slideRight(root.findViewById(R.id.photo), context);
            }
        }
    }

    /**
     * The progress bar is shown here. It is hidden again by both failure handlers, the JSON error
     * path, the missing-file path and the final success.
     */
    private void uploadUserAvatar(File image) {
        pb.setVisibility(View.VISIBLE);
        final HttpClient httpClient = HttpClient.getInstance(context);
        try {
            httpClient.createAvatar(image, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //image uploaded - get as url and set this url as user avatar
                    if (responseBody != null) {
                        try {
                            String json = new String(responseBody);
                            JSONObject object = new JSONObject(json);
                            // The first reply must be JSON holding a secure_url string. A missing
                            // key throws JSONException and lands in the catch below.
                            final String imageUrl = object.getString("secure_url");
                            httpClient.setUserAvatar(imageUrl, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    //image url is updated on server - we can update user avatar locally
                                    user.setAvatar(imageUrl);
                                    ((UserProfileActivity) context).notifyDataChanged();
                                    // Saves getThumb_800() of the updated user, not the raw
                                    // imageUrl.
                                    prefs.edit().putString("userAvatarUrl", user.getThumb_800()).apply();
                                    handlePhoto();
                                    pb.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    //cannot update user avatar
                                    pb.setVisibility(View.GONE);
                                    Utils.toast(context, context.getString(R.string.error_upload_avatar));
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pb.setVisibility(View.GONE);
                            Utils.toast(context, context.getString(R.string.error_upload_avatar));
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    //cannot upload image
                    pb.setVisibility(View.GONE);
                    Utils.toast(context, context.getString(R.string.error_upload_avatar));
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pb.setVisibility(View.GONE);
            Utils.toast(context, context.getString(R.string.error_upload_avatar));
        }
    }

}
