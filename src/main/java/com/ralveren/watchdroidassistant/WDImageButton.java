/*
 * An ImageButton subclass whose three constructors only pass their arguments on, so it acts as a
 * plain ImageButton, including when inflated from XML.
 */
package com.ralveren.watchdroidassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class WDImageButton extends ImageButton {

    public WDImageButton(Context context) {
        super(context);
    }

    public WDImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
