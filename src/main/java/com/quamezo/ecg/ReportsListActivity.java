/*
 * Lists the contents of a folder under the external-storage TELE-ECG directory and lets the user
 * open, share or delete its entries. onCreate picks the folder (the top level, or the NewPath
 * extra), GetDirectory fills the values list that the adapter shows, and the click handlers turn a
 * row's title back into a path. Folders open another instance of this screen. .dat recordings are
 * parsed by read_data into static fields of other classes before PatientDetailsActivity starts.
 * PDF, PNG and text files go to outside apps through FileProvider URIs. Back either jumps to the
 * top-level list or returns to MainActivity.
 */
package com.quamezo.ecg;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReportsListActivity extends AppCompatActivity {

    private final String TAG = ReportsListActivity.class.getSimpleName();
    /**
     * Top-level folder. onCreate replaces it with the NewPath extra when this screen shows a
     * subfolder, and every click builds its path from it.
     */
    private String root = Environment.getExternalStorageDirectory() + "/TELE-ECG";
    /**
     * Initialised from root before onCreate runs, so it keeps the top-level path even after root
     * is replaced. onBackPressed compares the two to tell whether this screen shows a subfolder.
     */
    private final String previousDir = root;
    private File dir;
    /**
     * Last clicked or long-clicked entry. The Share and Delete buttons read this field when they
     * are pressed, not when the dialog was built.
     */
    private File SelectedFile;
    /**
     * Backing list shared with the adapter. Rows are shown in this order, so a list position
     * indexes straight into it.
     */
    private final ArrayList<FileViewListViewAdapter.FileView> values = new ArrayList<>();
    private FileViewListViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reports_list);
        super.onCreate(savedInstanceState);

        ListView list = findViewById(R.id.FileList);
        TextView text = findViewById(R.id.FileLocation);

        list.setOnItemClickListener(this::onListItemClick);
        list.setOnItemLongClickListener(this::onListItemLongClick);

        // Shows the path from /TELE-ECG on, e.g. /storage/emulated/0/TELE-ECG/P1 gives
        // /TELE-ECG/P1. The path must contain /TELE-ECG, since indexOf would return -1 and
        // substring(-1) throws.
        text.setText(root.substring(root.indexOf("/TELE-ECG")));

        if (getIntent().hasExtra("NewPath"))
            root = getIntent().getStringExtra("NewPath");


        // Set again because root may now be the subfolder taken from the extra.
        text.setText(root.substring(root.indexOf("/TELE-ECG")));

        dir = new File(root);

        if (!dir.exists()) {
            Toast.makeText(ReportsListActivity.this, "No Reports Generated", Toast.LENGTH_SHORT).show();
            finish();
        } if (!dir.canRead())
            text.setText(String.format(Locale.getDefault(), "%s (inaccessible)", text.getText()));

        // The list is filled before the adapter is built, so the first layout already shows every
        // entry.
        GetDirectory();
        adapter = new FileViewListViewAdapter(ReportsListActivity.this, values);
        list.setAdapter(adapter);

    }

    private void GetDirectory() {

        // dir.list() gives bare names, or null when the folder cannot be listed, which leaves the
        // list empty. Arrays.sort orders names by char value, so upper-case names come before
        // lower-case ones.
        String[] FileList = dir.list();
        if (FileList != null) {
            Arrays.sort(FileList);
            for (String s : FileList) {
                // Names starting with a dot are skipped. Size is whole KB by integer division:
                // 1500 bytes shows as 1 KB and anything under 1024 bytes as 0 KB. A folder shows
                // the total of everything beneath it.
                if (!s.startsWith("."))
                    values.add(new FileViewListViewAdapter.FileView(imageId(new File(dir.toString()
                            + "/" + s)), s, "Size: " + (folderSize(new File(dir.toString()
                            + "/" + s)) / 1024) + " KB"));
            }
        }

    }

    /**
     * Adds file lengths recursively. A plain file counts its own length, a folder the sum of its
     * files plus its subfolders' sizes, and anything that is neither gives 0. E.g. a folder
     * holding a 2000-byte file and a subfolder with a 500-byte file gives 2500.
     */
    private long folderSize(File file) {
        long length = 0;
        if (file.isFile())
            length += file.length();
        else if (file.isDirectory()) {
            for (File value : file.listFiles()) {
                if (value.isFile())
                    length += value.length();
                else
                    length += folderSize(value);
            }
        }
        return length;
    }

    /**
     * Folders are tested first. File type comes from a case-sensitive suffix match, so only .PNG
     * in capitals gets the PNG icon, while scan.png falls through to the generic one.
     */
    private int imageId(File file) {
        if (file.isDirectory())
            return R.drawable.ic_folder_00796b_24dp;
        else if (file.getName().endsWith(".pdf"))
            return R.drawable.ic_pdf_00796b_24dp;
        else if (file.getName().endsWith(".PNG"))
            return R.drawable.ic_png_00796b_24dp;
        else if (file.getName().endsWith(".txt"))
            return R.drawable.ic_txt_00796b_24dp;
        else if (file.getName().endsWith(".dat"))
            return R.drawable.ic_dat_00796b_24dp;
        else
            return R.drawable.ic_insert_drive_file_00796b_24dp;
    }

    /**
     * Maps the row back to a file by joining root and the row title, adding a separator only when
     * root lacks a trailing one, e.g. /x/TELE-ECG plus a.pdf gives /x/TELE-ECG/a.pdf.
     */
    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        String title = values.get(position).Title;

        String file_p;

        if (root.endsWith(File.separator)) {
            file_p = root + title;
        } else {
            file_p = root + File.separator + title;
        }

        SelectedFile = new File(file_p);

        try {

            // The suffix tests mirror imageId, and entries matching none of them are ignored. A
            // folder opens a new instance of this screen stacked on top of this one.
            if (SelectedFile.isDirectory()) {
                Intent in = new Intent(ReportsListActivity.this, ReportsListActivity.class);
                in.putExtra("NewPath", file_p);
                startActivity(in);
            } else if (SelectedFile.getName().endsWith(".dat")) {
                read_data(SelectedFile);
            } else if (SelectedFile.getName().endsWith(".pdf")) {
                OpenFile(SelectedFile, "application/pdf");
            } else if (SelectedFile.getName().endsWith(".PNG")) {
                OpenFile(SelectedFile, "image/png");
            } else if (SelectedFile.getName().endsWith(".txt")) {
                OpenFile(SelectedFile, "text/plain");
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            Log.e(TAG, "Error Open Files: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Returning true consumes the long press so the plain click handler does not also fire.
     * Folders get no dialog.
     */
    private boolean onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String title = values.get(position).Title;

        String file_p;

        if (root.endsWith(File.separator)) {

            file_p = root + title;
        } else {

            file_p = root + File.separator + title;
        }

        SelectedFile = new File(file_p);
        if (!SelectedFile.isDirectory()) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportsListActivity.this);
                builder.setTitle(title);
                builder.setPositiveButton("Share", (dialog, which) -> {
                    try {
                        // A .dat recording is shared as text/plain. For files with any other
                        // unmatched suffix, Share does nothing.
                        if (SelectedFile.getName().endsWith(".dat")) {
                            SendFile(SelectedFile, "text/plain");
                        } else if (SelectedFile.getName().endsWith(".pdf")) {
                            SendFile(SelectedFile, "application/pdf");
                        } else if (SelectedFile.getName().endsWith(".PNG")) {
                            SendFile(SelectedFile, "image/png");
                        } else if (SelectedFile.getName().endsWith(".txt")) {
                            SendFile(SelectedFile, "text/plain");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Error Open Files: " + ex.getLocalizedMessage());
                    }
                });
                // Delete also leaves this screen through onBackPressed once the provider has
                // answered.
                builder.setNegativeButton("Delete", (dialog, which) -> DeleteFile(SelectedFile));
                builder.create().show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Expected layout: one unused UTF string, then ten UTF strings copied into
     * PatientDetailsActivity statics, then two 4-byte ints for iGain and filter_state, all before
     * byte 1023 where the samples start.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void read_data(File sFN) {
        // Opened "rw" although only reads follow, so the file must also be writable or opening
        // fails. The file is closed however the reads end.
        try (RandomAccessFile raf = new RandomAccessFile(sFN, "rw")) {
            raf.readUTF();                             //first field is not used
            PatientDetailsActivity.sdf1 = raf.readUTF();
            PatientDetailsActivity.schno = raf.readUTF();
            PatientDetailsActivity.sname = raf.readUTF();
            PatientDetailsActivity.sdob = raf.readUTF();
            PatientDetailsActivity.sage = raf.readUTF();
            PatientDetailsActivity.sgen = raf.readUTF();
            PatientDetailsActivity.sht = raf.readUTF();
            PatientDetailsActivity.swt = raf.readUTF();
            PatientDetailsActivity.smedi = raf.readUTF();
            PatientDetailsActivity.sBP = raf.readUTF();
            MainActivity.iGain = raf.readInt();
            paintView.filter_state = raf.readInt();

            // Samples start at the fixed offset 1023 whatever the header length. Twelve rows of
            // 6500 four-byte ints fill bytes 1023 to 313022, and a shorter file ends in an
            // EOFException, caught below with no screen opened.
            raf.seek(1023);
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 6500; j++) {
                    // Each int is narrowed to its low 16 bits, e.g. 70000 becomes 4464. The same
                    // value is copied into Gen_report so both arrays hold the recording.
                    paintView.raw_data[i][j] = (short) raf.readInt();
                    paintView.Gen_report[i][j] = paintView.raw_data[i][j];
                }
            }

            // These flags are set only after every sample has been read, and only then does
            // PatientDetailsActivity start.
            paintView.START_GUI = true;
            MainActivity.refresh_data = true;
            Intent intent = new Intent(getApplicationContext(), PatientDetailsActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in Noo of text lines: " + e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider, so the path must lie under one
     * of the provider's configured roots. Access is given both through the intent flags and
     * through an explicit grant to every package that resolves the intent, so whichever app the
     * user picks can read and write it.
     */
    private void OpenFile(File file, String type) {
        if (file != null) {
            Uri file_uri = FileProvider.getUriForFile(ReportsListActivity.this, getString(R.string.file_provider_authority), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(file_uri, type);

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, file_uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                startActivity(intent);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, iae.getLocalizedMessage());
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, anfe.getLocalizedMessage());
                Toast.makeText(ReportsListActivity.this, "No Application Available to View", Toast.LENGTH_SHORT).show();
                // No compatible viewer was found.
            }
        }
    }

    /**
     * Same pattern as OpenFile, but as an ACTION_SEND share with the URI in EXTRA_STREAM and only
     * a MIME type, so share targets are matched by type.
     */
    private void SendFile(File file, String type) {
        if (file != null) {
            Uri file_uri = FileProvider.getUriForFile(ReportsListActivity.this, getString(R.string.file_provider_authority), file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, file_uri);

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, file_uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                startActivity(intent);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, iae.getLocalizedMessage());
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, anfe.getLocalizedMessage());
                Toast.makeText(ReportsListActivity.this, "No Application Available to Send", Toast.LENGTH_SHORT).show();
                // No compatible sharing target was found.
            }
        }
    }

    /**
     * Deletes through the FileProvider, whose delete removes the file and returns 1 on success or
     * 0 otherwise. That count picks the toast.
     */
    private void DeleteFile(File file) {
        if (file != null) {
            Uri uri = FileProvider.getUriForFile(ReportsListActivity.this, this.getString(R.string.file_provider_authority), file);
            ContentResolver cr = getContentResolver();
            int deleted = cr.delete(uri, null, null);

            adapter.notifyDataSetChanged();
            Toast.makeText(this, deleted > 0 ? "File Deleted" : "File Not Deleted", Toast.LENGTH_SHORT).show();
            // Leaving through onBackPressed means the next list is built fresh from disk.
            onBackPressed();

        }
    }

    @Override
    public void onBackPressed() {
        // Inside a subfolder, Back starts a new list at the top-level folder instead of returning
        // through each level, and closes this one. At the top, Back returns to the MainActivity
        // below, closing what stands above it, rather than stacking a new one.
        if (!previousDir.equals(root)) {
            Intent in = new Intent(ReportsListActivity.this, ReportsListActivity.class);
            in.putExtra("NewPath", previousDir);
            startActivity(in);
            finish();
        } else {
            finish();
            startActivity(new Intent(ReportsListActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Adapter over the shared values list, using R.layout.fileview rows with an icon, a title and
     * a size line.
     */
    static class FileViewListViewAdapter extends ArrayAdapter<FileViewListViewAdapter.FileView> {

        FileViewListViewAdapter(Context context, ArrayList<FileView> objects) {
            super(context, R.layout.fileview, objects);
            mContext = context;
        }

        @SuppressWarnings("SameParameterValue")
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            FileView fileView = getItem(position);

            // Reuses a recycled row when the ListView offers one and inflates only otherwise. The
            // three child views are looked up on every call.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.fileview, parent, false);
            }
            ImageView imageView = convertView.findViewById(R.id.FileViewImage);
            TextView title = convertView.findViewById(R.id.FileViewTitle);
            TextView desc = convertView.findViewById(R.id.FileViewSubtitle);

            // Slides rows in by comparing against the last position drawn: after row 4, row 5 uses
            // up_from_bottom and row 3 uses down_from_top. lastPosition starts at -1, so the first
            // row uses up_from_bottom.
            Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            convertView.startAnimation(animation);
            lastPosition = position;

            if (fileView != null) {
                imageView.setImageResource(fileView.ImageId);
                title.setText(fileView.Title);
                desc.setText(fileView.Subtitle);
            }
            return convertView;
        }

        private int lastPosition = -1;
        /**
         * Immutable row record. Title is the bare file name, which the click handlers join to root
         * to rebuild the path.
         */
        static class FileView {

            private final int ImageId;
            private final String Title;
            private final String Subtitle;

            FileView(int ImageId, String Title, String Subtitle) {
                this.ImageId = ImageId;
                this.Title = Title;
                this.Subtitle = Subtitle;
            }
        }
        final Context mContext;

    }
}
