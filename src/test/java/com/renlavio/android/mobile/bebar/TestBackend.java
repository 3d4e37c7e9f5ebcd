package com.renlavio.android.mobile.bebar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.chat.ChatManager;
import com.renlavio.android.mobile.bebar.chat.SocketConst;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.GroupsManager;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;

import org.robolectric.RuntimeEnvironment;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stand-in backend for a test, points the app's server roots at it and stores a seeded
 * user's session as the missing log-in would have; waits for the app's asynchronous answers.
 */
@SuppressWarnings("unchecked")
public final class TestBackend {

    /**
     * Only one server at a time. signIn replaces it, and stop sets it back to null. Tests read its
     * store to check what the app saved.
     */
    public static BackendServer server;
    /**
     * Every activity created since the last stop, so stop can reach the chat managers of the group
     * screens.
     */
    private static final List<Activity> opened = new ArrayList<>();

    /** Starts the stand-in on a free loopback port and signs the seeded user in. */
    public static BackendServer signIn(long userId) throws Exception {
        // Stopping first also covers a second signIn in the same test: the earlier server and its
        // sockets are closed before the new one starts.
        stop();
        // Port 0 lets the system pick a free port, so the real address is only known from
        // server.root().
        server = BackendServer.start(0);
        // The roots are set before the singletons are rebuilt, so new clients only ever see this
        // server's address.
        point(server.root());
        // Clearing these static singletons makes getInstance build them again for this test,
        // instead of keeping ones bound to an earlier server or application.
        for (Class<?> c : new Class<?>[]{HttpClient.class, PrivateChatsManager.class, GroupsManager.class})
            reset(c, "instance");
        // the library's client gives every request one shared HttpContext, so two requests at once can read each
        // other's connection there and one fails with "Connection has been shut down": the tests send one at a time
        HttpClient.getInstance(RuntimeEnvironment.getApplication());
        HttpClient.getClient().setThreadPool(Executors.newSingleThreadExecutor());
        // The app reads followed groups through this static, so it must point at the freshly built
        // manager.
        BeBarApp.groupsManager = GroupsManager.getInstance(RuntimeEnvironment.getApplication());
        // Recording created activities is what lets stop find group screens that tests never
        // destroyed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // commit writes synchronously, so the token is stored before the first screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", server.token(userId)).commit();
        return server;
    }

    public static void point(String root) {
        HttpClient.ROOT = root;
        HttpClient.BASE_URL = root + "/api";
        HttpClient.ROOT_IMG = root + "/";
        HttpClient.ROOT_IMG_M = root + "/";
        SocketConst.HOST_SOCKET = "http://127.0.0.1";
    }

    /** Also closes every chat socket the app or a test opened, so none reconnects to the next server. */
    public static void stop() {
        // a group screen a test left open would otherwise rejoin the next test's chat server
        for (Activity a : opened)
            if (a instanceof GroupActivity && ((GroupActivity) a).chatManager != null) ((GroupActivity) a).chatManager.disconnect();
        // Cleared so the next signIn starts recording from an empty list.
        opened.clear();
        try {
            // IO keeps its socket managers in a static map, so they outlive a test. Without
            // clearing it, the next socket could reuse a manager aimed at the stopped server.
            Field managers = IO.class.getDeclaredField("managers");
            managers.setAccessible(true);
            for (Manager manager : ((Map<String, Manager>) managers.get(null)).values()) {
                Field nsps = Manager.class.getDeclaredField("nsps");
                nsps.setAccessible(true);
                // Every namespace socket of every manager is disconnected, not only the ones the
                // app's chat code holds.
                for (Socket socket : ((Map<String, Socket>) nsps.get(manager)).values()) socket.disconnect();
            }
            ((Map<?, ?>) managers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed field in the socket library shows up as a test error rather than as
            // sockets silently left open.
            throw new IllegalStateException(e);
        }
        ChatManager.getConnections().clear();
        // Null-safe, so stop works before any signIn and when called twice.
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds (the requests answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A hard limit of 60 s, so a condition that never becomes true fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Answers come back on worker threads and post to the main looper. Idling runs those
            // posts before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets the requests that are under way answer. */
    public static void settle() throws Exception {
        // No condition here: 25 rounds of 20 ms give roughly half a second. Use it when the
        // assertion is that something did not happen.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What an adapter tells its list: "all" for everything, "+start x count" and "-start x count". */
    public static List<String> told(RecyclerView.Adapter<?> adapter) {
        // Only notifications sent after this call are recorded. Item changes and moves are not
        // recorded at all.
        List<String> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told.add("all"); }
            @Override public void onItemRangeInserted(int start, int count) { told.add("+" + start + "x" + count); }
            @Override public void onItemRangeRemoved(int start, int count) { told.add("-" + start + "x" + count); }
        });
        return told;
    }

    /** A bare publication with that id. */
    public static Publication pub(long id) {
        // Only the id is set: all numbers are zero and all objects null.
        return new Publication(id, 0, 0, 0, 0, 0, null, null, null);
    }

    /**
     * Sets a static field to null, for any accessibility.
     */
    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
