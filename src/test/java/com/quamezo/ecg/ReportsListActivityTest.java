/*
 * Tests the file browser over the TELE-ECG folder on external storage. Every test starts from a
 * folder built in the Before step: a subfolder with one file, a hidden file, files with pdf, png,
 * txt and unknown extensions, and a copy of the Demo.dat asset. Tests open the list activity, read
 * its rows through the adapter, and follow the intents it starts. These cover entering folders and
 * going back, loading a record into the patient details and the shared drawing state, handing
 * documents to viewers through the FileProvider, and sharing or deleting a file on a long press.
 */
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
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsListActivityTest {

    /**
     * This is the folder the activity is expected to list when it is started with no NewPath
     * extra.
     */
    private final File reports = new File(Environment.getExternalStorageDirectory(), "TELE-ECG");
    private ReportsListActivity activity;
    private ListView list;

    @Before
    public void reportsFolder() throws Exception {
        // A phone keeps one external storage; Robolectric gives each test its own, which the
        // FileProvider's static cache of roots would otherwise miss.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private. Clearing it makes the FileProvider rebuild its roots from the current
        // test's storage directory.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        // mkdirs also creates TELE-ECG and returns false if the folder already exists, so each
        // test needs fresh storage for this assertion to hold.
        assertTrue(new File(reports, "sub").mkdirs());
        // Every file except b.txt is 2048 bytes and b.txt is 3072, so their sizes can be told
        // apart: 3072 / 1024 shows as 3 KB and 2048 / 1024 as 2 KB.
        for (String name : new String[]{"sub/inner.txt", ".hidden", "b.txt", "a.pdf", "C.PNG", "x.bin"})
            Files.write(new File(reports, name).toPath(), new byte[name.equals("b.txt") ? 3072 : 2048]);
        try (InputStream demo = RuntimeEnvironment.getApplication().getAssets().open("Demo.dat")) {
            Files.copy(demo, new File(reports, "Demo.dat").toPath());
        }
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ReportsListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.FileList);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int position(String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(text(row(i), R.id.FileViewTitle)))
                return i;
        throw new AssertionError(name + " is not listed");
    }

    private Intent next(Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void browsesSortedWithIconsSizesAndFolders() {
        open(new Intent());
        assertEquals("/TELE-ECG", text(activity.getWindow().getDecorView(), R.id.FileLocation));
        String[] names = new String[list.getCount()];
        int[] icons = new int[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(row(i), R.id.FileViewTitle);
            icons[i] = shadowOf(((ImageView) row(i).findViewById(R.id.FileViewImage)).getDrawable()).getCreatedFromResId();
        }
        // The expected order matches plain String ordering. C.PNG and Demo.dat sort before the
        // lowercase names, the folder sorts by name among the files, and the dot-prefixed file is
        // not listed.
        assertArrayEquals(new String[]{"C.PNG", "Demo.dat", "a.pdf", "b.txt", "sub", "x.bin"}, names);
        // The icon follows the extension with case ignored, so C.PNG gets the png icon. The folder
        // gets the folder icon, and the unknown .bin extension gets the generic file icon.
        assertArrayEquals(new int[]{R.drawable.ic_png_00796b_24dp, R.drawable.ic_dat_00796b_24dp,
                R.drawable.ic_pdf_00796b_24dp, R.drawable.ic_txt_00796b_24dp,
                R.drawable.ic_folder_00796b_24dp, R.drawable.ic_insert_drive_file_00796b_24dp}, icons);
        assertEquals("Size: 3 KB", text(row(3), R.id.FileViewSubtitle));
        // Row 4 is the folder sub, which holds only the 2048-byte inner.txt and is expected to
        // show 2 KB.
        assertEquals("Size: 2 KB", text(row(4), R.id.FileViewSubtitle));

        // Clicking a folder starts a new list activity for that path instead of refreshing this
        // one.
        list.performItemClick(null, 4, 0);
        ReportsListActivity top = activity;
        open(next(ReportsListActivity.class));
        assertEquals("/TELE-ECG/sub", text(activity.getWindow().getDecorView(), R.id.FileLocation));
        assertEquals("inner.txt", text(row(0), R.id.FileViewTitle));
        // Back from a subfolder finishes it and starts the list again on the parent path, which is
        // passed as NewPath.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(reports.getPath(), next(ReportsListActivity.class).getStringExtra("NewPath"));

        activity = top;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back from the top folder finishes the list and starts the main screen with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aMissingFolderSaysNoReportsAndCloses() throws Exception {
        // Sorting in reverse order puts the deepest paths first, so each folder is empty before it
        // is deleted and TELE-ECG itself is removed at the end.
        Files.walk(reports.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        open(new Intent());
        assertEquals("No Reports Generated", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAWholeRecordIntoThePatientDetailsAndNoShortOne() throws Exception {
        open(new Intent());
        // Loading Demo.dat is expected to set the gain to 10 and the filter state to 1, and to
        // start the patient details with the name read from the record.
        list.performItemClick(null, position("Demo.dat"), 0);
        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class,
                next(PatientDetailsActivity.class)).setup().get();
        assertTrue(text(details.getWindow().getDecorView(), R.id.PatientDetails).contains("Name: Demo Patient"));
        assertEquals(10, MainActivity.iGain);
        assertEquals(1, paintView.filter_state);
        try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getAssets().open("Demo.dat"))) {
            // Skipping to four bytes before the end of the 313023-byte file reads its final int.
            // Cast to short, it must equal the last sample of the last lead.
            in.skipBytes(313023 - 4);
            assertEquals((short) in.readInt(), paintView.raw_data[11][6499]);
        }
        // After loading, Gen_report is expected to hold the same final sample as raw_data.
        assertEquals(paintView.raw_data[11][6499], paintView.Gen_report[11][6499]);
        assertTrue(paintView.START_GUI && MainActivity.refresh_data);

        // Clearing the shared static flags lets the second half show that the short file sets
        // neither of them.
        paintView.START_GUI = false;
        MainActivity.refresh_data = false;
        byte[] demo = Files.readAllBytes(new File(reports, "Demo.dat").toPath());
        // short.dat is Demo.dat minus its final byte, 313022 bytes in all. Clicking it must start
        // no activity and leave both flags false.
        Files.write(new File(reports, "short.dat").toPath(), Arrays.copyOf(demo, 313022));
        open(new Intent());
        list.performItemClick(null, position("short.dat"), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(paintView.START_GUI || MainActivity.refresh_data);
    }

    @Test
    public void opensDocumentsThroughTheFileProvider() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws, just as on
        // a device, so the no-viewer toast path is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(new Intent());
        list.performItemClick(null, position("a.pdf"), 0);
        assertEquals("No Application Available to View", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        // One viewer accepts all three MIME types on the content scheme, so every click below
        // resolves to it.
        String[][] files = {{"a.pdf", "application/pdf"}, {"C.PNG", "image/png"}, {"b.txt", "text/plain"}};
        for (String[] file : files)
            filter.addDataType(file[1]);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        for (String[] file : files) {
            list.performItemClick(null, position(file[0]), 0);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each file is offered as a content URI under the provider's reports root, with the
            // MIME type matching its extension.
            assertEquals(Uri.parse("content://com.quamezo.ecg.fileprovider/reports/" + file[0]), view.getData());
            assertEquals(file[1], view.getType());
        }
    }

    @Test
    public void sharesOrDeletesAFileOnLongPress() {
        open(new Intent());
        // A long press on a folder is expected to open no dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position("sub"), 0);
        assertNull(ShadowDialog.getLatestDialog());

        list.getOnItemLongClickListener().onItemLongClick(list, null, position("b.txt"), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("b.txt", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        // The positive button shares the file. It sends an ACTION_SEND with the file's content URI
        // as the stream and its MIME type.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(Uri.parse("content://com.quamezo.ecg.fileprovider/reports/b.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getOnItemLongClickListener().onItemLongClick(list, null, position("b.txt"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button deletes the file, shows a toast and finishes the activity.
        assertFalse(new File(reports, "b.txt").exists());
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
