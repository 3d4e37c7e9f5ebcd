/*
 * Custom View that decodes a GIF with android.graphics.Movie and animates it letterboxed inside
 * its bounds. Each loadGif overload replaces mMovie and clears movieBitmap. The file, raw-resource
 * and asset forms decode on the calling thread, while the URL form downloads and decodes on an
 * AsyncTask pool thread and reports back on the main thread. onDraw rebuilds the scaled bitmap
 * whenever movieBitmap is null, then either advances the frame by uptime and invalidates itself
 * again or holds frame 0. Registered OnGifLoadingListener objects receive start, progress, success
 * and failure calls through the notify helpers.
 */
package com.solnerio.android.gifplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RawRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GifView extends View {
    /**
     * Off-screen canvas backed by movieBitmap; each frame is drawn here at the GIF's native size
     * before being scaled onto the view.
     */
    Canvas movieCanvas;
    /**
     * src covers the whole GIF frame and dst is the letterboxed area in view coordinates, both
     * computed by scale().
     */
    Rect src, dst;
    /**
     * Null means the scaled geometry is stale, and onDraw then calls scale() to rebuild it, so the
     * loaders and onConfigChanged null it instead of recomputing.
     */
    Bitmap movieBitmap;
    private Movie mMovie;
    /**
     * Uptime in milliseconds when the current loop started; 0 means not yet started, so the next
     * playing onDraw takes the current time.
     */
    private long movieStart;
    /**
     * Requested playback state, set from the autoplay attribute or by play() and stop().
     */
    private boolean shouldPlay = false;
    /**
     * Reflects which branch the last onDraw took rather than shouldPlay, so it changes only after
     * a redraw.
     */
    private boolean isPlaying = false;
    private Context context;
    /**
     * Created on the first add and set back to null by removeListeners, which is why every notify
     * helper checks for null.
     */
    private List<OnGifLoadingListener> onGifLoadingListeners;

    public GifView(Context context) {
        super(context);
        this.context = context;
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttrs(attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttrs(attrs);
    }

    /**
     * autoplay defaults to false when the attribute is absent; the one-argument constructor never
     * calls this, so views built in code stay stopped until play().
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray styledAttr = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .GifView, 0, 0);
        shouldPlay = styledAttr.getBoolean(R.styleable.GifView_autoplay, false);
    }

    public void addOnGifLoadingListener(OnGifLoadingListener onGifLoadingListener) {

        if (onGifLoadingListeners == null) {
            onGifLoadingListeners = new ArrayList<>();
        }
        onGifLoadingListeners.add(onGifLoadingListener);

    }

    public void removeListeners() {
        if (onGifLoadingListeners != null) {
            onGifLoadingListeners.clear();
            onGifLoadingListeners = null;
        }
    }

    /**
     * Decodes on the calling thread, notifying start before opening the file and failure only if
     * the file cannot be opened.
     */
    public void loadGif(File gifFile) {
        notifyStart();
        InputStream stream;
        try {
            stream = new FileInputStream(gifFile);
            mMovie = Movie.decodeStream(stream);
            // Clearing the bitmap makes the next onDraw call scale() for the new movie's size.
            movieBitmap = null;
            invalidate();
            notifySuccess();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyFail();
        }
    }

    /**
     * Same flow as the File overload, but any exception while opening or decoding the resource
     * leads to notifyFail.
     */
    public void loadGif(@RawRes int resId, Context context) {
        notifyStart();
        InputStream iStream;
        try {
            iStream = context.getResources().openRawResource(resId);
            mMovie = Movie.decodeStream(iStream);
            movieBitmap = null;
            invalidate();
            notifySuccess();
        } catch (Exception e) {
            notifyFail();
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other loaders this returns at once; start is not notified up front but from
     * onProgressUpdate when a progress value of 0 is published.
     */
    public void loadGif(String url) {
        // Clearing mMovie first means onPostExecute sees null unless this download decodes, and
        // onDraw draws nothing in the meantime.
        mMovie = null;
        movieBitmap = null;

        final AsyncTask<String, Integer, Void> loadGifAsyncTask = new AsyncTask<String, Integer, Void>() {
            // Last published percentage; starting at -1 lets the first computed value, even 0, be
            // published.
            private int progress = -1;
            // Set when the non-OK path has already posted notifyFail, so onPostExecute does not
            // report the failure a second time.
            private boolean failureNotified = false;

            @Override
            protected Void doInBackground(String... sUrl) {
                InputStream input;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // doInBackground runs off the main thread, so the failure callback is
                        // posted to the main looper.
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                notifyFail();
                            }
                        };
                        mainHandler.post(myRunnable);
                        failureNotified = true;
                        return null;

                    }

                    // getContentLength returns -1 when the length is unknown, and the fileLength
                    // check below then publishes no progress.
                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int nRead;
                    long total = 0;
                    byte[] data = new byte[4096];

                    while ((nRead = input.read(data)) != -1) {
                        outputStream.write(data, 0, nRead);
                        total += nRead;
                        // Example: fileLength 20000 and total 4096 give 409600 / 20000 = 20,
                        // published only if above the last value, so each percentage is reported
                        // at most once and in rising order.
                        int tmp = (int) (total * 100 / fileLength);
                        if (fileLength > 0 && tmp > progress) {
                            progress = tmp;
                            publishProgress(progress);
                            Log.d("Progress", "" + progress);
                        }
                    }
                    byte[] gifbytes = outputStream.toByteArray();
                    // Decoded on the background thread; onPostExecute reports success only if this
                    // produced a Movie, and failure otherwise.
                    mMovie = Movie.decodeByteArray(gifbytes, 0, gifbytes.length);
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // A 0 is published only when the first chunk is under 1% of the file; otherwise
                // listeners get progress without a start call.
                if (values[0] == 0)
                    GifView.this.notifyStart();
                GifView.this.notifyProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mMovie != null) {
                    GifView.this.notifySuccess();
                    // Redraw so onDraw scales and draws the newly decoded movie.
                    invalidate();
                } else if (!failureNotified) {
                    // The download failed or its bytes did not decode into a movie
                    GifView.this.notifyFail();
                }
            }
        };
        // The thread pool executor lets this download run in parallel with other AsyncTasks
        // instead of queuing on the serial default executor.
        loadGifAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }

    /**
     * The name is opened from the given context's AssetManager; only an IOException is reported as
     * failure.
     */
    public void loadGif(String fileName, Context context) {
        InputStream is;
        AssetManager assManager = context.getAssets();
        notifyStart();
        try {
            is = assManager.open(fileName);
            mMovie = Movie.decodeStream(is);
            movieBitmap = null;
            invalidate();
            notifySuccess();
        } catch (IOException e) {
            notifyFail();
            e.printStackTrace();
        }
    }

    /**
     * Fits the GIF inside the view, keeping its aspect ratio, and centres it on the other axis.
     * Both outer branches make the same choice: a view relatively wider than the GIF is filled in
     * height, otherwise in width. Example: a 400x200 view and a 100x100 GIF give gifRatio 1 and
     * vRatio 2, so left = (400 - 200) / 2 = 100 and dst = (100, 0, 300, 200).
     */
    private void scale() {
        int left, top, right, bottom;
        float vh = this.getHeight();
        float vw = this.getWidth();
        float h = mMovie.height();
        float w = mMovie.width();
        float gifRatio = w / h;
        float vRatio = vw / vh;
        if (vw > vh) {
            if (vRatio > gifRatio) {
                left = (int) ((vw - (vh * gifRatio)) / 2);
                top = 0;
                right = (int) (left + vh * gifRatio);
                bottom = (int) vh;

            } else {
                left = 0;
                top = (int) ((vh - (vw / gifRatio)) / 2);
                right = (int) vw;
                bottom = (int) (top + vw / gifRatio);
            }
        } else {
            if (vRatio < gifRatio) {
                left = 0;
                top = (int) ((vh - (vw / gifRatio)) / 2);
                right = (int) vw;
                bottom = (int) (top + vw / gifRatio);
            } else {
                left = (int) ((vw - (vh * gifRatio)) / 2);
                top = 0;
                right = (int) (left + vh * gifRatio);
                bottom = (int) vh;

            }
        }

        dst = new Rect(left, top, right, bottom);
        // The bitmap holds one frame at native size; drawBitmap with src and dst does the scaling.
        movieBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
        movieCanvas = new Canvas(movieBitmap);
        src = new Rect(0, 0, mMovie.width(), mMovie.height());


    }


    public void play() {
        shouldPlay = true;
        // Invalidating starts the onDraw loop, which keeps itself going while shouldPlay is true.
        invalidate();

    }

    public void stop() {
        // Resetting to 0 makes the next play() restart from frame 0 rather than resume.
        movieStart = 0;
        shouldPlay = false;
    }

    /**
     * Forces scale() to run again for the new view size and restarts playback from the first
     * frame, even if the view was stopped before.
     */
    public void onConfigChanged() {
        stop();
        movieBitmap = null;
        play();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            if (movieBitmap == null)
                scale();
            int duration = mMovie.duration();
            // Movie reports 0 for some images, such as single-frame ones; 1000 keeps the modulo
            // below from dividing by zero.
            if (duration == 0) {
                duration = 1000;
            }


            if (shouldPlay) {
                long nowTime = SystemClock.uptimeMillis();
                if (movieStart == 0) {
                    movieStart = (int) nowTime;
                }

                // Example: started at 5000, now 7300, duration 1000 gives frame time 300, so
                // playback loops.
                int relTime = (int) ((nowTime - movieStart) % duration);
                // Clears to transparent before the new frame is drawn.
                canvas.drawColor(0);
                isPlaying = true;
                mMovie.setTime(relTime);
                mMovie.draw(movieCanvas, 0, 0);
                canvas.drawBitmap(movieBitmap, src, dst, null);

                // Requesting another draw from inside onDraw keeps the animation running until
                // stop() clears shouldPlay.
                invalidate();
                super.onDraw(canvas);
            } else {
                isPlaying = false;
                // While stopped, the first frame is shown as a still.
                mMovie.setTime(0);
                mMovie.draw(movieCanvas, 0, 0);
                canvas.drawBitmap(movieBitmap, src, dst, null);
            }
        }
    }

    private void notifyStart() {
        if (onGifLoadingListeners != null && onGifLoadingListeners.size() > 0) {
            for (OnGifLoadingListener onGifLoadingListener : onGifLoadingListeners) {
                onGifLoadingListener.onLoadingStarted();
            }
        }
    }

    private void notifySuccess() {
        if (onGifLoadingListeners != null && onGifLoadingListeners.size() > 0) {
            for (OnGifLoadingListener onGifLoadingListener : onGifLoadingListeners) {
                onGifLoadingListener.onLoadingFinished();
            }
        }
    }

    private void notifyProgress(int progress) {
        if (onGifLoadingListeners != null && onGifLoadingListeners.size() > 0) {
            for (OnGifLoadingListener onGifLoadingListener : onGifLoadingListeners) {
                onGifLoadingListener.onLoading(progress);
            }
        }
    }

    private void notifyFail() {
        if (onGifLoadingListeners != null && onGifLoadingListeners.size() > 0) {
            for (OnGifLoadingListener onGifLoadingListener : onGifLoadingListeners) {
                onGifLoadingListener.onLoadingFailed();
            }
        }
    }
}
