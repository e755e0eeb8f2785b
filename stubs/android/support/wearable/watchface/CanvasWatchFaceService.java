/*
 * Stand-in for Wear OS's CanvasWatchFaceService (Wear OS isn't available here): a WallpaperService
 * whose Engine keeps what the host last reported (visibility, ambient mode) and draws a frame
 * through onDraw on the surface that the host handed to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private boolean inAmbientMode;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        /**
         * Ignores the style, which Wear OS passes on to the host.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        /** Draws a frame now, if there is a surface to draw on. */
        public void invalidate() {
            if (surfaceHolder == null) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, surfaceHolder.getSurfaceFrame());
            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
