package com.renlavio.android.mobile.bebar.validator;

import android.content.Context;
import android.widget.EditText;

import com.renlavio.android.mobile.bebar.R;

/**
 * This class extends validator class and has the ability to validate Group's data
 */
public class GroupDataValidator extends Validator {
    public static final String VALIDATE_NAME = "validateName";
    private static final int NAME_MAX = 43;
    private static final int NAME_MIN = 3;
    /**
     * Starts true and is cleared at the start of each validateName call; set again only when an
     * error message is given.
     */
    public boolean hasErrors = true;

    /**
     * This method sets error in specific filed with a custom error message
     *
     * @param et
     * @param error
     */
    private void setError(EditText et, String error) {
        if (error != null) {
            hasErrors = true;
        }
        et.setError(error);
    }

    /**
     * Constructor
     *
     * @param context
     */
    public GroupDataValidator(Context context) {
        super(context);
    }

    /**
     * This method validates name of the group given as parameter
     *
     * @param et
     */
    public void validateName(EditText et) {
        // Reset first so that a valid name leaves hasErrors false, since setError only sets it for
        // a non-null error.
        hasErrors = false;
        // Trimmed length is checked, so surrounding spaces do not count toward the 3 to 43
        // character range.
        String name = et.getText().toString().trim();
        if (name.length() == 0) {
            setError(et, context.getString(R.string.field_required));
        } else if (name.length() < NAME_MIN) {
            setError(et, context.getString(R.string.short_group_name));
        } else if (name.length() > NAME_MAX) {
            setError(et, context.getString(R.string.long_group_name));
        } else {
            setError(et, null);
        }
    }
}
