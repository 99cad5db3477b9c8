package com.quamezo.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Main screen: opens the reports list and the About screen, and shows the 12 leads of the record
 * that the reports list loaded last.
 */
public class MainActivity extends AppCompatActivity {

    static int iGain;
    /**
     * Set by the reports list once a record is loaded, so the leads are drawn again on return.
     */
    static boolean refresh_data = false;
    private paintView paint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        paint = findViewById(R.id.paintView);
        findViewById(R.id.Reports).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, ReportsListActivity.class)));
        findViewById(R.id.About).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, AboutUs.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the redraw, so a later return with no new record skips it.
        // The view reads the static raw_data itself, so invalidate() is enough to show the new
        // leads.
        if (refresh_data) {
            refresh_data = false;
            paint.invalidate();
        }
    }
}
