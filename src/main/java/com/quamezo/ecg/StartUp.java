/*
 * Splash screen that asks for any manifest permissions not yet granted (Android 6 and up) and
 * copies the bundled Demo.dat asset to TELE-ECG/Demo.dat on external storage. The assetsCopied
 * flag, set only by copyFile, gates the move to MainActivity. onCreate tries the copy once. If
 * that fails, onRequestPermissionsResult tries again after the user answers, and if neither copy
 * completes the splash stays open.
 */
package com.quamezo.ecg;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static android.content.ContentValues.TAG;

public class StartUp extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to recognise this screen's own request.
     */
    private static final int PERMISSIONS_REQUEST = 1234;
    private boolean assetsCopied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        // Runtime requests exist from Android 6. Older versions grant manifest permissions at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // One try here; a copy that fails is tried again when the permission answer arrives.
        if (!assetsCopied) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions();
                }
                copyAssets();
            } catch (Exception e) {
                Log.e(TAG, "startUp->" + e.getLocalizedMessage());
            }
        }

        if (assetsCopied) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        final String[] permissions = requiredPermissionsStillNeeded();
        if (permissions.length != 0) {
            requestPermissions(permissions, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Reads the permissions the manifest requests. A manifest with none gives null here, which is
     * mapped to an empty array, as is a failed lookup of this package.
     */
    private String[] getRequiredPermissions() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new String[0];
        }

        String[] permissions = packageInfo.requestedPermissions;

        if (permissions == null) {
            return new String[0];
        }
        return permissions.clone();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        // An empty result is the framework cancelling a request made while another was still
        // pending, not the user answering. After an answer, nothing is asked again: a copy that
        // failed in onCreate is tried once more, and a completed one opens MainActivity.
        if (requestCode == PERMISSIONS_REQUEST && permissions.length != 0 && !assetsCopied) {
            copyAssets();
            if (assetsCopied) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String[] requiredPermissionsStillNeeded() {

        // A set drops duplicates, and removing through the iterator filters out granted ones
        // without a ConcurrentModificationException. The result lists only ungranted permissions,
        // in no set order, and an empty one means nothing is requested.
        Set<String> permissions = new HashSet<>();
        Collections.addAll(permissions, getRequiredPermissions());

        for (Iterator<String> i = permissions.iterator(); i.hasNext(); ) {
            String permission = i.next();
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission: " + permission + " already granted.");
                i.remove();
            } else {
                Log.d(TAG, "Permission: " + permission + " not yet granted.");
            }
        }

        return permissions.toArray(new String[permissions.size()]);
    }


    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            // The root asset listing only sets how many passes run. Every pass opens Demo.dat and
            // overwrites TELE-ECG/Demo.dat, so the file is copied once per listed name.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        assert files != null;
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("Demo.dat");
                File outDir = new File(Environment.getExternalStorageDirectory() + "/TELE-ECG");
                // If the folder cannot be created, opening the output stream throws an IOException
                // that is logged, leaving assetsCopied false.
                if (!outDir.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    outDir.mkdirs();
                }

                File outFile = new File(outDir, "Demo.dat");
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy asset file: Demo.dat", e);
            } finally {
                // Each stream is closed in its own try, so a failing close of one still lets the
                // other be closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies in chunks the size the stream reports as available, until read returns -1.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[in.available()];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Only a completed copy sets this flag, which lets the screen open MainActivity.
        assetsCopied = true;
    }
}
