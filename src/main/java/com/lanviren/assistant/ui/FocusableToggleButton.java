/*
 * Extends ToggleButton so that each pressed-state change made through setPressed is passed to one
 * optional listener, registered with setOnPressedButtonListener, after the base class has applied
 * it.
 */
package com.lanviren.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

/**
 * A ToggleButton that notifies a listener whenever its pressed state changes.
 *
 */
public class FocusableToggleButton extends ToggleButton {

    public interface OnPressedButtonListener{
        public void onPressedButton(View v, boolean isPress);
    }

    private OnPressedButtonListener pressedButtonListener = null;

    public FocusableToggleButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public FocusableToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusableToggleButton(Context context) {
        super(context);
    }

    @Override
    public void setPressed(boolean isPressed) {
        // The base state is updated first, so a listener that reads isPressed() sees the new
        // value.
        super.setPressed(isPressed);
        if(pressedButtonListener != null){
            pressedButtonListener.onPressedButton(this, isPressed);
        }
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setOnPressedButtonListener(OnPressedButtonListener listener){
        this.pressedButtonListener = listener;
    }

}
