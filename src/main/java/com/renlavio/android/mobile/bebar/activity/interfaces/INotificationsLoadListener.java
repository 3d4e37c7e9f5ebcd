/*
 * Callback that receives counts once notifications or messages have loaded.
 */
package com.renlavio.android.mobile.bebar.activity.interfaces;

public interface INotificationsLoadListener {
    void onNotificationsLoaded(int counter);
    void onMessagesLoaded(int counter);
}
