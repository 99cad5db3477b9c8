package com.quamezo.ecg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a phone's launcher would (README): the Application from the
 * manifest, then StartUp with no permission granted, then the activity it opens. Prints that
 * activity and saves a PNG of its screen under target/. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * The activity that StartUp opens, past the permission request that it starts first.
     */
    static Intent opened(StartUp startUp) {
        Intent next = shadowOf(startUp).getNextStartedActivity();
        // Skips started intents that have no component, such as the permission request. If no
        // activity was started, next becomes null and this throws.
        while (next.getComponent() == null)
            next = shadowOf(startUp).getNextStartedActivity();
        return next;
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartUp startUp = Robolectric.buildActivity(StartUp.class, launcher).setup().get();
        Intent next = opened(startUp);
        // The activity StartUp chose is built from its own intent, so the extras reach it.
        Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(reached, next).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target/ must already exist, because FileOutputStream does not create folders.
        String png = "target/" + reached.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + reached.getName() + "; screen saved as " + png);
    }
}
