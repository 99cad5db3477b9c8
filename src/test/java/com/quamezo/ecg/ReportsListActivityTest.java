package com.quamezo.ecg;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsListActivityTest {

    private final File reports = new File(Environment.getExternalStorageDirectory(), "TELE-ECG");

    @Before
    public void reportsFolder() throws Exception {
        // A phone keeps one external storage; Robolectric gives each test its own, which the
        // FileProvider's static cache of roots would otherwise miss.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        assertTrue(new File(reports, "sub").mkdirs());
        write("sub/inner.txt", 2048);
        write(".hidden", 1);
        write("b.txt", 3072);
        write("a.pdf", 1);
        write("C.PNG", 1);
        write("x.bin", 1);
        try (InputStream demo = RuntimeEnvironment.getApplication().getAssets().open("Demo.dat")) {
            Files.copy(demo, new File(reports, "Demo.dat").toPath());
        }
    }

    private File write(String name, int size) throws IOException {
        File file = new File(reports, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private ReportsListActivity open(Intent intent) {
        return Robolectric.buildActivity(ReportsListActivity.class, intent).setup().get();
    }

    private Intent next(ReportsListActivity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((TextView) row(list, i).findViewById(R.id.FileViewTitle)).getText().toString()))
                return i;
        throw new AssertionError(name + " is not listed");
    }

    private View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void browsesSortedWithIconsSizesAndFolders() {
        ReportsListActivity top = open(new Intent());
        ListView list = top.findViewById(R.id.FileList);
        assertEquals("/TELE-ECG", ((TextView) top.findViewById(R.id.FileLocation)).getText().toString());

        String[] names = new String[list.getCount()];
        int[] icons = new int[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(list, i).findViewById(R.id.FileViewTitle)).getText().toString();
            icons[i] = shadowOf(((ImageView) row(list, i).findViewById(R.id.FileViewImage)).getDrawable()).getCreatedFromResId();
        }
        assertArrayEquals(new String[]{"C.PNG", "Demo.dat", "a.pdf", "b.txt", "sub", "x.bin"}, names);
        assertArrayEquals(new int[]{R.drawable.ic_png_00796b_24dp, R.drawable.ic_dat_00796b_24dp,
                R.drawable.ic_pdf_00796b_24dp, R.drawable.ic_txt_00796b_24dp,
                R.drawable.ic_folder_00796b_24dp, R.drawable.ic_insert_drive_file_00796b_24dp}, icons);
        assertEquals("Size: 3 KB", ((TextView) row(list, 3).findViewById(R.id.FileViewSubtitle)).getText().toString());
        assertEquals("Size: 2 KB", ((TextView) row(list, 4).findViewById(R.id.FileViewSubtitle)).getText().toString());

        list.performItemClick(null, position(list, "sub"), 0);
        ReportsListActivity sub = open(next(top, ReportsListActivity.class));
        assertEquals("/TELE-ECG/sub", ((TextView) sub.findViewById(R.id.FileLocation)).getText().toString());
        ListView subList = sub.findViewById(R.id.FileList);
        assertEquals("inner.txt", ((TextView) row(subList, 0).findViewById(R.id.FileViewTitle)).getText().toString());

        sub.onBackPressed();
        assertEquals(reports.getPath(), next(sub, ReportsListActivity.class).getStringExtra("NewPath"));
        top.onBackPressed();
        assertTrue(top.isFinishing());
        next(top, MainActivity.class);
    }

    @Test
    public void aMissingFolderSaysNoReportsAndCloses() throws IOException {
        for (File file : Files.walk(reports.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).toArray(File[]::new))
            assertTrue(file.delete());
        ReportsListActivity activity = open(new Intent());
        assertEquals("No Reports Generated", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensARecordIntoThePatientDetails() throws IOException {
        ReportsListActivity activity = open(new Intent());
        ListView list = activity.findViewById(R.id.FileList);
        list.performItemClick(null, position(list, "Demo.dat"), 0);

        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class,
                next(activity, PatientDetailsActivity.class)).setup().get();
        assertTrue(((TextView) details.findViewById(R.id.PatientDetails)).getText().toString().contains("Name: Demo Patient"));
        assertEquals(10, MainActivity.iGain);
        assertEquals(1, paintView.filter_state);
        try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getAssets().open("Demo.dat"))) {
            in.skipBytes(1023 + 11 * 6500 * 4 + 6499 * 4);
            assertEquals((short) in.readInt(), paintView.raw_data[11][6499]);
        }
        assertEquals(paintView.raw_data[11][6499], paintView.Gen_report[11][6499]);
        assertTrue(paintView.START_GUI && MainActivity.refresh_data);

        // A record cut short opens nothing and leaves the display flags as they were.
        paintView.START_GUI = false;
        MainActivity.refresh_data = false;
        byte[] demo = Files.readAllBytes(new File(reports, "Demo.dat").toPath());
        Files.write(new File(reports, "short.dat").toPath(), Arrays.copyOf(demo, 313022));
        activity = open(new Intent());
        list = activity.findViewById(R.id.FileList);
        list.performItemClick(null, position(list, "short.dat"), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(paintView.START_GUI || MainActivity.refresh_data);
    }

    @Test
    public void opensDocumentsThroughTheFileProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ReportsListActivity activity = open(new Intent());
        ListView list = activity.findViewById(R.id.FileList);
        list.performItemClick(null, position(list, "a.pdf"), 0);
        assertEquals("No Application Available to View", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        for (String type : new String[]{"application/pdf", "image/png", "text/plain"})
            filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        for (String[] file : new String[][]{{"a.pdf", "application/pdf"}, {"C.PNG", "image/png"}, {"b.txt", "text/plain"}}) {
            list.performItemClick(null, position(list, file[0]), 0);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("content://com.quamezo.ecg.fileprovider/reports/" + file[0]), view.getData());
            assertEquals(file[1], view.getType());
        }
    }

    @Test
    public void sharesOrDeletesAFileOnLongPress() {
        ReportsListActivity activity = open(new Intent());
        ListView list = activity.findViewById(R.id.FileList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "sub"), 0);
        assertNull(ShadowDialog.getLatestDialog());

        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "b.txt"), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("b.txt", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(Uri.parse("content://com.quamezo.ecg.fileprovider/reports/b.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "b.txt"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(reports, "b.txt").exists());
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
