package com.elratro.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Replacement for the number picker widget of the outside com.elratro.numberpicker library, which
 * no package registry serves: the members the app calls, handed on to the framework's
 * {@link android.widget.NumberPicker}.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int start, int end) {
        setMinValue(start);
        setMaxValue(end);
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    public int getCurrent() {
        return getValue();
    }
}
