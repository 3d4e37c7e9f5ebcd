/*
 * Checks form fields one at a time and sets or clears the error shown on each EditText. Each
 * validate method records its field, so hasErrors() can later scan every checked field for a
 * visible error. validateEmail and validatePassword store the last accepted value, and the
 * confirmation checks compare against it, so a field must be validated before its confirmation.
 * The password checks also remember the previous text so they can stay silent until something has
 * been typed.
 */
package com.renlavio.android.mobile.bebar.validator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.Utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends validator class and has the ability to validate user's data
 */
public class UserDataValidator extends Validator {

    public static final String VALIDATE_NAME = "validateName";
    public static final String VALIDATE_SURNAME = "validateSurname";
    public static final String VALIDATE_USERNAME = "validateUsername";
    public static final String VALIDATE_EMAIL = "validateEmail";
    public static final String VALIDATE_EMAIL_CONFIRMATION = "validateConfirmation";
    public static final String VALIDATE_PASS = "validatePassword";
    public static final String VALIDATE_PASS_CONFIRMATION = "validatePasswordConfirmation";

    private static final int NAME_MAX = 50;
    private static final int NAME_MIN = 3;
    private static final int USERNAME_MAX = 30;

    public static final int PASS_MIN = 6;
    public static final int PASS_MAX = 255;

    /**
     * These hold the last values that passed validateEmail and validatePassword, and both start
     * empty.
     */
    private String email = "";
    private String password = "";

    private EditText etConfirm;
    private String lastError;

    /**
     * Text seen on the previous password and confirmation checks. While both this and the current
     * text are empty, no error is set.
     */
    private String prevPassword = "";
    private String prevRepeatPassword = "";


    private boolean hasErrors = true;

    /**
     * Maps each validated field to itself, so a field checked many times is held only once;
     * hasErrors() walks its values.
     */
    private HashMap<Object, EditText> fields = new HashMap<>();


    /**
     * Constructor
     *
     * @param context
     */
    public UserDataValidator(Context context) {
        super(context);
    }

    /**
     * This method sets error in specific filed with a custom error message
     *
     * @param et
     * @param error
     */
    private void setError(EditText et, String error) {
        hasErrors = true;
        et.setError(error);
    }

    /**
     * This method sets error in specific filed with a custom error message and an error icon
     *
     * @param et
     * @param error
     */
    private void setError(EditText et, String error, boolean hasToggle) {
        hasErrors = true;
        lastError = error;
        if (hasToggle) {
            // Insetting by -offset on the left and +offset on the right keeps the icon's width but
            // draws it 35dp further left.
            int offset = Utils.dpToPix(35.0f, context);
            Drawable tmp = ContextCompat.getDrawable(context, R.drawable.ic_input_error);
            // Both drawables get bounds because setError(CharSequence, Drawable) draws the icon
            // with the bounds it already has.
            tmp.setBounds(0, 0, tmp.getIntrinsicWidth(), tmp.getIntrinsicHeight());
            Drawable icon = new InsetDrawable(tmp, -offset, 0, offset, 0);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            icon.setVisible(true, true);
            et.setError(error, icon);
        } else {
            // Without hasToggle, this falls back to the plain overload, which shows the default
            // error icon, or clears the error when given null.
            setError(et, error);
        }
    }

    /**
     * Reads the errors currently shown rather than a stored flag, so a field cleared elsewhere
     * counts as clean. It returns false when no field has been validated yet.
     */
    public boolean hasErrors() {
        boolean hasError = false;
        for (EditText et : fields.values()) {
            if (et.getError() != null) {
                hasError = true;
                break;
            }
        }
        return hasError;
    }

    /**
     * This method validates name of the user given as parameter
     *
     * @param et
     */
    public void validateName(EditText et) {
        hasErrors = false;
        // The field is recorded before it is checked, so hasErrors() sees it even when it passes.
        fields.put(et, et);
        // The text is trimmed, so "  ab " has length 2 and fails the minimum of 3.
        String name = et.getText().toString().trim();
        if (name.length() == 0) {
            setError(et, context.getString(R.string.field_required));
        } else if (name.length() < NAME_MIN) {
            setError(et, context.getString(R.string.short_name));
        } else if (name.length() > NAME_MAX) {
            setError(et, context.getString(R.string.long_name));
        } else {
            setError(et, null);
        }
    }

