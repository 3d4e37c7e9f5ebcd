/*
 * Admin variant of the pin composer controller: it shows the megaphone button and lets it toggle
 * the broadcast flag held on the hosting CreatePinActivity, then restyles the root, the icon, the
 * send button and the text to match. Both click handlers cast the context to CreatePinActivity, so
 * this controller needs that activity as its context, and the send button passes control to the
 * activity's proceed().
 */
package com.renlavio.android.mobile.bebar.activity.broadcast_controller;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;

public class AdminPinBroadcastController extends PinBroadcastController {

    public AdminPinBroadcastController(Context context, View root) {
        super(context, root);
    }

    @Override
    void prepareLayouts() {
        ibContent.setVisibility(View.VISIBLE);
        ibContent.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ((CreatePinActivity) context).isBroadcast = !((CreatePinActivity) context).isBroadcast;
                redrawUI(((CreatePinActivity) context).isBroadcast);
            }
        });

        btnProcced.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ((CreatePinActivity) context).proceed();
            }
        });
    }

    /**
     * prepareLayouts never calls this, so until the first tap the colours are whatever the layout
     * defines.
     */
    private void redrawUI (boolean isBroadcast) {
        if (isBroadcast) {
            root.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            ibContent.setImageResource(R.drawable.ic_megaphone_white);
            btnProcced.setTextColor(ContextCompat.getColor(context, R.color.white));
            etText.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            ibContent.setImageResource(R.drawable.ic_megaphone_grey);
            btnProcced.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            etText.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
        }
    }
}
