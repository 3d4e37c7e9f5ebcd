/*
 * Callbacks that ChatManager sends to its hosting activity for member changes, online lists,
 * deleted pins, bans, new broadcasts and meet-and-greet mode.
 */
package com.renlavio.android.mobile.bebar.chat;

import com.renlavio.android.mobile.bebar.model.Member;

import java.util.List;

public interface IChatEvents {

    void deletePublication(long id);

    void memberIn(Member user);

    void memberOut(long userId);

    void onlineMembersLoaded(List<Member> members);

    void followerBanned();

    void setNewBroadcast(long broadcastId);

    void setUserMG(Member owner, Member member, int duration);

    void cancelModeMG();
}
