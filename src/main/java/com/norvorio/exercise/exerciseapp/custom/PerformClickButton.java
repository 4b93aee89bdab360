/*
 * AppCompatButton with the three standard view constructors, so it can be created from code or
 * inflated from XML, with or without a default style attribute.
 */
package com.norvorio.exercise.exerciseapp.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class PerformClickButton extends AppCompatButton {
    public PerformClickButton(Context context) {
        super(context);
    }

    public PerformClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PerformClickButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Delegates entirely to the superclass, so click listeners and the returned value behave
     * exactly as in AppCompatButton.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
