/*
 * Operations a group screen exposes to code holding a reference to it: admin and owner checks, the
 * current group and its admin, paging and swipe control, showing members, banned members or chat,
 * menu state, mention search, and access to the chat and visibility managers.
 */
package com.renlavio.android.mobile.bebar.activity.interfaces;

import android.view.View;

import com.renlavio.android.mobile.bebar.chat.ChatManager;
import com.renlavio.android.mobile.bebar.fragment.FragmentVisibilityManager;
import com.renlavio.android.mobile.bebar.fragment.GroupFeedFragment;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.User;

import java.util.List;

public interface IGroupActivityOps {
    void finishWithResult();
    boolean isAdmin();
    boolean isOwner();
    void deleteFollower();
    GroupFeedFragment getFeedFragment();
    void setMenuBackground(View v);
    void setInMenu(boolean flag);
    void setState(int state);
    void swipeLeft();
    void swipeRight();
    void setPagerEnabled(boolean flag);
    Group getBar();
    void showBannedMembers();
    void showGroupMembers();
    User getAdmin();
    void showGroupChat();
    FragmentVisibilityManager getVisibilityManager();
    List<Member> searchMentioned(String key);
    ChatManager getChatManager();
}
