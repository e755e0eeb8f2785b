package de.pelroto.binarywatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void opensSettingsScreenWithSavedSettings() throws Exception {
        final ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();

        assertEquals("20", ((TextView) activity.findViewById(R.id.tv_dotsize)).getText().toString());
        assertEquals(15, ((SeekBar) activity.findViewById(R.id.sb_dotsize)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view_ambient).getVisibility());
        final ImageView header = activity.findViewById(R.id.iv_header);
        TestSupport.waitFor(() -> header.getDrawable() instanceof BitmapDrawable);

        DrawView preview = activity.findViewById(R.id.draw_view);
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        assertNotNull(bitmap);
        assertTrue(preview.getWidth() > 0);
    }
}
