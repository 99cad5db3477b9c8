/*
 * Checks AboutUs under Robolectric. On the first visit, a licence hint appears over the content
 * after a short delay, a tap removes it, and later visits do not show it again. A long press on
 * the logo vibrates and opens a Licence dialog. A wrong, empty or cancelled code then gives an
 * invalid toast and saves no licence preference.
 */
package com.quamezo.ecg;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    private static ViewGroup content(AboutUs about) {
        return about.findViewById(android.R.id.content);
    }

    @Test
    public void showsTheLicenceHintOverTheLogoOnlyOnTheFirstVisit() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        // Before the main looper runs, the content frame holds only the layout. The hint becomes a
        // second child within 400 ms of looper time.
        assertEquals(1, content(about).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView hint = (TextView) content(about).getChildAt(1);
        assertEquals("Licence\nLong Click to Enter Licence", hint.getText().toString());
        hint.performClick();
        assertEquals(1, content(about).getChildCount());

        // The second activity reads the same "spotlight" preferences as the first, which already
        // mark the hint as shown, so no hint is added.
        AboutUs again = Robolectric.buildActivity(AboutUs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, content(again).getChildCount());
    }

    @Test
    public void aWrongEmptyOrCancelledLicenceIsInvalidAndNotSaved() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        for (String code : new String[]{"wrong", "", null}) {
            assertTrue(about.findViewById(R.id.logo).performLongClick());
            // The long press is expected to vibrate for 100 ms each time, and then open a dialog
            // titled Licence.
            assertEquals(100, shadowOf((Vibrator) about.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Licence", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            // A null entry stands for pressing the dialog's negative button instead of typing a
            // code.
            if (code != null) {
                ((EditText) dialog.findViewById(R.id.ETpassword)).setText(code);
                dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            } else
                dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Licence Invalid", ShadowToast.getTextOfLatestToast());
            assertFalse(about.getSharedPreferences("licence", Context.MODE_PRIVATE).contains("lic"));
            // Resetting the toast record keeps a toast left over from this pass from satisfying
            // the next pass.
            ShadowToast.reset();
        }
    }
}
