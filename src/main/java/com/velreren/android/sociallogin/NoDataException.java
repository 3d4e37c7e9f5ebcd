/*
 * Checked exception thrown when a requested value was never set.
 */
package com.velreren.android.sociallogin;

public class NoDataException extends Exception {

    public NoDataException(String msg) {
        super(msg);
    }
}
