/*
 * Adds the member-side controls to the group screen's broadcast banner: a button that expands or
 * collapses the create menu, a close icon that reuses the banner toggle, and a send button for
 * chat messages. All wiring happens in prepareLayouts, which the base constructor calls during
 * construction, and it records menu state on the hosting GroupActivity.
 */
package com.renlavio.android.mobile.bebar.fragment.ui_controller;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.Utils;

public class UserBroadcastController extends IGroupBroadcastController {

    private EditText etMessage;

    private TextView btnSend;

    public UserBroadcastController(View root, Context context) {
        super(root, context);
    }

    @Override
    void prepareLayouts() {
        final View menu = root.findViewById(R.id.createMenu);
        ibContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.getVisibility() == View.GONE) {
                    // Recording the open menu on GroupActivity lets the activity see that the menu
                    // is open; the keyboard is hidden so it does not cover the expanded menu.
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
        });

        btnSend = (TextView) root.findViewById(R.id.sendBtn);
        etMessage = (EditText) root.findViewById(R.id.messageET);

        ivDeleteBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the toggle button's handler, so closing also swaps the icon and saves the
                // hidden flag.
                ibBroadcast.performClick();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkConnected(context)) {
                    String message = etMessage.getText().toString();
                    message = message.trim();

                    // messages longer than 250 characters are not sent
                    if (!message.isEmpty() && message.length() <= 250) {
                        ((GroupActivity) context).chatManager.sendMessage(message);
                        // The field is cleared only after a send, so text that is too long or only
                        // whitespace remains for editing.
                        etMessage.setText("");
                        etMessage.setError(null);
                    }
                } else Utils.toast(context, context.getString(R.string.check_inet), Toast.LENGTH_SHORT);
			}

			;
		});
	}
}
