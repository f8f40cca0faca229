/*
 * Stand-in for androidx.emoji's EmojiCompat (androidx.emoji.text.EmojiCompat, not served by any registry
 * reached here): a plain stand-in, the device's font draws the emoji. Only init(config) and the nested
 * Config with setReplaceAll, as WatchDroidApplication calls them.
 */
package androidx.emoji.text;

public class EmojiCompat {

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    /** Guarda la configuración; no carga fuentes ni reemplaza texto. */
    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        return instance;
    }

    public abstract static class Config {

        protected boolean replaceAll;

        protected Config() {
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
