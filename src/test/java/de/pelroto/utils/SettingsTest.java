/*
 * Checks that values written by saveSettings are read back by a fresh Settings instance once the
 * singleton is cleared. It also checks that the reloaded instance rebuilds its paints from the
 * saved colours and text size.
 */
package de.pelroto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.pelroto.binarywatchface.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clearing the singleton first makes getInstance build a new Settings from the context, as
     * after a process restart, instead of returning the instance already held.
     */
    private static Settings restart(Context context) throws Exception {
        TestSupport.resetSingletons();
        return Settings.getInstance(context);
    }

    @Test
    public void savedSettingsSurviveARestartAndRebuildThePaints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = restart(context);
        settings.dotSize = 31;
        settings.textSize = 22;
        settings.drawShadowAmbient = true;
        settings.drawSeconds = false;
        settings.colorDotsOff = 0xFF123456;
        settings.colorBattery = 0xFF654321;
        settings.backgroundAlpha = 9;
        settings.decimalDateFormat = "yyyy/MM/dd";
        settings.saveSettings();

        settings = restart(context);
        assertEquals(31, settings.dotSize);
        assertTrue(settings.drawShadowAmbient);
        assertFalse(settings.drawSeconds);
        // The paints are never set directly. The test expects the reloaded instance to derive
        // them, for example dotOffPaint from colorDotsOff and the ambient text size of 22 from
        // textSize.
        assertEquals(0xFF123456, settings.dotOffPaint.getColor());
        assertEquals(0xFF654321, settings.batterySymbolPaint.getColor());
        assertEquals(22f, settings.textPaintAmbient.getTextSize(), 0f);
        assertEquals(9, settings.backgroundAlpha);
        assertEquals("yyyy/MM/dd", settings.decimalDateFormat);
        // backgroundImagePath is never set here, yet it is expected to be background_image.png
        // under the application's files directory.
        assertEquals(context.getFilesDir().getPath() + "/background_image.png", settings.backgroundImagePath);
    }
}
