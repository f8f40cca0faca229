/*
 * Stand-in for DecoView's DecoEvent (com.hookedonplay.decoviewlib.events.DecoEvent), written from the app's
 * callers: its Builder(endPosition) takes the series index, the delay and the duration.
 * DecoView.addEvent(event) animates the series at index to endPosition.
 */
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    public final int index;
    public final float endPosition;
    public final long delay;
    public final long duration;

    private DecoEvent(Builder builder) {
        index = builder.index;
        endPosition = builder.endPosition;
        delay = builder.delay;
        duration = builder.duration;
    }

    public static class Builder {
        private final float endPosition;
        private int index = 0;
        private long delay = 0;
        private long duration = 1000;

        public Builder(float endPosition) {
            this.endPosition = endPosition;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
