/*
 * Stand-in for androidx.emoji's EmojiButton (androidx.emoji.widget, as EmojiKeyboardActivity
 * writes it; its key listener casts each key to Button): a plain Button, the device's font draws the emoji.
 */
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class EmojiButton extends Button {

    public EmojiButton(Context context) {
        super(context);
    }

    public EmojiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
