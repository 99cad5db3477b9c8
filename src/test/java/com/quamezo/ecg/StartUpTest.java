/*
 * Checks the splash activity StartUp. On first launch it requests storage and vibrate permissions,
 * copies the Demo.dat asset into TELE-ECG on external storage, opens the main screen and finishes.
 * When the copy fails it stays open. The answer to its permission request then retries the copy
 * and moves on without asking again.
 */
package com.quamezo.ecg;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstLaunchAsksPermissionsCopiesTheDemoAndOpensTheMainScreen() {
        StartUp startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        ShadowActivity shadow = shadowOf(startUp);

        // containsAll lets the request hold more permissions than these three.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE)));
        // The copy is checked before any answer to the permission request is delivered, so it must
        // already exist right after setup.
        assertEquals(313023, new File(Environment.getExternalStorageDirectory(), "TELE-ECG/Demo.dat").length());

        assertEquals(MainActivity.class.getName(), RunApp.opened(startUp).getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }

    @Test
    public void aFailedCopyKeepsTheSplashAndIsTriedAgainOnTheAnswerWithoutAskingAgain() throws Exception {
        File reports = new File(Environment.getExternalStorageDirectory(), "TELE-ECG");
        // A plain file named TELE-ECG stops the folder from being created, which makes the first
        // copy fail.
        assertTrue(reports.createNewFile());
        StartUp startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        assertFalse(startUp.isFinishing());

        // Removing the blocking file lets the retry succeed.
        assertTrue(reports.delete());
        PermissionsRequest asked = shadowOf(startUp).getLastRequestedPermission();
        // Every permission is answered as denied, yet the test still expects the copy to be
        // retried and the main screen to open.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        startUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // assertSame shows that no new request was made, because the last recorded request is
        // still the original one.
        assertSame(asked, shadowOf(startUp).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), RunApp.opened(startUp).getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }
}
