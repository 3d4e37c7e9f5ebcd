package com.renlavio.android.mobile.bebar;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.chat.SocketConst;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.utils.GroupsManager;
import com.renlavio.android.mobile.bebar.utils.PrivateChatsManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stand-in backend for a test, points the app's server roots at it and stores a seeded
 * user's session as the missing log-in would have; waits for the app's asynchronous answers.
 */
public final class TestBackend {

    public static BackendServer server;

    /** Starts the stand-in on a free loopback port and signs the seeded user in. */
    public static BackendServer signIn(long userId) throws Exception {
        stop();
        server = BackendServer.start(0);
        point(server.root());
        for (Class<?> c : new Class<?>[]{HttpClient.class, PrivateChatsManager.class, GroupsManager.class})
            reset(c, "instance");
        BeBarApp.groupsManager = GroupsManager.getInstance(RuntimeEnvironment.getApplication());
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

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds (the requests answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets the requests that are under way answer. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
