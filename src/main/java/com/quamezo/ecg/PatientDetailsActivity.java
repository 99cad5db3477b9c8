/*
 * Joins ten static patient fields into one text block and shows it in a single TextView when the
 * screen is created. The reports list fills these fields before it starts this screen.
 */
package com.quamezo.ecg;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the patient fields of the record that the reports list loaded last.
 */
public class PatientDetailsActivity extends AppCompatActivity {

    /**
     * A field that is still null when the screen opens shows as the word null, because string
     * concatenation turns null into "null".
     */
    static String sdf1, schno, sname, sdob, sage, sgen, sht, swt, smedi, sBP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);

        TextView details = findViewById(R.id.PatientDetails);
        details.setText("Date: " + sdf1 + "\nHospital No: " + schno + "\nName: " + sname
                + "\nDate of Birth: " + sdob + "\nAge: " + sage + "\nGender: " + sgen
                + "\nHeight: " + sht + "\nWeight: " + swt + "\nMedication: " + smedi
                + "\nBlood Pressure: " + sBP);
    }
}
