/*
 * Stand-in for androidx.emoji's emoji Button (androidx.emoji.widget, obfuscated b_2 as EmojiKeyboardActivity
 * writes it; its key listener casts each key to Button): a plain Button, the device's font draws the emoji.
 */
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class b_2 extends Button {

    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
