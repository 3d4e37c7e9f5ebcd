package com.renlavio.android.mobile.bebar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.ImageUtils;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.LockableScrollView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;

public class CropActivity extends BaseActivity {

    private FrameLayout crop;
    private ImageViewTouch image;
    private ImageView mask;
    private LockableScrollView scroll;
    private Bitmap bitmap;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        scroll = (LockableScrollView) findViewById(R.id.scrollView4);

        prepareViews();

        showImage();

        initButtons();
    }

    private void prepareViews() {
        int side = Utils.screenWidth(this);
        crop = (FrameLayout) findViewById(R.id.cropLayout);
        image = (ImageViewTouch) findViewById(R.id.image);
        image.setDoubleTapEnabled(false);
        mask = (ImageView) findViewById(R.id.mask);

        // The crop frame is a square the width of the screen, matching the mask bitmap size.
        crop.getLayoutParams().width = Utils.screenWidth(this);
        crop.getLayoutParams().height = Utils.screenWidth(this);
        crop.requestLayout();

        // Square overlay tinted with the mask colour, with a transparent circle cut out for the crop area
        Bitmap maskBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint eraser = new Paint();
        eraser.setColor(0xFFFFFFFF);
        // CLEAR mode makes the circle fully transparent whatever the paint colour, punching the
        // hole in the tinted overlay.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setAntiAlias(true);
        maskBitmap.eraseColor(0);
        maskCanvas.drawColor(ContextCompat.getColor(this, R.color.mask));
        maskCanvas.drawCircle(side / 2, side / 2, side / 2 - Utils.dpToPix(20, this), eraser);
        maskCanvas.drawBitmap(maskBitmap, 0, 0, null);
        mask.setImageBitmap(maskBitmap);
    }

    private void showImage() {
        findViewById(R.id.pbCrop).setVisibility(View.VISIBLE);
        // Takes either a local file path ("to_crop") or a remote "url". A local file is decoded at
        // full size and rotated by its EXIF orientation, because BitmapFactory does not apply that
        // tag.
        if (getIntent().getExtras().containsKey("to_crop")) {
            bitmap = BitmapFactory.decodeFile(getIntent().getExtras().getString("to_crop"));
            try {
                ExifInterface ei = new ExifInterface(getIntent().getExtras().getString("to_crop"));
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three pure rotations are handled; flipped and transposed orientations
                // are shown as stored.
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateImage(bitmap, 270);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            image.setImageBitmap(bitmap);
            // The zoom is posted so it runs after the view has been laid out with the new bitmap.
            image.post(new Runnable() {
                @Override public void run() {
                    image.zoomTo(1.5f, 200);
                    findViewById(R.id.pbCrop).setVisibility(View.GONE);
                    findViewById(R.id.ibOk).setVisibility(View.VISIBLE);
                }
            });
        } else if (getIntent().getExtras().containsKey("url")) {
            Glide.with(this).load(getIntent().getExtras().getString("url")).listener(new RequestListener<String, GlideDrawable>() {
                @Override public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    image.post(new Runnable() {
                        @Override public void run() {
                            image.zoomTo(1.5f, 200);
                            findViewById(R.id.pbCrop).setVisibility(View.GONE);
                            findViewById(R.id.ibOk).setVisibility(View.VISIBLE);
                        }
                    });
                    return false;
                }
            }).error(R.drawable.ic_def_icon).into(image);
        }

        // Disables the outer scroll view while a finger is on the image, so pan and zoom gestures
        // are not taken by the scroll container. Returning false lets the image view still handle
        // the touch.
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scroll.setScrollingEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        scroll.setScrollingEnabled(true);
                        break;
                }
                return false;
            }
        });
    }

    private void initButtons() {
        // OK stays hidden until the image is shown and zoomed, and is hidden again on tap so a
        // crop cannot be started twice.
        findViewById(R.id.ibOk).setVisibility(View.GONE);
        findViewById(R.id.ibOk).setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                findViewById(R.id.ibOk).setVisibility(View.GONE);
                cropImage();
            }
        });
        findViewById(R.id.ibCancel).setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                onBackPressed();
            }
        });
    }

    private void cropImage() {
        // The mask is hidden and a white background set before snapshotting, so the saved image
        // holds only the picture, with white where it does not cover the frame.
        mask.setVisibility(View.GONE);
        crop.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        crop.buildDrawingCache();
        int offset = Utils.dpToPix(20, this);
        Bitmap cropped = crop.getDrawingCache();
        // Trims the 20 dp margin on every side, leaving the square around the mask circle.
        cropped = Bitmap.createBitmap(cropped, offset, offset, cropped.getWidth() - offset * 2, cropped.getHeight() - offset * 2);

        findViewById(R.id.pbCrop).setVisibility(View.VISIBLE);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                getString(R.string.app_name));
        // Always writes to the same file name, so each crop replaces the previous one.
        File toWrite = new File(dir.getPath() + File.separator + "Group_cropped" + ".png").getAbsoluteFile();
        try {
            dir.mkdirs();
            toWrite.createNewFile();
        } catch (IOException e) {
            // No file to return: the caller gets no path.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ImageUtils.saveImage(cropped, toWrite);

        Intent res = new Intent();
        res.putExtra("cropped", toWrite.getPath());
        // Returns the saved path under "cropped" to the caller.
        setResult(RESULT_OK, res);
        finish();
    }

    @Override public void onBackPressed() {
        // Back always asks for confirmation; leaving returns RESULT_CANCELED.
        new AlertDialog.Builder(CropActivity.this, R.style.AlertDialogCustom).setTitle(getString(R.string.exit)).setMessage(getString(R.string.want_to_leave)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    private Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
