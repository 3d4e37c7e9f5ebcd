/*
 * Runs an admin's message bar in a group chat, switching it between normal chat and broadcast
 * mode. isBroadcast decides the bar's colours and icon, and which chatManager method the send
 * button calls. When the field has text, the content button toggles broadcast mode. When the field
 * is empty, the button opens or closes the create menu, and typing collapses that menu again.
 * context is cast to GroupActivity everywhere, so it must be one.
 */
package com.renlavio.android.mobile.bebar.fragment.ui_controller;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.fragment.GroupChatFragment;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.Utils;

public class AdminBroadcastController extends IGroupBroadcastController {
    /**
     * false gives the white bar with grey text. true gives the colorPrimary bar with white text
     * and the white megaphone.
     */
    private boolean isBroadcast = false;
    private LinearLayout messageLayout;
    private TextView btnSend;
    private EditText etMessage;
    private GroupChatFragment fragment;

    public AdminBroadcastController(View view, Context context, GroupChatFragment fragment) {
        super(view, context);
        this.fragment = fragment;
    }

    @Override
    void prepareLayouts() {
        final LinearLayout menu = (LinearLayout) root.findViewById(R.id.createMenu);

        messageLayout = (LinearLayout) root.findViewById(R.id.sendMsgLayout);
        btnSend = (TextView) root.findViewById(R.id.sendBtn);
        etMessage = (EditText) root.findViewById(R.id.messageET);

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Outside broadcast mode, the icon is a grey megaphone when there is text and the
                // pin when the field is empty. The first typed character also collapses an open
                // create menu and clears GroupActivity's inMenu and menuBackground so they match.
                // In broadcast mode the icon is always the white megaphone.
                if(!isBroadcast)
                    if (s.length() > 0) {
                        if (menu.getVisibility() == View.VISIBLE) {
                            ((GroupActivity) context).inMenu = false;
                            ((GroupActivity) context).menuBackground = null;
                            Animator.collapseMenuBottom(menu);
                        }
                        ibContent.setImageResource(R.drawable.ic_megaphone_grey);
                    } else
                        ibContent.setImageResource(R.drawable.ic_create_pin);
                else
                    ibContent.setImageResource(R.drawable.ic_megaphone_white);
            }
        });
        // The initial look matches the non-broadcast state that isBroadcast starts in.
        messageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        btnSend.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        etMessage.setBackgroundResource(R.drawable.transp_rect_bottom_grey_line);
        etMessage.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
        ibContent.setImageResource(R.drawable.ic_create_pin);
        ibContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContentClick();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isNetworkConnected(context)) {
                    String message = etMessage.getText().toString();
                    message = message.trim();
                    // The trimmed text must be 1 to 250 characters. Anything else, such as a
                    // 251-character message, is ignored and left in the field.
                    if (!message.isEmpty() && message.length() <= 250) {
                        if (!isBroadcast) {
                            if (!message.isEmpty()) {
                                ((GroupActivity) context).chatManager.sendMessage(message);
                                etMessage.setText("");
                                etMessage.setError(null);
                            }
                        } else {
                            ((GroupActivity) context).chatManager.sendAdminMessage(message);
                            etMessage.setText("");
                            etMessage.setError(null);
                        }
                    }
                } else {
                    // Without a network connection nothing is sent, and the text stays in the
                    // field.
                    Utils.toast(context, context.getString(R.string.check_inet), Toast.LENGTH_SHORT);
                }
            }
        });

        // The delete icon reuses whatever click action ibBroadcast has. It does nothing if
        // ibBroadcast is null.
        ivDeleteBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ibBroadcast != null)
                    ibBroadcast.performClick();
            }
        });
    }

    private void deleteBroadcast() {
        fragment.deleteBroadcast();
    }

    /**
     * With text present, this enters broadcast mode. With an empty field, it toggles the create
     * menu instead. In broadcast mode it leaves the mode, restores the normal colours and picks
     * the icon by whether text remains.
     */
    private void handleContentClick() {
        if(!isBroadcast) {
            if (etMessage.getText().length() > 0) {
                isBroadcast = true;
                ibContent.setImageResource(R.drawable.ic_megaphone_white);
                messageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                btnSend.setTextColor(ContextCompat.getColor(context, R.color.white));
                etMessage.setBackgroundResource(R.drawable.transp_rect_bottom_white_line);
                etMessage.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                handleCreatePin();
            }
        } else {
            isBroadcast = false;
            if(etMessage.getText().length() > 0)
                ibContent.setImageResource(R.drawable.ic_megaphone_grey);
            else
                ibContent.setImageResource(R.drawable.ic_create_pin);

            messageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            btnSend.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            etMessage.setBackgroundResource(R.drawable.transp_rect_bottom_grey_line);
            etMessage.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
        }
    }

    /**
     * Toggles the create menu by its current visibility and keeps GroupActivity's inMenu and
     * menuBackground in step. Opening the menu also hides the keyboard.
     */
    private void handleCreatePin() {
        LinearLayout menu = (LinearLayout) root.findViewById(R.id.createMenu);
        if (menu.getVisibility() == View.GONE) {
            Animator.expandMenuBottom(menu);

            ((GroupActivity) context).inMenu = true;
            ((GroupActivity) context).menuBackground = menu;

            Utils.hideKeyboard(((GroupActivity) context));
        } else {
            Animator.collapseMenuBottom(menu);

            ((GroupActivity) context).inMenu = false;
            ((GroupActivity) context).menuBackground = null;
        }
    }

}
