package com.renlavio.android.mobile.bebar.validator;

import android.content.Context;

/**
 * This class is the abstract validator and defines a context class member
 */
public abstract class Validator {

    protected Context context;

    /**
     * Package-private, so only validators in this package can subclass it.
     */
    Validator(Context context) {
        this.context = context;
    }
}
