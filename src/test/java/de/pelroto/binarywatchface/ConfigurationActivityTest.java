/*
 * Robolectric tests of the settings screen, ConfigurationActivity. Each test resets the
 * singletons, builds the activity through start() and then works its controls as a user would. A
 * change is checked in up to three places: the fields of the Settings object, the stored
 * preferences read through TestSupport.prefs(), and the DrawView preview, either by its
 * invalidation or by its rendered pixels. The colour tests walk five parallel arrays indexed by
 * colour slot, and colorSetting, paintColor and indicator read the field, paint and swatch for
 * that index. Work that ends after a click returns is awaited with TestSupport.waitFor.
 */
package de.pelroto.binarywatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import de.pelroto.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.ToIntFunction;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    private ConfigurationActivity activity;
    private Settings settings;
    private DrawView preview;

    @Before
    public void setUp() throws Exception {
        // Without the reset, the Settings that start() fetches could carry values from an earlier
        // test; after it, values come from the preferences the test itself writes, as the restart
        // in the background image test relies on.
        TestSupport.resetSingletons();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its listeners and
        // preview exist before any view is touched.
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // The tests read this object's fields to see what the screen changed and write to it to
        // prepare a state.
        settings = Settings.getInstance(activity);
        preview = activity.findViewById(R.id.draw_view);
    }

    @Test
    public void opensWithSavedSettingsHeaderPreviewAndMenu() throws Exception {
        // The preferences are written before start() so the activity loads them; commit writes
        // them at once rather than later.
        TestSupport.prefs().edit().putInt("DOT_SIZE", 25).putBoolean("DRAW_SHADOW", true)
                .putInt("COLOR_DOTS_ON", Color.RED).commit();
        start();

        assertEquals("25", ((TextView) activity.findViewById(R.id.tv_dotsize)).getText().toString());
        // The bar holds the size minus an offset of 5, so a saved 25 shows as 25 in the text but
        // as progress 20.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.sb_dotsize)).getProgress());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_drawshadow)).isChecked());
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.v_color_indicator_dots_on).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view_ambient).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_remove_background_image).getVisibility());

        ImageView header = activity.findViewById(R.id.iv_header);
        // The header image arrives after start() returns, so the check waits until the view holds
        // a bitmap.
        TestSupport.waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        // The menu item shows in the action bar with its word.
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        // Finding the word on a shown view proves the menu item is laid out in the action bar, not
        // hidden in an overflow menu.
        activity.getWindow().getDecorView().findViewsWithText(shown, "Ambient", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).isShown());
        // The preview draws the lit dots in the saved colour.
        assertTrue(count(TestSupport.render(preview), c -> c == Color.RED) > 0);
    }

    @Test
    public void sizeBarsSetTheirTextAndSettingAndSaveOnRelease() throws Exception {
        start();
        int[] bars = {R.id.sb_dotsize, R.id.sb_dotmargin, R.id.sb_blockmargin, R.id.sb_timetextsize};
        int[] texts = {R.id.tv_dotsize, R.id.tv_dotmargin, R.id.tv_blockmargin, R.id.tv_timetextsize};
        String[] keys = {"DOT_SIZE", "DOT_MARGIN", "BLOCK_MARGIN", "TIME_TEXT_SIZE"};
        // The offset added to each bar's progress to get its value. With progress 20, DOT_SIZE
        // reads 25, while BLOCK_MARGIN, with offset 0, reads 20.
        int[] offsets = {5, 5, 0, 5};
        // Accessors in the same order as bars and keys, so index i links a bar to its Settings
        // field.
        java.util.List<ToIntFunction<Settings>> fields = java.util.Arrays.asList(
                s -> s.dotSize, s -> s.dotMargin, s -> s.hourMinuteSecondMargin, s -> s.textSize);
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = activity.findViewById(bars[i]);
            // Clearing the flag first means the check below sees only the invalidation that this
            // drag causes.
            shadowOf(preview).clearWasInvalidated();
            // Pressing and then moving along the bar changes its progress the way a user's drag
            // does, with the finger still down.
            TestSupport.touch(bar, MotionEvent.ACTION_DOWN, 0.5f);
            TestSupport.touch(bar, MotionEvent.ACTION_MOVE, 0.9f);
            int value = bar.getProgress() + offsets[i];
            assertEquals(keys[i], String.valueOf(value), ((TextView) activity.findViewById(texts[i])).getText().toString());
            assertEquals(keys[i], value, fields.get(i).applyAsInt(settings));
            assertTrue(keys[i], shadowOf(preview).wasInvalidated());
            // While the finger is down, the value must reach the text, the field and the preview
            // but not yet the stored preferences.
            assertTrue(keys[i], value != TestSupport.prefs().getInt(keys[i], -1));

            // Lifting the finger is what writes the value to the preferences.
            TestSupport.touch(bar, MotionEvent.ACTION_UP, 0.9f);
            assertEquals(keys[i], value, TestSupport.prefs().getInt(keys[i], -1));
        }
    }

    @Test
    public void checkboxesSetSaveAndRedraw() {
        start();
        int[] boxes = {R.id.cb_drawuselessdots, R.id.cb_drawseconds, R.id.cb_drawdecimaltime,
                R.id.cb_drawdecimaldate, R.id.cb_drawbatteryindicator, R.id.cb_drawshadow,
                R.id.cb_drawuselessdotsambient, R.id.cb_drawdecimaltimeambient,
                R.id.cb_drawdecimaldateambient, R.id.cb_drawbatteryindicatorambient};
        String[] keys = {"DRAW_UNUSED_DOTS", "DRAW_SECONDS_DOTS", "DRAW_DECIMAL_TIME", "DRAW_DECIMAL_DATE",
                "DRAW_BATTERY_INDICATOR", "DRAW_SHADOW", "DRAW_UNUSED_DOTS_AMBIENT",
                "DRAW_DECIMAL_TIME_AMBIENT", "DRAW_DECIMAL_DATE_AMBIENT", "DRAW_BATTERY_INDICATOR_AMBIENT"};
        java.util.List<Predicate<Settings>> fields = java.util.Arrays.asList(
                s -> s.drawUselessDots, s -> s.drawSeconds, s -> s.drawDecimalTime, s -> s.drawDecimalDate,
                s -> s.drawBatteryIndicator, s -> s.drawShadow, s -> s.drawUselessDotsAmbient,
                s -> s.drawDecimalTimeAmbient, s -> s.drawDecimalDateAmbient, s -> s.drawBatteryIndicatorAmbient);
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = activity.findViewById(boxes[i]);
            boolean before = box.isChecked();
            shadowOf(preview).clearWasInvalidated();
            box.performClick();
            assertEquals(keys[i], !before, fields.get(i).test(settings));
            // The default is the old state, so a key that was never written makes the check fail
            // instead of passing by chance.
            assertEquals(keys[i], !before, TestSupport.prefs().getBoolean(keys[i], before));
            assertTrue(keys[i], shadowOf(preview).wasInvalidated());
        }
    }

    /**
     * The five arrays below share one order: background, lit dots, unlit dots, decimal text,
     * shadow. Index i picks the same slot in each, and in colorSetting and paintColor.
     */
    private static final int[] LABELS = {R.id.tv_background_color, R.id.tv_dots_on_color,
            R.id.tv_dots_off_color, R.id.tv_decimal_text_color, R.id.tv_shadow_color};
    private static final int[] PICKERS = {R.id.ib_color_picker_background, R.id.ib_color_picker_dots_on,
            R.id.ib_color_picker_dots_off, R.id.ib_color_picker_decimal_text, R.id.ib_color_picker_shadow};
    private static final int[] EDITS = {R.id.ib_color_edit_background, R.id.ib_color_edit_dots_on,
            R.id.ib_color_edit_dots_off, R.id.ib_color_edit_decimal_text, R.id.ib_color_edit_shadow};
    private static final int[] INDICATORS = {R.id.v_color_indicator_background, R.id.v_color_indicator_dots_on,
            R.id.v_color_indicator_dots_off, R.id.v_color_decimal_text, R.id.v_color_shadow};
    private static final String[] COLOR_KEYS = {"COLOR_BACKGROUND", "COLOR_DOTS_ON", "COLOR_DOTS_OFF",
            "COLOR_DECIMAL_TIME_TEXT", "COLOR_SHADOW"};

    /**
     * The array is rebuilt on each call, so it returns the field's current value, not one captured
     * at start.
     */
    private int colorSetting(int i) {
        int[] colors = {settings.colorBackground, settings.colorDotsOn, settings.colorDotsOff,
                settings.colorDecimalText, settings.colorShadow};
        return colors[i];
    }

    private int paintColor(int i) {
        android.graphics.Paint[] paints = {settings.backgroundPaint, settings.dotOnPaint, settings.dotOffPaint,
                settings.textPaint, settings.shadowPaint};
        // OR-ing in 0xFF000000 makes the comparison ignore the paint's alpha. For the background
        // paint the alpha follows the alpha bar rather than the colour: a paint of red at alpha
        // 125 still compares as 0xFFFF0000.
        return paints[i].getColor() | 0xFF000000;
    }

    private int indicator(int i) {
        return ((ColorDrawable) activity.findViewById(INDICATORS[i]).getBackground()).getColor();
    }

    @Test
    public void colourPickerOkAppliesThePickedColourAndCancelChangesNothing() {
        start();
        for (int i = 0; i < LABELS.length; i++) {
            int old = colorSetting(i);
            // The label and the picker icon both open the picker, starting from the current colour.
            activity.findViewById(i % 2 == 0 ? LABELS[i] : PICKERS[i]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ColorPickerDialog);
            ColorPicker picker = dialog.findViewById(R.id.picker);
            // The picker must open on the slot's current colour.
            assertEquals(COLOR_KEYS[i], old, picker.getOldCenterColor());
            picker.setColor(0xFF1E8449);
            // Cancel is pressed after the colour has changed, so the checks below show that the
            // change is thrown away.
            dialog.findViewById(R.id.btn_cancel).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(COLOR_KEYS[i], old, colorSetting(i));
            assertEquals(COLOR_KEYS[i], old, indicator(i));

            activity.findViewById(PICKERS[i]).performClick();
            dialog = ShadowDialog.getLatestDialog();
            picker = dialog.findViewById(R.id.picker);
            picker.setColor(0xFF8E44AD);
            // The expected value is read back from the picker rather than taken from the literal,
            // so the checks follow whatever colour the picker holds.
            int picked = picker.getColor();
            dialog.findViewById(R.id.btn_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(COLOR_KEYS[i], picked, colorSetting(i));
            assertEquals(COLOR_KEYS[i], picked, indicator(i));
            // The paint is compared with alpha forced to full on both sides, as paintColor does.
            assertEquals(COLOR_KEYS[i], picked | 0xFF000000, paintColor(i));
            assertEquals(COLOR_KEYS[i], picked, TestSupport.prefs().getInt(COLOR_KEYS[i], 0));
        }
    }

    private AlertDialog openHexDialog(int i) {
        activity.findViewById(EDITS[i]).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void hexDialogAppliesSixHexDigitsAsAnOpaqueColour() {
        start();
        for (int i = 0; i < EDITS.length; i++) {
            AlertDialog dialog = openHexDialog(i);
            EditText input = (EditText) shadowOf(dialog).getView();
            // The hint shows the current colour as six upper-case hex digits without alpha; a
            // colour of 0xFF1A2B3C would show 1A2B3C.
            assertEquals(String.format("%06X", 0xFFFFFF & colorSetting(i)), input.getHint().toString());
            // The spaces and mixed case are there to show that the input is trimmed and read
            // without regard to case, giving the opaque colour 0xFF1A2B3C.
            input.setText(" 1a2B3c ");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Running the main looper lets any work posted by the button finish before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(COLOR_KEYS[i], 0xFF1A2B3C, colorSetting(i));
            assertEquals(COLOR_KEYS[i], 0xFF1A2B3C, indicator(i));
            assertEquals(COLOR_KEYS[i], 0xFF1A2B3C, paintColor(i));
            assertEquals(COLOR_KEYS[i], 0xFF1A2B3C, TestSupport.prefs().getInt(COLOR_KEYS[i], 0));
        }
    }

    @Test
    public void hexDialogIgnoresEmptyShortAndNonHexInput() {
        start();
        int old = settings.colorDotsOn;
        // An empty string, five digits and a non-hex letter must each leave the lit dot colour and
        // its swatch as they were.
        for (String typed : new String[] {"", "12345", "12G456"}) {
            AlertDialog dialog = openHexDialog(1);
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(typed, old, settings.colorDotsOn);
            assertEquals(typed, old, indicator(1));
        }
        // Using the old colour as the default means the key is either unwritten or still holds the
        // old colour.
        assertEquals(old, TestSupport.prefs().getInt("COLOR_DOTS_ON", old));
    }

    /**
     * Clicks the select button, checks that it asks for any image with request code 100, then
     * delivers the given result code with the image URI as the reply.
     */
    private void pick(int resultCode, Uri image) {
        activity.findViewById(R.id.btn_select_background_image).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertEquals(100, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(image));
    }

    @Test
    public void pickedBackgroundImageShowsIsSavedAndCanBeRemoved() throws Exception {
        start();
        // The file where the picked image is saved; it must exist only after an accepted pick and
        // until removal.
        File saved = new File(settings.backgroundImagePath);
        Uri image = Uri.fromFile(TestSupport.writeImage(new File(activity.getCacheDir(), "pick.png"), 400, 300, Color.GREEN));

        // A cancelled pick must leave no image in memory and no file on disk.
        pick(Activity.RESULT_CANCELED, image);
        TestSupport.waitFor(() -> true);
        assertNull(settings.backgroundImagePhone);
        assertFalse(saved.exists());

        pick(Activity.RESULT_OK, image);
        TestSupport.waitFor(() -> settings.backgroundImagePhone != null && saved.exists());
        // The 400 by 300 source comes back as an 800 by 800 image, both in memory and in the saved
        // file.
        assertEquals(800, settings.backgroundImagePhone.getWidth());
        assertEquals(800, settings.backgroundImagePhone.getHeight());
        assertTrue(TestSupport.isPng(saved));
        assertEquals(800, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_background_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_image_loader).getVisibility());
        // The green image shows through the half transparent black background.
        int corner = TestSupport.render(preview).getPixel(1, 1);
        assertTrue(Integer.toHexString(corner), Color.green(corner) > 100 && Color.red(corner) < 20);

        // On the next start the saved image is loaded back into the preview.
        TestSupport.resetSingletons();
        start();
        TestSupport.waitFor(() -> settings.backgroundImagePhone != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_background_image).getVisibility());

        activity.findViewById(R.id.btn_remove_background_image).performClick();
        assertNull(settings.backgroundImagePhone);
        assertFalse(saved.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_remove_background_image).getVisibility());
        // With the image gone, the corner shows no green at all.
        assertEquals(0, Color.green(TestSupport.render(preview).getPixel(1, 1)));
    }

    @Test
    public void alphaBarChangesThePreviewBackgroundAndIsSaved() {
        start();
        SeekBar alpha = activity.findViewById(R.id.sb_background_color_alpha);
        // Dragging to a fifth of the bar must bring the value below 125, the alpha of the black
        // background in the face tests.
        TestSupport.drag(alpha, 0.2f);
        int value = alpha.getProgress();
        assertTrue(value < 125);
        assertEquals(value, settings.backgroundAlpha);
        // The render comes before the paint check because the test expects the alpha to reach
        // backgroundPaint as the preview draws.
        TestSupport.render(preview);
        assertEquals(value, settings.backgroundPaint.getAlpha());
        assertEquals(value, TestSupport.prefs().getInt("BACKGROUND_ALPHA", -1));
    }

    /** The horizontal extent of the dots along the middle of their bottom row. */
    private int bottomRowWidth() {
        // The frame is rendered afresh, so it reflects the settings at call time.
        Bitmap frame = TestSupport.render(preview);
        // The preview is treated as the 320-pixel face scaled to the view's width.
        float scale = preview.getWidth() / 320f;
        // The dot block is centred vertically, so the middle of its fourth row lies 1.5 dot sizes
        // plus 1.5 margins below the centre. With size 20 and margin 10, that is 45 units, times
        // scale.
        int y = Math.round(preview.getHeight() / 2f + (settings.dotMargin / 2f + 1.5f * settings.dotSize + settings.dotMargin) * scale);
        int first = -1;
        int last = -1;
        for (int x = 0; x < frame.getWidth(); x++) {
            // Any pixel that is not black, whatever its alpha, counts as part of a dot.
            if ((frame.getPixel(x, y) & 0xFFFFFF) != 0) {
                if (first < 0) {
                    first = x;
                }
                last = x;
            }
        }
        // The span from first to last lit pixel is divided by the scale, giving a width in
        // 320-face units comparable with dot sizes.
        return Math.round((last - first + 1) / scale);
    }

    @Test
    public void ambientItemSwapsPanelsAndPreviewsTheAmbientFace() {
        start();
        ((CheckBox) activity.findViewById(R.id.cb_drawuselessdots)).performClick();
        ((CheckBox) activity.findViewById(R.id.cb_drawuselessdotsambient)).performClick();
        // Six columns for hours, minutes and seconds. With size 20 and margin 10, that is 120 + 50
        // = 170.
        int columns6 = 6 * settings.dotSize + 5 * settings.dotMargin;
        assertEquals(columns6, bottomRowWidth(), 2);

        shadowOf(activity).clickMenuItem(R.id.action_ambient_toggle);
        assertTrue(settings.ambientModePreview);
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view_ambient).getVisibility());
        // The ambient face drops the seconds, leaving four columns. With size 20 and margin 10,
        // that is 80 + 30 = 110.
        assertEquals(4 * settings.dotSize + 3 * settings.dotMargin, bottomRowWidth(), 2);
        Bitmap ambient = TestSupport.render(preview);
        // The ambient preview uses none of the interactive dot colours but does draw white.
        assertEquals(0, count(ambient, c -> c == settings.colorDotsOn || c == settings.colorDotsOff));
        assertTrue(count(ambient, c -> c == Color.WHITE) > 0);

        shadowOf(activity).clickMenuItem(R.id.action_ambient_toggle);
        assertFalse(settings.ambientModePreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view_ambient).getVisibility());
        assertEquals(columns6, bottomRowWidth(), 2);

        // A screen opened while the ambient preview is on draws it from the first frame.
        shadowOf(activity).clickMenuItem(R.id.action_ambient_toggle);
        // The singletons are not reset here, so the new screen opens with ambientModePreview still
        // on.
        start();
        assertTrue(count(TestSupport.render(preview), c -> c == Color.WHITE) > 0);
    }

    @Test
    public void closingTheScreenDisconnectsItsClient() {
        ActivityController<ConfigurationActivity> screen = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        // The client must be connected once setup finishes and disconnected after destroy.
        assertTrue(screen.get().mGoogleApiClient.isConnected());
        screen.pause().stop().destroy();
        assertFalse(screen.get().mGoogleApiClient.isConnected());
    }

    /**
     * Counts the pixels of the whole bitmap whose colour passes the predicate.
     */
    private static int count(Bitmap bitmap, java.util.function.IntPredicate color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (color.test(bitmap.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }
}
