/*
 * Tests of the watch side, ListenerService, which receives each setting from the phone as a
 * message on the path /messages/ followed by the setting key. Each test resets the singletons,
 * creates the service so it joins the link, and keeps the Settings object it uses; tearDown
 * destroys the service. Messages are sent either directly with send, which blocks until every send
 * has finished, or by working a ConfigurationActivity as the phone side and then waiting for the
 * watch's settings to change. The checks cover the Settings fields and paints, the stored
 * preferences, the background image file and notifications.
 */
package de.pelroto.binarywatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.SeekBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import de.pelroto.utils.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {
    private ServiceController<ListenerService> watch;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The watch side joins the link as Android creates the service.
        watch = Robolectric.buildService(ListenerService.class).create();
        // Fetched with the service's context, so this is the object whose fields the messages are
        // expected to change.
        settings = Settings.getInstance(watch.get());
    }

    @After
    public void tearDown() {
        watch.destroy();
    }

    /** Sends a message to every node on the link, as the phone does, off the main thread. */
    private static void send(String path, String message) throws Exception {
        // A fresh client is built for each send and connected before the sending thread asks for
        // the nodes.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        client.connect();
        // The sends run on their own thread, and join waits for it. The tests check the settings
        // right after send returns, so they expect each message to have been handled once its send
        // has completed.
        Thread sender = new Thread(() -> {
            for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
                // The payload is the value's text as bytes, for example "7" for a margin of 7.
                Wearable.MessageApi.sendMessage(client, node.getId(), "/messages/" + path, message.getBytes()).await();
            }
        });
        sender.start();
        sender.join();
    }

    @Test
    public void changeOnTheSettingsScreenReachesTheWatch() throws Exception {
        ConfigurationActivity phone = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        SeekBar bar = phone.findViewById(R.id.sb_timetextsize);
        TestSupport.drag(bar, 0.9f);
        // Plus 5, the same offset the settings screen adds to this bar's progress.
        int size = bar.getProgress() + 5;
        // Only the watch side sets the ambient text paint's size.
        TestSupport.waitFor(() -> settings.textPaintAmbient.getTextSize() == size);
        assertEquals(size, settings.textSize);
        assertEquals(size, TestSupport.prefs().getInt("TIME_TEXT_SIZE", -1));
    }

    @Test
    public void messagesSetAndSaveTheirSetting() throws Exception {
        send("DOT_MARGIN", "7");
        assertEquals(7, settings.dotMargin);
        assertEquals(7, TestSupport.prefs().getInt("DOT_MARGIN", -1));

        send("DRAW_SHADOW", "true");
        assertTrue(settings.drawShadow);
        assertTrue(TestSupport.prefs().getBoolean("DRAW_SHADOW", false));
        // A value other than true must leave drawSeconds false.
        send("DRAW_SECONDS_DOTS", "yes");
        assertFalse(settings.drawSeconds);

        // The colour is sent as signed decimal text: 0xFF00FF00 as an int is -16711936.
        send("COLOR_DOTS_ON", String.valueOf(0xFF00FF00));
        assertEquals(0xFF00FF00, settings.colorDotsOn);
        assertEquals(0xFF00FF00, settings.dotOnPaint.getColor());
        assertEquals(0xFF00FF00, TestSupport.prefs().getInt("COLOR_DOTS_ON", 0));

        send("DATE_FORMAT", "yyyy-MM-dd");
        assertEquals("yyyy-MM-dd", settings.decimalDateFormat);
        assertEquals("yyyy-MM-dd", TestSupport.prefs().getString("DATE_FORMAT", null));

        // An unknown path changes nothing, but the settings are saved all the same.
        settings.dotSize = 33;
        send("UNKNOWN", "1");
        assertEquals(33, settings.dotSize);
        assertEquals(33, TestSupport.prefs().getInt("DOT_SIZE", -1));
    }

    @Test
    public void showBackgroundImageDeletesTheFileAndFalseDropsTheImage() throws Exception {
        File file = new File(settings.backgroundImagePath);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // An image is held in memory before each message, so the test can see whether it is kept
        // or dropped.
        settings.backgroundImagePhone = image;

        TestSupport.writeImage(file, 4, 4, Color.RED);
        // true deletes the file, marks the image as loaded and keeps the same bitmap object.
        send("SHOW_BACKGROUND_IMAGE", "true");
        assertFalse(file.exists());
        assertTrue(settings.imageLoaded);
        assertSame(image, settings.backgroundImagePhone);

        TestSupport.writeImage(file, 4, 4, Color.RED);
        // false also deletes the file, but clears imageLoaded and drops the bitmap.
        send("SHOW_BACKGROUND_IMAGE", "false");
        assertFalse(file.exists());
        assertFalse(settings.imageLoaded);
        assertNull(settings.backgroundImagePhone);
    }

    @Test
    public void phonesDateFormatIsSentOnConnectAndKeptOverARestart() throws Exception {
        ConfigurationActivity phone = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // The phone's own date pattern; the watch must store it in its preferences without any
        // user action.
        String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(phone)).toPattern();
        TestSupport.waitFor(() -> pattern.equals(TestSupport.prefs().getString("DATE_FORMAT", null)));

        TestSupport.resetSingletons();
        // After the reset, the pattern can only come from the stored preferences, so it must have
        // been saved.
        assertEquals(pattern, Settings.getInstance(RuntimeEnvironment.getApplication()).decimalDateFormat);
    }

    @Test
    public void pickedBackgroundImagesReachTheWatch() throws Exception {
        ConfigurationActivity phone = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Each image, not only the first, reaches the watch.
        for (int color : new int[] {Color.BLUE, Color.RED}) {
            Uri image = Uri.fromFile(TestSupport.writeImage(new File(phone.getCacheDir(), "pick.png"), 300, 200, color));
            // Set before each pick so the wait below sees the watch clear it for the new image.
            settings.imageLoaded = true;
            phone.findViewById(R.id.btn_select_background_image).performClick();
            ShadowActivity.IntentForResult request = shadowOf(phone).getNextStartedActivityForResult();
            shadowOf(phone).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));

            // The watch marks the image as new for the watch face.
            TestSupport.waitFor(() -> !settings.imageLoaded);
            assertEquals(800, settings.backgroundImagePhone.getWidth());
            // The 300 by 200 source arrives as 800 pixels wide, and its middle pixel at 400, 400
            // keeps the picked colour.
            assertEquals(color, settings.backgroundImagePhone.getPixel(400, 400));
            assertTrue(TestSupport.isPng(new File(settings.backgroundImagePath)));
        }
    }

    @Test
    public void showNotificationPostsTheMessageWithTheAppIcon() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        watch.get().showNotification("hello");
        watch.get().showNotification("again", 7);

        // The call without an id is expected to post under id 1999, and the second call under the
        // given id 7.
        Notification first = shadowOf(manager).getNotification(1999);
        assertEquals("hello", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, first.getSmallIcon().getResId());
        assertEquals("again", shadowOf(manager).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
