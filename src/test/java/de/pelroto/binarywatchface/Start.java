package de.pelroto.binarywatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: opens the settings screen as the launcher does and starts the watch face as the Wear
 * OS host does, with ListenerService on the link, and writes PNGs of them under target/start/.
 * It is kept out of the plain test run by its name; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1100dp")
public class Start {

    /**
     * Must run first, so that Settings and Picasso are built anew for this test's application
     * rather than kept from an earlier test.
     */
    @Test
    public void start() throws Exception {
        TestSupport.resetSingletons();
        // A fixed clock, set before anything reads the time, so each run renders the same time.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        File out = new File("target/start");
        // mkdirs gives false when the folder already exists; that is fine, so the result goes
        // unchecked.
        out.mkdirs();

        // The watch side: ListenerService joins the link, then the phone's settings screen starts.
        ServiceController<ListenerService> watch = Robolectric.buildService(ListenerService.class).create();
        // The launcher's intent, as the manifest declares it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the launcher class from the manifest, so a change there is followed here;
        // asSubclass throws if it is not a ConfigurationActivity.
        Class<? extends ConfigurationActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(ConfigurationActivity.class);
        // setup() runs create, start, resume and makes the window visible, so the views are
        // measured and laid out before they are drawn.
        ConfigurationActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The header is loaded off the main thread, so the looper is run until the image arrives.
        TestSupport.waitFor(() -> ((android.widget.ImageView) activity.findViewById(R.id.iv_header)).getDrawable() != null);
        // Lets Picasso's fade-in of the header end.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // A few changes, made the way a user makes them.
        TestSupport.drag(activity.findViewById(R.id.sb_dotsize), 0.6f);
        ((CheckBox) activity.findViewById(R.id.cb_drawshadow)).performClick();
        ((CheckBox) activity.findViewById(R.id.cb_drawuselessdots)).performClick();
        activity.findViewById(R.id.ib_color_edit_dots_on).performClick();
        // The dialog opened by the click just above; the cast fails if that click opens another
        // kind.
        AlertDialog hex = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(hex).getView()).setText("E74C3C");
        hex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ends the check boxes' animations, as a person looking at the screen a moment later sees them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Ends drawable state transitions, such as pressed states, that idling alone leaves
        // between states.
        activity.getWindow().getDecorView().jumpDrawablesToCurrentState();

        // The image takes the decor view's laid out size, which comes from the qualifiers on the
        // class.
        TestSupport.writePng(TestSupport.render(activity.getWindow().getDecorView()), new File(out, "settings.png"));

        // The watch face, started as the host starts it.
        CanvasWatchFaceService face = Robolectric.buildService(MainActivity.class).create().get();
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        // A 320 by 320 bitmap stands as the watch's screen.
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(320, 320);
        // Must come before invalidate, which draws nothing without a surface holder.
        engine.onCreate(surface);
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        // Sticky, so a receiver registered after this still gets level 80.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // The condition is always true, so this only runs the main looper once for 50 ms, which
        // delivers the broadcast.
        TestSupport.waitFor(() -> true);
        engine.invalidate();
        TestSupport.writePng(surface.bitmap, new File(out, "watchface-interactive.png"));
        engine.onAmbientModeChanged(true);
        TestSupport.writePng(surface.bitmap, new File(out, "watchface-ambient.png"));
        // Stops the watch side that joined the link at the start.
        watch.destroy();
        System.out.println("Start wrote " + out.getAbsolutePath());
    }
}
