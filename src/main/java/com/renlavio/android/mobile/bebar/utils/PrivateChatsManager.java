/*
 * Keeps a disk cache of private chats keyed by user id, plus unread-message totals in the default
 * shared preferences. cachePrivateChats starts a paged download only when a token is stored and
 * the last refresh is more than ten minutes old. loadPrivateChatsList then requests one page per
 * call and calls itself again from the success callback, collecting chats into allChats and
 * summing unread counts. When the last page arrives, or a request fails, the collected map is
 * written through Serializer, timestamps are stored and the callback gets null. The getters and
 * updaters read the cache file through a weak reference, so the loaded map can be reclaimed and is
 * reread when needed.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.PrivateChatItem;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateChatsManager {

    private SharedPreferences prefs;
    private HttpClient httpClient;

    private Context context;

    /**
     * Collects chats during one download run. It is created by cachePrivateChats and set back to
     * null when the run ends, which is why each use checks for null.
     */
    private HashMap<Long, PrivateChatItem> allChats;
    /**
     * Holds the map read from the cache file. Because the reference is weak, each accessor rereads
     * the file whenever the map has been collected.
     */
    private WeakReference<HashMap<Long, PrivateChatItem>> knownChats;

    private int currentPage = 0;
    /**
     * -1 means the page count is not known yet; it is filled in from the first response of a run.
     */
    private int pagesTotal = -1;
    private static long unreadCount = 0;

    private static PrivateChatsManager instance;

    private PrivateChatsManager(Context ctx) {

        this.context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        httpClient = HttpClient.getInstance(ctx);

    }

    public static PrivateChatsManager getInstance(Context ctx) {

        // The context from the first call is kept for the life of the process; contexts passed
        // later are ignored.
        if (instance == null) instance = new PrivateChatsManager(ctx);
        return instance;

    }

    public void cachePrivateChats() {
        cachePrivateChats(null);
    }

    public void cachePrivateChats(final Handler.Callback callback) {

        // 1000 * 60 * 10 is 600000 ms. If the last refresh stored t, a new download starts only
        // once the current time passes t + 600000.
        if (!prefs.getString("token", "").isEmpty() &&
                System.currentTimeMillis() - 1000 * 60 * 10 > prefs.getLong("chats_update_time", 0)) {

            allChats = new HashMap<>();
            currentPage = 0;
            pagesTotal = -1;

            loadPrivateChatsList(callback);
        }
        else if (callback != null) callback.handleMessage(null);

    }

    public void loadPrivateChatsList(final Handler.Callback callback) {

        if (currentPage == 0) {
            unreadCount = 0;
        }

		currentPage += 1;

        // Ends the run once the page counter passes the known total. If the first response gave
        // -1, the total stays -1, so the second call (page 2 > -1) lands here: the unread count is
        // stored, but no chat cache is written.
        if (currentPage != 1 && currentPage > pagesTotal) {

            prefs.edit().putLong("messages_num", unreadCount)
                    .putLong("msg_update_time", System.currentTimeMillis())
                    .apply();

            unreadCount = 0;
            if (callback != null) callback.handleMessage(null);
            return;
        }

        httpClient.getLastMessFriendsList(prefs.getString("token", ""), currentPage, new AsyncResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (responseBody != null) {
                    String resp = new String(responseBody);

                    // Only the first response of a run sets the page count; later pages reuse it.
                    if (pagesTotal < 0) {
                        pagesTotal = JsonParser.getPagesTotal(resp);
                    }

                    JsonParser.parsePrivateChats(resp, new JsonParser.OnListParsedListener<PrivateChatItem>() {
                        @Override
                        public void onDataParsed(List<PrivateChatItem> parsedList) {

                            for (PrivateChatItem privateChat : parsedList) {
                                if (allChats != null) {
                                    // Entries are keyed by user id, so a later page's entry for
                                    // the same user replaces the earlier one.
                                    allChats.put(privateChat.getUser().getId(), privateChat);
                                }
                                unreadCount += privateChat.getUnreadCount();
                            }

                            // With pagesTotal 3, pages 1 and 2 recurse and page 3 finishes the run
                            // here.
                            if (currentPage >= pagesTotal && pagesTotal != -1) {

                                if (allChats != null) Serializer.saveChatsCache(allChats, context);

                                prefs.edit().putLong("chats_update_time", System.currentTimeMillis()).apply();

                                if (allChats != null) {
                                    allChats.clear();
                                    allChats = null;
                                }
                                System.gc();

                                prefs.edit().putLong("messages_num", unreadCount)
                                        .putLong("msg_update_time", System.currentTimeMillis())
                                        .apply();

                                unreadCount = 0;

                                if (callback != null) callback.handleMessage(null);
                            } else loadPrivateChatsList(callback);
                        }
                    });
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A failed page still saves whatever earlier pages collected, as long as there is
                // at least one chat. The unread total is stored either way, so the callback always
                // follows.
                if (allChats != null && allChats.size() > 0) {

                    Serializer.saveChatsCache(allChats, context);

                    prefs.edit().putLong("chats_update_time", System.currentTimeMillis()).apply();

                    allChats.clear();
                    allChats = null;
                }

                prefs.edit().putLong("messages_num", unreadCount)
                        .putLong("msg_update_time", System.currentTimeMillis())
                        .apply();

                unreadCount = 0;

                if (callback != null) callback.handleMessage(null);
            }
        });
    }

	public List<PrivateChatItem> getChats() {

        // This load-if-cleared step repeats in every accessor. The map is read again after the
        // null check because the weak reference can be cleared between the two get calls.
        if (knownChats == null || knownChats.get() == null) {
            knownChats = new WeakReference<>(Serializer.getChatsCache(context));
        }

        Map<Long, PrivateChatItem> chats = knownChats.get();

        // Returns a fresh list built from the cached values, so changing the list does not touch
        // the cache.
        return (chats != null ? new ArrayList<>(chats.values()) : null);

	}

	public PrivateChatItem getChat(long userId) {

        if (knownChats == null || knownChats.get() == null) {
            knownChats = new WeakReference<>(Serializer.getChatsCache(context));
        }

        Map<Long, PrivateChatItem> chats = knownChats.get();

		return (chats != null && chats.containsKey(userId) ? chats.get(userId) : null);

	}

	/**
	 * Inserts or replaces the entry under the item's own user id, starting from an empty map if
	 * nothing is loaded, then rewrites the whole cache file.
	 */
	public void updateChat(PrivateChatItem privateChat) {

        if (knownChats == null || knownChats.get() == null) {
            knownChats = new WeakReference<>(Serializer.getChatsCache(context));
        }

        HashMap<Long, PrivateChatItem> chats = knownChats.get();
        if (chats == null)
            chats = new HashMap<>();

		chats.put(privateChat.getUser().getId(), privateChat);
		Serializer.saveChatsCache(chats, context);

	}

	/**
	 * Replaces an entry only if userId is already cached; otherwise nothing is changed or written.
	 */
	public void updateChat(PrivateChatItem privateChat, long userId) {

        if (knownChats == null || knownChats.get() == null) {
            knownChats = new WeakReference<>(Serializer.getChatsCache(context));
        }

        HashMap<Long, PrivateChatItem> chats = knownChats.get();

		if (chats != null && chats.containsKey(userId)) {

			chats.put(userId, privateChat);
			Serializer.saveChatsCache(chats, context);

		}

	}

	/**
	 * Only replaces an existing entry for the item's user id. An unknown user leaves the cache and
	 * the file untouched.
	 */
	public void addChat(PrivateChatItem privateChat) {

        if (knownChats == null || knownChats.get() == null) {
            knownChats = new WeakReference<>(Serializer.getChatsCache(context));
        }

        HashMap<Long, PrivateChatItem> chats = knownChats.get();

		if (chats != null && chats.containsKey(privateChat.getUser().getId())) {

			chats.put(privateChat.getUser().getId(), privateChat);
			Serializer.saveChatsCache(chats, context);

		}

	}

	/**
	 * Creates an enabled item holding only the chat id, stores it under userId (replacing any
	 * existing entry) and saves.
	 */
	public void addChat(long userId, long chatId) {

		if (knownChats == null || knownChats.get() == null) {
			knownChats = new WeakReference<>(Serializer.getChatsCache(context));
		}

		HashMap<Long, PrivateChatItem> chats = knownChats.get();
        if (chats == null)
            chats = new HashMap<>();
		PrivateChatItem newChat = new PrivateChatItem(chatId);
		newChat.setEnabled(true);
		chats.put(userId, newChat);

		Serializer.saveChatsCache(chats, context);

	}

	/**
	 * Merges each item under its user id and saves once. A null list writes nothing.
	 */
	public void addChats(List<PrivateChatItem> chatsList) {

		if (knownChats == null || knownChats.get() == null) {
			knownChats = new WeakReference<>(Serializer.getChatsCache(context));
		}

		HashMap<Long, PrivateChatItem> chats = knownChats.get();

		if (chats != null && chatsList != null) {
			for (PrivateChatItem chat : chatsList) {
				chats.put(chat.getUser().getId(), chat);
			}
			Serializer.saveChatsCache(chats, context);
		}

	}

	/**
	 * Reads "messages_num_group", a separate counter from the "messages_num" total written by the
	 * download.
	 */
	public long countPrivateChatsWithUnread() {
		return prefs.getLong("messages_num_group", 0);
	}

	public void changePrivateChatsWithUnread(int difference) {
        // Clamped at zero: a stored 2 with difference -5 becomes 0, not -3.
        long dest = prefs.getLong("messages_num_group", 0) + difference;
        if (dest <= 0) dest = 0;
		prefs.edit().putLong("messages_num_group", dest).apply();
	}

	public void setPrivateChatsWithUnread(int count) {
		// Overwrites the value without clamping, so a negative count is stored as given.
		prefs.edit().putLong("messages_num_group", count).apply();
	}

}
