/*
 * Image helpers: resolve a Uri to a file path, decode a photo file, downscale bitmaps whose longer
 * side exceeds 1500 px, and write bitmaps to disk. rotatePhoto and scaleBitmap both read the EXIF
 * orientation tag and pass the bitmap through rotateBitmap for 90, 180 or 270 degrees. Any other
 * orientation value leaves the bitmap as decoded. scaleBitmap writes JPEG and reads the file back,
 * while saveImage writes PNG.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * A null uri returns null. When the resolver gives no cursor, the uri's own path part is
     * returned instead.
     */
    public static String getPath(Uri uri, Context context) {
        String strReturn = null;

        if(uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if(cursor != null) {
                // Writes the cursor's rows to the log before reading them.
                DatabaseUtils.dumpCursor(cursor);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row's DATA value is used.
                cursor.moveToFirst();
                strReturn = cursor.getString(column_index);
            } else
                strReturn = uri.getPath();
        }

        return strReturn;
    }

    public static Bitmap rotatePhoto(File imagem, Context mContext) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        // RGB_565 stores 2 bytes per pixel instead of 4, halving memory for the full-size decode.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(imagem.getAbsolutePath(), opt);
            // Throws when decoding failed, triggering the downsampled retry
            bitmap.getWidth();
        } catch (NullPointerException e) {
            // The retry decodes at half width and half height, a quarter of the pixels. This path
            // returns at once, without EXIF rotation.
            try {
                opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;

                bitmap = BitmapFactory.decodeFile(imagem.getAbsolutePath(), opt);
                return bitmap;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        ExifInterface ei = null;
        try {
            ei = new ExifInterface(imagem.getPath());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        assert ei != null;
        // A file without the tag yields ORIENTATION_UNDEFINED, which matches no case, so the
        // bitmap is returned unrotated.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                break;
        }

        return bitmap;
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Applies the rotation matrix with filtering to produce a new bitmap; for 90 and 270 its
        // width and height are swapped relative to the source.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap source, File imageOut, int maxSize) {

        // Only images with a side over 1500 px are touched; smaller ones come back unchanged and
        // nothing is written to imageOut.
        if(source.getWidth() > 1500 || source.getHeight() > 1500) {
            int max = 0;
            if (source.getWidth() > source.getHeight()) max = source.getWidth();
            else max = source.getHeight();
            // Scales the longer side to 1500 and keeps the aspect ratio. Example: 4000x1000 gives
            // divider 2.667, so nw = 1500 and nh = (int) 375.0 = 375.
            double divider = max / 1500d;
            int nw = (int) (source.getWidth() / divider);
            int nh = (int) (source.getHeight() / divider);
            source = Bitmap.createScaledBitmap(source, nw, nh, false);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imageOut.getAbsolutePath());
                // JPEG at quality 90 is written to imageOut, replacing the in-memory result with
                // what the file holds.
                source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Reload the written file and apply its EXIF orientation
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inDither = true;

                // The finally block runs whether or not the file could be opened, so the returned
                // bitmap is whatever decoding imageOut now yields.
                source = BitmapFactory.decodeFile(imageOut.getAbsolutePath(), opt);
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(imageOut.getAbsolutePath());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                assert ei != null;
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        source = rotateBitmap(source, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        source = rotateBitmap(source, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        source = rotateBitmap(source, 270);
                        break;
                }
            }
        }

        return source;
    }

    public static void saveImage(Bitmap img, File imageOut) {
        // Deletes any existing file first; whether the delete succeeded is not checked.
        if (imageOut.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imageOut.delete();
        }
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(imageOut);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether compress ran or opening failed; out
            // stays null in the latter case.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
