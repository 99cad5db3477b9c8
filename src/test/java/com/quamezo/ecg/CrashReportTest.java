/*
 * Drives ACRA end to end under Robolectric. An exception handed to the error reporter on a
 * background thread shows the configured toast and queues a job for ACRA's SenderService. Running
 * that service's work by hand then starts a mail intent whose attached stream is a JSON report
 * holding the crash's stack trace. A fake mail activity is registered first so that the mail
 * intent has somewhere to resolve.
 */
package com.quamezo.ecg;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anExceptionEndsInTheToastAndAJsonReportMailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's mail app.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // The fake mail activity accepts both a mailto SENDTO and a SEND_MULTIPLE of
        // message/rfc822 attachments, so either form of mail intent finds it.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, sendTo);
        IntentFilter sendMultiple = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        sendMultiple.addCategory(Intent.CATEGORY_DEFAULT);
        sendMultiple.addDataType("message/rfc822");
        packageManager.addIntentFilterForActivity(mail, sendMultiple);

        // The app has started: ACRA's start-up checks, posted at init, have run.
        shadowOf(Looper.getMainLooper()).idle();

        // Running the crash on its own thread lets the test keep moving the clock while that
        // thread waits.
        Thread crash = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("ECG test crash")));
        crash.start();
        // ACRA's toast holds that thread for two seconds of the phone's clock.
        while (crash.isAlive()) {
            // The clock moves in 500 ms steps while the thread is polled every 100 ms of real
            // time, so the two-second hold ends after about four passes.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            crash.join(100);
        }
        assertEquals(app.getString(R.string.acra_toast_text), ShadowToast.getTextOfLatestToast());

        // ACRA hands the report to its SenderService through the JobScheduler, which runs it.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(SenderService.class.getName(), job.getService().getClassName());
        // The work intent is built by hand: approveReportsFirst is set, and the configuration is
        // built fresh from the app's own ACRA settings.
        Intent work = new Intent().putExtra("approveReportsFirst", true)
                .putExtra("acraConfig", new CoreConfigurationBuilder(app).build());
        // onHandleWork is not public, so reflection calls it directly on a Robolectric-created
        // service instead of waiting for the scheduler to run the job.
        Method onHandleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.setupService(SenderService.class), work);

        Intent sent = shadowOf(app).getNextStartedActivity();
        // The report is expected to go to exactly one recipient, the one given in the app's ACRA
        // mail settings.
        assertArrayEquals(new String[]{"crash-reports@mail.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(streams.get(0))) {
            // The \\A delimiter makes Scanner return the whole stream as a single token, so the
            // full report is parsed at once.
            JSONObject report = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
            assertTrue(report.getString("STACK_TRACE").contains("ECG test crash"));
        }
    }
}
