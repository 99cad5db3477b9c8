/*
 * Application class that starts ACRA crash reporting as soon as the process attaches its base
 * context, before any activity is created.
 */
package com.quamezo.ecg;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;

/**
 * Reports are JSON with DropBox system tags, go out by mail, show a toast from acra_toast_text,
 * and are also handed on to the platform's own crash handling.
 */
@AcraCore(buildConfigClass = BuildConfig.class,
        reportFormat = StringFormat.JSON,
        includeDropBoxSystemTags = true,
        alsoReportToAndroidFramework = true)
@AcraMailSender(mailTo = "crash-reports@mail.example")
@AcraToast(resText = R.string.acra_toast_text)
public class ecg extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

}
