/*
 * Stand-in for androidx.emoji's emoji TextView (androidx.emoji.widget, obfuscated b_2 as EmojiKeyboardActivity
 * writes it): a plain TextView, the device's font draws the emoji.
 */
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class b_2 extends TextView {

    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
