/*
 * Stand-in for DecoView's DecoEvent (com.hookedonplay.decoviewlib.events.DecoEvent), written from the app's
 * callers under the names they use: nested b_2 = DecoEvent.Builder(endPosition) with r = setIndex,
 * p = setDelay, q = setDuration, o = build. DecoView.b(event) animates the series at index to endPosition.
 */
package com.hookedonplay.decoviewlib.c;

public class a_2 {

    public final int index;
    public final float endPosition;
    public final long delay;
    public final long duration;

    private a_2(b_2 builder) {
        index = builder.index;
        endPosition = builder.endPosition;
        delay = builder.delay;
        duration = builder.duration;
    }

    /** DecoEvent.Builder */
    public static class b_2 {
        private final float endPosition;
        private int index = 0;
        private long delay = 0;
        private long duration = 1000;

        public b_2(float endPosition) {
            this.endPosition = endPosition;
        }

        /** setIndex */
        public b_2 r(int index) {
            this.index = index;
            return this;
        }

        /** setDelay */
        public b_2 p(long delay) {
            this.delay = delay;
            return this;
        }

        /** setDuration */
        public b_2 q(long duration) {
            this.duration = duration;
            return this;
        }

        /** build */
        public a_2 o() {
            return new a_2(this);
        }
    }
}
