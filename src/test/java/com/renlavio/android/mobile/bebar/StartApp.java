package com.renlavio.android.mobile.bebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.utils.GroupsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): runs the stand-in server in-process, signs a seeded user in (-Dbebar.user, default 1),
 * launches the app's launcher activity as a user would, lets it load, prints the texts on the screen and saves a
 * screenshot as ${bebar.build}/home.png (target/home.png by default). The home screen tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        // Signs in before launching, so the app starts with a stored session.
        TestBackend.signIn(Long.getLong("bebar.user", 1L));
        try {
            Activity home = launch();
            View root = home.getWindow().getDecorView();
            until(() -> {
                View grid = root.findViewById(R.id.followRecycler);
                // Waits for both the visible grid with more than one row and the followed groups
                // being known.
                return grid != null && grid.isShown() && ((RecyclerView) grid).getChildCount() > 1
                        && !GroupsManager.getInstance(home).getFollowedGroups().isEmpty();
            });
            run(3000);
            // The bitmap has the root's size. setup() has laid it out by now.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap)); // a drawing pass ends the pager's scroll to its page
            run(500);
            // A second drawing after 500 ms captures the page once the scroll has settled.
            root.draw(new Canvas(bitmap));
            System.out.println("Screen of " + home.getClass().getSimpleName() + ":\n  " + String.join("\n  ", texts(root, true)));
            File out = new File(System.getProperty("bebar.build", "target"), "home.png");
            // The build directory may not exist yet.
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            // Stops the server even when waiting timed out or the launch failed.
            TestBackend.stop();
        }
    }

    /** Starts the activity that the launcher starts, with the launcher's intent. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent. It is passed on so the activity sees the same intent as
        // from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and showing.
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
    }

    /** The host's fragment of the given class, once the app has added it (the pager comes after the token check). */
    public static <T extends Fragment> T fragment(FragmentActivity host, Class<T> type) throws Exception {
        // Waits first, then returns the first fragment of that class.
        until(() -> host.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        for (Fragment f : host.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lets the app run for about the given time: the main looper's clock and the server's real time. */
    public static void run(long millis) throws InterruptedException {
        // In 50 ms steps: the looper clock moves 50 ms while a 5 ms real sleep lets the server's
        // threads answer. run(3000) makes 60 steps, about 300 ms of sleep. 120 ms rounds up to 3
        // steps.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the app until the condition holds (at most 60 s of real time). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The limit is real time. Each round advances the looper by 100 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            run(100);
        }
    }

    /** The non-empty texts of the shown TextViews under v (only those inside the window if onScreen). */
    public static List<String> texts(View v, boolean onScreen) {
        List<String> out = new ArrayList<>();
        // Hidden views are skipped along with their children. With onScreen, so are views with no
        // visible part in the window.
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && !((TextView) v).getText().toString().trim().isEmpty())
            out.add(((TextView) v).getText().toString().trim().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), onScreen));
        return out;
    }
}
