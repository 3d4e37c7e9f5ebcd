/*
 * Base class for the pin composer controllers. The constructor stores the context and root view,
 * looks up the content button, send button and text field under root, and then calls the subclass
 * hook prepareLayouts.
 */
package com.renlavio.android.mobile.bebar.activity.broadcast_controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renlavio.android.mobile.bebar.R;

public abstract class PinBroadcastController {

    protected View root;
    protected Context context;

    protected ImageButton ibContent;
    protected Button btnProcced;
    protected EditText etText;

    PinBroadcastController(Context context, View root) {
        this.context = context;
        this.root = root;
        // Lookup must run first because subclasses use these views in prepareLayouts. The hook
        // runs inside super construction, before any subclass field initializers.
        initLayouts();
        prepareLayouts();
    }

    private void initLayouts() {
        ibContent = (ImageButton) root.findViewById(R.id.ibContent);
        btnProcced = (Button) root.findViewById(R.id.sendButton);
        etText = (EditText) root.findViewById(R.id.etText);
    }

    abstract void prepareLayouts();
}
