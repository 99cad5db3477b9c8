/*
 * Exercises the main screen after the app's real start-up path. Its two buttons start the reports
 * list and the About screen. The lead bands stay blank until a record is picked in the reports
 * list, and returning to the main screen then redraws all twelve. Drawing is checked by rendering
 * paintView into a bitmap with native graphics.
 */
package com.quamezo.ecg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    /**
     * The app's start: StartUp copies Demo.dat and opens the main screen.
     */
    @Before
    public void start() {
        StartUp startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, RunApp.opened(startUp)).setup();
    }

    /**
     * Asserts that the next activity started by from has the expected class, then builds it from
     * that exact intent so that any extras reach it as they would on a device.
     */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void opensTheReportsListAndTheAboutScreen() {
        main.get().findViewById(R.id.Reports).performClick();
        ListView list = follow(main.get(), ReportsListActivity.class).findViewById(R.id.FileList);
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.FileViewTitle);
        assertEquals("Demo.dat", first.getText().toString());

        main.get().findViewById(R.id.About).performClick();
        follow(main.get(), AboutUs.class);
    }

    @Test
    public void drawsTheLeadsOnlyOnceARecordIsOpened() {
        assertEquals(0, bandsWithTrace());

        main.get().findViewById(R.id.Reports).performClick();
        ReportsListActivity reports = follow(main.get(), ReportsListActivity.class);
        ListView list = reports.findViewById(R.id.FileList);
        // Row 0 is Demo.dat, which start-up copied. Clicking it loads the record and starts the
        // patient details screen.
        list.performItemClick(null, 0, 0);
        follow(reports, PatientDetailsActivity.class);
        // Only the trip back through onResume sees refresh_data, invalidates the view and clears
        // the flag. Without this cycle the bitmap would still be blank.
        main.pause().stop().restart().start().resume();

        assertEquals(12, bandsWithTrace());
        assertFalse(MainActivity.refresh_data);
    }

    /**
     * Draws the main screen's paintView and counts its 12 bands that hold a dark pixel.
     */
    private int bandsWithTrace() {
        paintView view = main.get().findViewById(R.id.paintView);
        assertTrue(view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int bands = 0;
        for (int band = 0; band < 12; band++) {
            boolean traced = false;
            // Integer division sets each band's rows. With a height of 1000, band 0 covers rows 0
            // to 82 and band 1 covers rows 83 to 165, which matches paintView's height / 12 split
            // to within a pixel.
            for (int y = band * view.getHeight() / 12; y < (band + 1) * view.getHeight() / 12 && !traced; y++)
                for (int x = 0; x < view.getWidth() && !traced; x++)
                    traced = Color.red(bitmap.getPixel(x, y)) < 128;
            if (traced)
                bands++;
        }
        return bands;
    }
}
