/*
 * Runs a validator method, looked up by name once in the constructor, each time the field's text
 * changes; the watcher only triggers validation and keeps no result.
 */
package com.renlavio.android.mobile.bebar.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Validates a field on every change of its text with the named validateX(EditText) method of
 * the validator.
 */
public class FieldWatcher implements TextWatcher {

    private final EditText field;
    private final Validator validator;
    private final Method method;

    public FieldWatcher(EditText field, String validatorMethodName, Validator validator) {
        this.field = field;
        this.validator = validator;
        try {
            // getMethod finds only public methods, inherited ones included, taking exactly one
            // EditText; a wrong name fails here with IllegalArgumentException rather than on the
            // first keystroke.
            method = validator.getClass().getMethod(validatorMethodName, EditText.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            method.invoke(validator, field);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An exception thrown inside the validator arrives wrapped and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
