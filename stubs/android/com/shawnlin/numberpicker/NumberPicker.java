// Stand-in for ShawnLin's NumberPicker (not served by any registry): a "+" button, the value in an
// EditText with the app's id np__numberpicker_input, and a "-" button; the value wraps around its range.
// Layouts may set app:np_min, app:np_max and app:np_value when the app declares those attrs.
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {
    private final EditText input;
    private int minValue = 1;
    private int maxValue = 100;
    private int value = 1;
    private OnValueChangeListener listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        String pkg = context.getPackageName();
        // Only np_min, np_max and np_value are read from the layout, while the library's other
        // attributes, such as np_dividerColor, are ignored here.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int name = attrs.getAttributeNameResource(i);
            if (name != 0 && name == getResources().getIdentifier("np_min", "attr", pkg)) {
                minValue = attrs.getAttributeIntValue(i, minValue);
            } else if (name != 0 && name == getResources().getIdentifier("np_max", "attr", pkg)) {
                maxValue = attrs.getAttributeIntValue(i, maxValue);
            } else if (name != 0 && name == getResources().getIdentifier("np_value", "attr", pkg)) {
                value = attrs.getAttributeIntValue(i, value);
            }
        }
        addView(stepButton("+", 1));
        input = new EditText(context);
        input.setId(getResources().getIdentifier("np__numberpicker_input", "id", pkg));
        input.setFocusable(false);
        input.setGravity(Gravity.CENTER);
        addView(input);
        addView(stepButton("-", -1));
        setValue(value);
    }

    private Button stepButton(String label, final int step) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int range = maxValue - minValue + 1;
                int old = value;
                // The value always wraps here, since this stub has no setWrapSelectorWheel to turn
                // wrapping off as the library can.
                setValue(minValue + ((value - minValue + step) % range + range) % range);
                if (listener != null && old != value) {
                    listener.onValueChange(NumberPicker.this, old, value);
                }
            }
        });
        return button;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        maxValue = Math.max(maxValue, minValue);
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        minValue = Math.min(minValue, maxValue);
        setValue(value);
    }

    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(value, maxValue));
        input.setText(String.valueOf(this.value));
    }

    public int getValue() {
        return value;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }
}
