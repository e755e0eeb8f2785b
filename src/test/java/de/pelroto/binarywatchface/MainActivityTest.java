/*
 * Tests of the watch face service, MainActivity, driven the way the Wear OS host drives it. The
 * clock is fixed at 09:37:48 UTC. startFace creates the service, asks it for its engine, hands the
 * engine a 320 by 320 BitmapSurfaceHolder and sends the low-bit ambient property. Frames are read
 * from the holder's bitmap: assertDots checks the colour at each dot centre, and count tallies one
 * colour within a band of rows. Other checks cover ambient mode, a peeking card, battery and
 * background image drawing, the once-a-second tick and the registering of the time zone and
 * battery receivers.
 */
package de.pelroto.binarywatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import de.pelroto.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

/** The face's own calls to System.currentTimeMillis follow Robolectric's clock, as the host's do. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.pelroto.binarywatchface")
public class MainActivityTest {
    /** 09:37:48 UTC, 14 November 2023. */
    private static final long NOW = 1699954668000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private Settings settings;
    private CanvasWatchFaceService.Engine engine;
    private BitmapSurfaceHolder surface;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // UTC keeps NOW at 09:37:48 whatever the machine's time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Sets Robolectric's clock, which the face reads through System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(NOW);
        settings = Settings.getInstance(app);
    }

    /** Creates the watch face as the Wear OS host does and hands it a 320x320 surface. */
    private void startFace(boolean lowBitAmbient) {
        CanvasWatchFaceService face = Robolectric.buildService(MainActivity.class).create().get();
        // The engine is called directly from here on, in place of a host.
        engine = face.onCreateEngine();
        surface = new BitmapSurfaceHolder(320, 320);
        engine.onCreate(surface);
        Bundle properties = new Bundle();
        // The property is sent in every case, so each test chooses explicitly whether low-bit
        // ambient is on.
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        engine.onPropertiesChanged(properties);
    }

    private Bitmap frame() {
        // The bitmap is read right after invalidate, so the tests expect the frame to have been
        // drawn by then.
        engine.invalidate();
        return surface.bitmap;
    }

    /** Checks the dot at each column and row centre: lit, unlit, or hidden (background). */
    private static void assertDots(Bitmap frame, String[] columns, int left, int size, int margin, int on, int off) {
        for (int column = 0; column < columns.length; column++) {
            for (int row = 0; row < 4; row++) {
                char dot = columns[column].charAt(row);
                // A '1' expects the lit colour, a '0' the unlit colour, and any other character
                // the black background.
                int expected = dot == '1' ? on : dot == '0' ? off : Color.BLACK;
                // With left 75, size 20 and margin 10, column 0 is centred at x 85 and column 5 at
                // 235; 75 is where the 170-wide block of six columns is centred on 320.
                int x = left + column * (size + margin) + size / 2;
                // The block of four rows is centred on y 160. With size 20 and margin 10, it
                // starts at 160 - 55 = 105, so row 0 is centred at 115 and row 3 at 205.
                int y = 160 - (4 * size + 3 * margin) / 2 + row * (size + margin) + size / 2;
                assertEquals("column " + column + " row " + row, Integer.toHexString(expected), Integer.toHexString(frame.getPixel(x, y)));
            }
        }
    }

    /**
     * Counts exact matches of the colour in the rows from top up to, but not including, bottom.
     */
    private static int count(Bitmap frame, int color, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void interactiveFrameDrawsTheBinaryTimeWithDateAndTime() {
        startFace(false);
        engine.onVisibilityChanged(true);
        Bitmap frame = frame();
        // 09:37:48 as columns H H M M S S, top row first; 'x' marks the unused dots, hidden by default.
        assertDots(frame, new String[] {"xx00", "1001", "x011", "0111", "x100", "1000"}, 75, 20, 10,
                settings.colorDotsOn, settings.colorDotsOff);
        // The decimal date above the dots and the decimal time below them.
        assertTrue(count(frame, settings.colorDecimalText, 60, 105) > 0);
        assertTrue(count(frame, settings.colorDecimalText, 215, 245) > 0);
        // White belongs to the ambient paints, so none may appear here.
        assertEquals(0, count(frame, Color.WHITE, 0, 320));
    }

    @Test
    public void batteryShadowAndBackgroundImageShowWhenPresent() throws Exception {
        // The image is written before the face starts, so the face can find it on disk.
        TestSupport.writeImage(new File(settings.backgroundImagePath), 16, 16, Color.RED);
        settings.drawShadow = true;
        startFace(false);
        engine.onVisibilityChanged(true);
        // The broadcast is sticky and the looper is run, so the registered battery receiver gets
        // level 40 before the frame is drawn.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap frame = frame();

        // The battery colour is looked for only in rows 230 and below.
        assertTrue(count(frame, settings.colorBattery, 230, 320) > 0);
        assertTrue(count(frame, settings.colorShadow, 0, 320) > 1000);
        // The red image shows under the black background colour at alpha 125.
        int corner = frame.getPixel(1, 1);
        // Black at alpha 125 over red leaves 255 × (1 − 125/255) = 130 in the red channel, within
        // 2.
        assertEquals(Integer.toHexString(corner), 255 - 125, Color.red(corner), 2);
        assertEquals(0, Color.green(corner));
    }

    @Test
    public void ambientFrameUsesTheAmbientPaintsWithoutSecondsOrShadow() {
        settings.drawShadow = true;
        startFace(true);
        engine.onVisibilityChanged(true);
        // Entering ambient mode draws a frame, so the bitmap is read without calling frame().
        engine.onAmbientModeChanged(true);
        Bitmap frame = surface.bitmap;
        // Unlit ambient dots are outlines, so their centres show the background.
        assertDots(frame, new String[] {"xxxx", "1xx1", "xx11", "x111"}, 105, 20, 10, Color.WHITE, Color.BLACK);
        assertEquals(0, count(frame, settings.colorShadow, 0, 320));
        assertEquals(0, count(frame, settings.colorDotsOn, 0, 320));
        // With low-bit ambient on, the dot paint loses anti-aliasing, and leaving ambient mode
        // must give it back.
        assertFalse(settings.dotOnPaint.isAntiAlias());

        engine.onAmbientModeChanged(false);
        assertTrue(settings.dotOnPaint.isAntiAlias());
        assertTrue(count(surface.bitmap, settings.colorDotsOn, 0, 320) > 0);
    }

    @Test
    public void peekingCardScalesTheFaceIntoTheSpaceAboveIt() {
        startFace(false);
        // The card covers the lower half, from y 160 down.
        engine.onPeekCardPositionUpdate(new Rect(0, 160, 320, 320));
        Bitmap frame = surface.bitmap;
        int top = 320;
        int bottom = 0;
        // Finds the topmost and bottommost rows that hold any dot colour.
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                int pixel = frame.getPixel(x, y);
                if (pixel == settings.colorDotsOn || pixel == settings.colorDotsOff) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Dots of 10 with margins of 5, centred in the upper 160 pixels.
        assertEquals(80 - 55 / 2, top, 2);
        assertEquals(80 + 55 / 2, bottom, 2);
    }

    @Test
    public void visibleInteractiveFaceTicksEverySecondAndRegistersReceivers() {
        startFace(false);
        Intent timeZone = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);

        engine.onVisibilityChanged(true);
        // Becoming visible registers exactly one receiver for each of these two intents.
        assertEquals(1, shadowOf(app).getReceiversForIntent(timeZone).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(battery).size());
        int frames = surface.framesPosted;
        // Advancing the clock three seconds should post about three frames, within one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(frames + 3, surface.framesPosted, 1);

        // In ambient mode the per-second tick stops, so no frame is posted.
        engine.onAmbientModeChanged(true);
        frames = surface.framesPosted;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(frames, surface.framesPosted);

        engine.onAmbientModeChanged(false);
        // Going invisible unregisters both receivers, and no frames follow.
        engine.onVisibilityChanged(false);
        assertEquals(0, shadowOf(app).getReceiversForIntent(timeZone).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(battery).size());
        frames = surface.framesPosted;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(frames, surface.framesPosted);
    }
}
