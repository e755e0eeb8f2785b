package de.pelroto.binarywatchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import com.squareup.picasso.Picasso;

import de.pelroto.utils.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Settings and Picasso are process-wide singletons that outlive a test in Robolectric's
     * sandbox; each test starts with fresh ones, bound to its own application.
     */
    public static void resetSingletons() throws Exception {
        // The names must match the private static fields in those classes; if they are renamed,
        // this throws NoSuchFieldException.
        clearStatic(Settings.class, "settings");
        clearStatic(Picasso.class, "singleton");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, null);
    }

    /**
     * Touches the seek bar at the given fraction of its track, as a finger does: ACTION_DOWN,
     * ACTION_MOVE (which drags the thumb) or ACTION_UP (which releases it).
     */
    static void touch(SeekBar bar, int action, float fraction) {
        long time = SystemClock.uptimeMillis();
        // Maps the fraction onto the track between the paddings, e.g. padding 16 on both sides and
        // width 360 with 0.6 give 16 + 0.6 * 328 = 212.8.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, bar.getHeight() / 2f, 0));
    }

    /** Drags the seek bar's thumb from its middle to the given fraction and releases it. */
    static void drag(SeekBar bar, float fraction) {
        // Pressing at the middle first moves the thumb there before the drag.
        touch(bar, MotionEvent.ACTION_DOWN, 0.5f);
        touch(bar, MotionEvent.ACTION_MOVE, fraction);
        // Released where the move ended, so the release does not shift the thumb.
        touch(bar, MotionEvent.ACTION_UP, fraction);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Bitmap render(View view) {
        // createBitmap throws when the width or height is 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a solid image of that colour as a PNG file. */
    static File writeImage(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writePng(bitmap, file);
    }

    static File writePng(Bitmap bitmap, File file) throws Exception {
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /** True if the file starts with the PNG signature. */
    static boolean isPng(File file) throws Exception {
        // Checks only the first 4 of the signature's 8 bytes; a file shorter than that gives
        // false.
        byte[] head = new byte[4];
        try (FileInputStream stream = new FileInputStream(file)) {
            return stream.read(head) == 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
        }
    }

    /** Runs the main looper, with short real waits for background work, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds: 10 s of looper time and at least 4 s of real sleep before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // A real sleep, because background threads do not advance with the looper.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
