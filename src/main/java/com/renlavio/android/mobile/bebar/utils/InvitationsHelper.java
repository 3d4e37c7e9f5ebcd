/*
 * Sends one invitation text to many users as a chain of HTTP requests, one chunk at a time. A
 * background task collects user ids and chunks them, and the success callback of each request
 * starts the next chunk. Chunks of users without a chat go first through
 * sendInvitationsWithoutChats, and any chat ids the server returns are recorded in
 * PrivateChatsManager. The id chunks then go through sendInvitations, and listeners hear
 * invitationsSent when the chain ends. partsIndex, invitation and the chunk lists are instance
 * fields, so a second sendInvitations before the first chain ends resets the same state.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     Sends invitations to a list of users.
 * </p>
 */
public class InvitationsHelper {

    private HttpClient httpClient;
    private String invitation;
    /**
     * Kept for the PrivateChatsManager lookup inside the response callbacks.
     */
    private Context context;
    private List<InvitationsSentListener> sentListeners;

    public InvitationsHelper(Context context) {
        this.context = context;
        httpClient = HttpClient.getInstance(context);
    }

    /**
     * Starts sending invitations to the given list of users, in chunks.
     *
     * @param users
     *          The list of the users to be invited.
     * @param invitation
     *          The content of the invitation.
     */
    public void sendInvitations(final List<User> users, String invitation) {

        // Stored in a field because every chunk's request, sent from a callback, reads it.
        this.invitation = invitation;
        // Restarts the chain at the first chunk.
        partsIndex = 0;

        //collecting the users info first

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                users_id = new ArrayList<>();
                usersWithNoChat = new ArrayList<>();

                for(User u : users) {
                    users_id.add(u.getId());
                }

                // Chunk sizes passed to Utils.chopped are 7 for the no-chat phase and 10 for the
                // existing-chat phase.
                parts_users = Utils.chopped(usersWithNoChat, 7);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(usersWithNoChat.size() > 0) {
                    sendInvNoChats(parts_users.get(0));
                } else {
                    // parts_chats is filled only here, when no no-chat chunk goes first;
                    // sendInvNoChats checks it for null before switching phases.
                    parts_chats = Utils.chopped(users_id, 10);
                    if(parts_chats.size() > 0) {
                        sendInvExisting(parts_chats.get(0));
                    } else if(sentListeners != null) {
                        // Nobody to invite: nothing remains to be sent
                        for(InvitationsSentListener listener : sentListeners) {
                            listener.invitationsSent();
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts sending invitations to the given users, in chunks.
     *
     * @param users
     *          The users to be invited.
     * @param invitation
     *          The content of the invitation.
     */
    public void sendInvitations(Map<Long, User> users, String invitation) {
        // Copies the map's values into a new list; keys are dropped, and the order follows the
        // map's iteration order.
        sendInvitations(new ArrayList<>(users.values()), invitation);
    }

    public void addSentListener(InvitationsSentListener sentListener) {
        // A null listener is ignored and the list is created on first use. Duplicates are kept, so
        // a listener added twice is notified twice.
        if(sentListener != null) {
            if(sentListeners == null) {
                sentListeners = new ArrayList<>();
            }
            sentListeners.add(sentListener);
        }
    }

    /**
     * One counter serves both phases; it is reset to 0 at each sendInvitations and when switching
     * from no-chat chunks to existing-chat chunks.
     */
    private int partsIndex = 0;
    /**
     * Chunk lists written by the background task and read by the request callbacks.
     */
    List<List<Long>> parts_chats;
    List<List<Long>> parts_users;
    List<Long> users_id;
    List<Long> usersWithNoChat;

    private void sendInvNoChats(List<Long> users) {
        httpClient.sendInvitationsWithoutChats(invitation, users, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Incremented before parsing, so partsIndex - 1 names the chunk that was just
                // sent.
                partsIndex++;

                String resp = new String(responseBody);

                try {
                    JSONArray responses = new JSONArray(resp);
                    // Response object i is paired by position with user i of the chunk, starting
                    // from 1. Example: for chunk [a, b, c] and three objects, objects 1 and 2 map
                    // to b and c. Extra objects past the chunk's end raise
                    // IndexOutOfBoundsException, which is ignored.
                    for(int i = 1; i < responses.length(); i++) {
                        JSONObject response = responses.getJSONObject(i);
                        // Only objects carrying num_followers are recorded, and their "id" is
                        // stored as the chat id.
                        if(response.has("num_followers"))
                            try {
                                PrivateChatsManager.getInstance(context).addChat(parts_users.get(partsIndex - 1).get(i), response.getLong("id"));
                            } catch (IndexOutOfBoundsException ignored) {}
                    }

                } catch (JSONException ignored) {}

                // Example: with 2 no-chat chunks and 3 chat chunks, the second success leaves
                // partsIndex at 2, equal to the size. The counter resets to 0 and parts_chats[0]
                // is sent.
                if(partsIndex < parts_users.size()) {
                    sendInvNoChats(parts_users.get(partsIndex));
                } else if(partsIndex == parts_users.size() && parts_chats != null && parts_chats.size() > 0) {
                    partsIndex = 0;
                    sendInvExisting(parts_chats.get(partsIndex));
                } else if(sentListeners != null && sentListeners.size() > 0) {
                    // Invitations sent to everybody
                    for (InvitationsSentListener listener : sentListeners) {
                        listener.invitationsSent();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure only logs the body; no further chunk is sent and listeners are not
                // notified.
                if(responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Inv fail", resp);
                }
            }
        });
    }

    private void sendInvExisting(List<Long> users) {
        httpClient.sendInvitations(invitation, users, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                partsIndex++;
                if(responseBody != null) {
                    String resp = new String(responseBody);
                    resp.length();
                }

                // Sends the next chunk until the last one succeeds; then partsIndex equals the
                // size and listeners are told.
                if(partsIndex < parts_chats.size()) {
                    sendInvExisting(parts_chats.get(partsIndex));
                } else if(partsIndex == parts_chats.size() && sentListeners != null && sentListeners.size() > 0) {
                    // Invitations sent to everybody
                    for(InvitationsSentListener listener : sentListeners) {
                        listener.invitationsSent();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure ends the chain here: remaining chunks are skipped, and listeners get
                // the same invitationsSent call as on success.
                if(sentListeners != null && sentListeners.size() > 0) {
                    for(InvitationsSentListener listener : sentListeners) {
                        listener.invitationsSent();
                    }
                }
            }
        });
    }

    /**
     * The callback carries no arguments, so a listener cannot tell a completed run from one cut
     * short by a failure in the existing-chat phase.
     */
    public interface InvitationsSentListener {
        void invitationsSent();
    }
}