    /**
     * This method validates surname of the user given as parameter
     *
     * @param et
     */
    public void validateSurname(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        String surname = et.getText().toString().trim();
        if (surname.length() == 0) {
            setError(et, context.getString(R.string.field_required));
        } else if (surname.length() < NAME_MIN) {
            setError(et, context.getString(R.string.short_surname));
        } else if (surname.length() > NAME_MAX) {
            setError(et, context.getString(R.string.long_surname));
        } else {
            setError(et, null);
        }
    }

    /**
     * This method validates username of the user given as parameter
     *
     * @param et
     */
    public void validateUsername(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        // Unlike name and surname, the text is not trimmed here, so spaces count toward the length
        // and then fail the pattern.
        String username = et.getText().toString();
        if (username.length() == 0) {
            setError(et, context.getString(R.string.field_required));
        } else if (username.length() < NAME_MIN) {
            setError(et, context.getString(R.string.short_username));
        } else if (username.length() > USERNAME_MAX) {
            setError(et, context.getString(R.string.long_username));
        } else if (!et.getText().toString().matches("^[A-Za-z0-9_-]{3,30}")) {
            setError(et, context.getString(R.string.invalid_username));
        } else {
            setError(et, null);
        }
    }

    /**
     * This method validates email of the user given as parameter
     *
     * @param et
     */
    public void validateEmail(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        String email = et.getText().toString();
        if (email.isEmpty()) {
            setError(et, context.getString(R.string.field_required));
        } else {
            String ePattern = "^[a-z0-9](\\.?[a-z0-9_-]){0,}@[a-z0-9-]+\\.([a-z]{1,6}\\.)?[a-z]{2,6}$";
            Pattern p = Pattern.compile(ePattern);
            Matcher m = p.matcher(email);
            if (!m.matches()) {
                setError(et, context.getString(R.string.invalid_email));
            } else {
                setError(et, null);
                this.email = email;
            }
        }
    }

    /**
     * This method validates password of the user given as parameter
     *
     * @param et
     */
    public void validatePassword(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        String password = et.getText().toString();
        // Nothing happens while the field is empty now and was empty on the last check. Clearing
        // text that was typed earlier gives the required error.
        if (!prevPassword.isEmpty() || password.length() != 0) {
            if (password.length() == 0) {
                setError(et, context.getString(R.string.field_required), true);
            } else if (password.length() < PASS_MIN) {
                setError(et, context.getString(R.string.short_password, PASS_MIN), true);
            } else if (password.length() > PASS_MAX) {
                setError(et, context.getString(R.string.long_password), true);
            } else {
                // A rejected entry leaves the earlier accepted password in place for the
                // confirmation check.
                this.password = password;
                setError(et, null);
            }
        }
        // The text is saved on every call, valid or not, so the next call knows whether the field
        // held text.
        this.prevPassword = password;
    }

    /**
     * This method validates confirmation password of the user given as parameter
     *
     * @param et
     */
    public void validatePasswordConfirmation(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        String password = et.getText().toString();
        if (!prevRepeatPassword.isEmpty() || password.length() != 0) {
            if (password.length() == 0) {
                setError(et, context.getString(R.string.field_required), true);
            } else if (password.length() < PASS_MIN) {
                setError(et, context.getString(R.string.short_password, PASS_MIN), true);
            } else if (password.length() > PASS_MAX) {
                setError(et, context.getString(R.string.long_password), true);
            } else if (!password.equals(this.password)) {
                setError(et, context.getString(R.string.different_passwords), true);
            } else {
                setError(et, null);
            }
        }
        this.prevRepeatPassword = password;
    }

    /**
     * This method validates email confirmation of the user given as parameter
     *
     * @param et
     */
    public void validateConfirmation(EditText et) {
        hasErrors = false;
        fields.put(et, et);
        this.etConfirm = et;
        String confirm = et.getText().toString();
        // Only exact, case-sensitive equality with the last accepted email is checked.
        if (!confirm.equals(this.email)) {
            setError(et, context.getString(R.string.different_emails));
        } else {
            setError(et, null);
        }
    }

    /**
     * Presets the previous text. A non-empty value makes the next empty validatePassword call show
     * the required error.
     */
    public void setPrevPassword(String password) {
        this.prevPassword = password;
    }
}
