/*
 * Stand-in for Wear OS's WatchFaceStyle (Wear OS isn't available here): the style a watch face
 * asks the host for. Only the members that the watch face calls.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private final int cardPeekMode;
    private final int backgroundVisibility;
    private final boolean showSystemUiTime;

    private WatchFaceStyle(int cardPeekMode, int backgroundVisibility, boolean showSystemUiTime) {
        this.cardPeekMode = cardPeekMode;
        this.backgroundVisibility = backgroundVisibility;
        this.showSystemUiTime = showSystemUiTime;
    }

    public static class Builder {
        private int cardPeekMode = PEEK_MODE_SHORT;
        private int backgroundVisibility = BACKGROUND_VISIBILITY_INTERRUPTIVE;
        private boolean showSystemUiTime = true;

        /**
         * This stub ignores the service, unlike Wear OS, where the built style takes the watch
         * face's component from it.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            cardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(cardPeekMode, backgroundVisibility, showSystemUiTime);
        }
    }
}
