/*
 * Static helpers shared across the app: toasts from any thread, keyboard control, server dates and
 * their relative age, compact counters, screen and dp measures, and thin wrappers over system
 * services. parseDate turns each supported server format into UTC epoch milliseconds, and the
 * elapsed-time helpers build on it with 0 as the failure value. The class holds only two constant
 * tables and cannot be instantiated.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Layout;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class Utils {

    // Server dates, tried in order: ISO 8601 with offset ("2017-05-03T12:00:00+0200"; "Z",
    // "+02:00" and fractions of a second are accepted too), then UTC date-times and a plain date.
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    // Username colours in the chats, handed out in turn.
    private static final int[] COLORS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    private Utils() {
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void toast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, int res) {
        toast(context, context.getString(res), Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, int res, int duration) {
        toast(context, context.getString(res), duration);
    }

    public static void toast(final Context context, final String text, final int duration) {
        // Toasts are shown on the main thread; from any other thread the same call is posted to
        // the main looper, so callers need no handler of their own.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused the decor view still supplies a window token, so the keyboard is
        // hidden anyway.
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Server date to epoch milliseconds; 0 for a missing or unparsable value (such as "null").
     */
    public static long parseDate(String date) {
        if (date == null) return 0;
        // Brings the text to what SimpleDateFormat's Z accepts: fractions after the seconds are
        // cut, a trailing Z becomes +0000 and the colon in the offset goes, so
        // "2017-05-03T12:00:00.250+02:00" becomes "2017-05-03T12:00:00+0200", read by the first
        // pattern as 10:00 UTC.
        String s = date.trim().replaceFirst("(:\\d\\d)\\.\\d+", "$1")
                .replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : DATE_FORMATS) {
            // A fresh formatter per pattern and call, since SimpleDateFormat keeps parse state and
            // is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse needs only a leading match, so text after the pattern's fields is ignored.
                return format.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /**
     * "5 min. ago"-style text; anything younger than a minute reads as one minute ago.
     */
    public static String getElapsedTime(long millis, Context context) {
        long now = System.currentTimeMillis();
        // The clamp also turns a date in the future into "1 min. ago", and the minute resolution
        // drops seconds.
        return DateUtils.getRelativeTimeSpanString(Math.min(millis, now - DateUtils.MINUTE_IN_MILLIS), now,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * As above for a raw server date; returns "null" when the date cannot be read.
     */
    public static String getElapsedTime(String date, Context context) {
        long millis = parseDate(date);
        // A date at exactly the epoch start also reads as unreadable here, since 0 is the failure
        // value.
        return millis == 0 ? "null" : getElapsedTime(millis, context);
    }

    public static int dpToPix(float dp, Context context) {
        // The cast truncates: at density 1.5, 10.3 dp gives 15.45 and so 15 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int screenWidth() {
        // Resources.getSystem() needs no context and reports the system's display metrics; the
        // overloads read the given context's resources instead.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Compact counter: 999, 1.2K, 35K, 2.5M, 1.1B.
     */
    public static String handleCounts(long count) {
        if (count < 1000) return String.valueOf(count);
        String[] units = {"K", "M", "B"};
        int unit = -1;
        double value = count;
        // Divides by 1000 until below 1000 or at B, so 5,000,000,000,000 ends as "5000B".
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // Below 10 one decimal is kept, floored rather than rounded: 1250 gives 1.2K and 1999
        // gives 1.9K; from 10 up the fraction is dropped, so 35600 gives 35K and 999999 gives
        // 999K.
        String number = value < 10 ? String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10) : String.valueOf((long) value);
        // Drops a zero decimal, so 2000 reads "2K" rather than "2.0K".
        return number.replace(".0", "") + units[unit];
    }

    /**
     * Full count with the locale's grouping separators: 1,234,567.
     */
    public static String handleCountsFull(long count) {
        // Grouping follows the default locale, so the separator may be a dot or a space instead.
        return NumberFormat.getIntegerInstance().format(count);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever an active network is reported; its connected state is not checked.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Settings for the embedded YouTube players.
     */
    public static void prepareWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The autoplay setter exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Focus is requested with a null listener, so the app hears of no focus changes;
     * freeAudioFocus abandons with the same null listener.
     */
    public static void requestAudioFocus(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void freeAudioFocus(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
    }

    public static void textToClipboard(String label, String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static int[] getColors(Context context) {
        // A copy, so callers cannot change the shared palette.
        return COLORS.clone();
    }

    public static <T> List<List<T>> chopped(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // Steps by size: seven items with size 3 give parts of 3, 3 and 1, and an empty list gives
        // no parts; size must be above zero or i never advances.
        for (int i = 0; i < list.size(); i += size) {
            // Each part is copied, so it stays valid when the source list changes later.
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /**
     * The entries in ascending order of their values (equal values keep the map's order).
     */
    public static <K, V extends Comparable<? super V>> Set<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });
        // The LinkedHashSet keeps the sorted order; a null value would already have thrown in
        // compareTo.
        return new LinkedHashSet<>(entries);
    }

    /**
     * Shrinks the content to the part of the window the soft keyboard leaves visible, for
     * full-screen activities where adjustResize has no effect.
     */
    public static void makeActivityResizble(Activity activity) {
        final View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout pass always sets the height.
            private int previousHeight;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                int height = visible.bottom - visible.top;
                // Acting only on a change stops a loop: requestLayout triggers another global
                // layout, which then finds the same height and does nothing.
                if (height != previousHeight) {
                    int full = content.getRootView().getHeight();
                    // More than a quarter of the root hidden counts as an open keyboard: with a
                    // 1920 px root and 1100 px visible, 820 exceeds 480 and the content takes 1100
                    // px; a 70 px status bar alone stays below and restores MATCH_PARENT.
                    content.getLayoutParams().height = full - height > full / 4 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
                    content.requestLayout();
                    previousHeight = height;
                }
            }
        });
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static boolean isApplicationSentToBackground(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        // Looks only at the topmost task: true when its top activity belongs to another package,
        // false for an empty list.
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    public static boolean isEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // Checks only the last line's ellipsis, and gives false before the first layout, while
        // getLayout is null.
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * A dialog at 90% of the screen width on a transparent background.
     */
    public static void adjustDialog(Window window, Context context) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On a 1080 px wide screen the dialog is 972 px wide; its height follows the content.
        window.setLayout((int) (screenWidth(context) * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
