/*
 * Shows the about screen and lets the user unlock a licence flag. A long click on the logo
 * vibrates briefly and opens a dialog asking for a code. A matching code is stored as a boolean in
 * the private "licence" preferences. A spotlight hint pointing at the logo appears shortly after
 * the screen opens.
 */
package com.quamezo.ecg;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.wooplr.spotlight.utils.SpotlightSequence;

import java.util.Objects;

public class AboutUs extends AppCompatActivity implements View.OnLongClickListener {
    private ImageView imagelogo;
    private Vibrator vibrator;
    /**
     * Holds the last code entered in the dialog; it starts empty, so verify fails until a code has
     * been typed.
     */
    private String e_lic = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        imagelogo = findViewById(R.id.logo);
        // The activity itself handles the long click, and onLongClick dispatches on the view id.
        imagelogo.setOnLongClickListener(this);

        ShowIntro();
    }

    private void verify() {
        // Exact, case-sensitive comparison against a fixed code; the input is not trimmed, so
        // surrounding spaces make it fail.
        if ("TeleECG".equals(e_lic))
        {
            license();
            Toast.makeText(this, "Licence Activated", Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(this, "Licence Invalid", Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("InflateParams")
    private void dialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = getLayoutInflater().inflate(R.layout.dialogview_password, null);

        builder.setView(view);
        builder.setTitle("Licence");
        builder.setMessage("Enter your Licence Code\n(This is a 7-character code provided by Developer)");

        final EditText ET_password = view.findViewById(R.id.ETpassword);

        builder.setPositiveButton("Activate", (dialog, which) -> {
            e_lic = ET_password.getText().toString();
            hideKeyboard(view);
            verify();
        });
        // Cancel leaves e_lic as it was, so verify reports on whatever code the previous Activate
        // stored, if any.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
            hideKeyboard(view);
            verify();
        });
        builder.show();

    }

    private void license() {
        SharedPreferences.Editor editor = getSharedPreferences("licence", MODE_PRIVATE).edit();
        // Only this key is written, and only ever as true.
        editor.putBoolean("lic", true);  //Saving boolean variable
        editor.apply();  //saving all variables
    }

    private void hideKeyboard(View view) {
        Objects.requireNonNull((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void ShowIntro() {

        // Posted to the main looper so the spotlight starts 400 ms after onCreate instead of
        // immediately.
        new Handler(Looper.getMainLooper()).postDelayed(() -> SpotlightSequence.getInstance(AboutUs.this, null)
                .addSpotlight(imagelogo, "Licence", "Long Click to Enter Licence", "ABOUT_US")
                .startSequence(), 400);

    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.logo:
                if (vibrator != null)
                    vibrator.vibrate(100); //vibrate for 100ms
                dialog();
                return true;
            default:
                // Other views leave the event unconsumed, though only the logo registers this
                // listener.
                return false;
        }
    }
}
