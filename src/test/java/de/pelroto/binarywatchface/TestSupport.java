package de.pelroto.binarywatchface;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.squareup.picasso.Picasso;

import de.pelroto.utils.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Helpers shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Settings and Picasso are process-wide singletons that outlive a test in Robolectric's
     * sandbox; each test starts with fresh ones, bound to its own application.
     */
    static void resetSingletons() throws Exception {
        clearStatic(Settings.class, "settings");
        clearStatic(Picasso.class, "singleton");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Drags the seek bar's thumb to the given fraction of its width and releases it, as a finger does. */
    static void drag(SeekBar bar, float fraction) {
        long time = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float to = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Runs the main looper, with short real waits for background work, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
