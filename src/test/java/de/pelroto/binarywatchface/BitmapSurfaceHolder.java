/*
 * Implements SurfaceHolder over an in-memory ARGB_8888 bitmap, so a watch face engine can be
 * handed a surface and the tests can read each frame pixel by pixel. Each lockCanvas wraps the
 * same bitmap in a new Canvas. unlockCanvasAndPost only counts the frame, and the other holder
 * methods do nothing or return fixed answers.
 */
package de.pelroto.binarywatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The surface that the tests, as the Wear OS host, hand to the watch face: a bitmap. */
class BitmapSurfaceHolder implements SurfaceHolder {
    /**
     * Every canvas draws into this one bitmap, so it always holds the latest frame, and the tests
     * read it directly.
     */
    final Bitmap bitmap;
    /**
     * Goes up by one on each unlockCanvasAndPost; the tests take the difference across a clock
     * advance to count the frames drawn.
     */
    int framesPosted;

    BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored, so a partial redraw still gets a canvas over the whole
        // bitmap.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        framesPosted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        // Reports the bitmap's own size, for example 0, 0, 320, 320 for the holder that the face
        // tests create.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
