/*
 * Stand-in for androidx.emoji's BundledEmojiCompatConfig (androidx.emoji.bundled): an EmojiCompat.Config
 * that bundles no font here (the device's font draws the emoji).
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
        super();
    }
}
