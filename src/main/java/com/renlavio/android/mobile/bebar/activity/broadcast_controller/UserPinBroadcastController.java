/*
 * Non-admin variant of the pin composer controller: it hides the broadcast toggle and applies
 * fixed non-broadcast colours. It sends taps on the send button to CreatePinActivity's proceed(),
 * so the context must be that activity.
 */
package com.renlavio.android.mobile.bebar.activity.broadcast_controller;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;

public class UserPinBroadcastController extends PinBroadcastController {

    public UserPinBroadcastController(Context context, View root) {
        super(context, root);
    }

    @Override
    void prepareLayouts() {
        ibContent.setVisibility(View.GONE);

        root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // The icon is set even though the button is gone, and the colours match the grey
        // non-broadcast state that AdminPinBroadcastController draws.
        ibContent.setImageResource(R.drawable.ic_megaphone_grey);
        btnProcced.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        etText.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));

        btnProcced.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ((CreatePinActivity) context).proceed();
            }
        });
    }
}
