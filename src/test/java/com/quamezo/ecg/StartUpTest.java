package com.quamezo.ecg;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstLaunchAsksPermissionsCopiesTheDemoAndOpensTheMainScreen() {
        StartUp startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        ShadowActivity shadow = shadowOf(startUp);

        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE)));
        assertEquals(313023, new File(Environment.getExternalStorageDirectory(), "TELE-ECG/Demo.dat").length());

        assertEquals(MainActivity.class.getName(), RunApp.opened(startUp).getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }
}
