/*
 * Draws the shared 12 x 6500 sample buffer as twelve stacked polylines in onDraw, reading static
 * fields that the reports list fills when it loads a record. Nothing is drawn while START_GUI is
 * false, so invalidating before a record is loaded leaves the view blank.
 */
package com.quamezo.ecg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the 12 leads of raw_data, each in its own band, once a record has been loaded.
 */
public class paintView extends View {

    static int filter_state;
    static short[][] raw_data = new short[12][6500];
    static short[][] Gen_report = new short[12][6500];
    static boolean START_GUI = false;

    private final Paint paint = new Paint();

    public paintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!START_GUI)
            return;

        float band = getHeight() / 12f;
        // Sample j sits at x = j * step, so the 6500 samples span the width and the last one falls
        // one step short of the right edge.
        float step = getWidth() / (float) raw_data[0].length;
        for (int i = 0; i < 12; i++) {
            // Each lead is scaled to its own range, so leads with different amplitudes all fill
            // their band.
            short min = Short.MAX_VALUE, max = Short.MIN_VALUE;
            for (short value : raw_data[i]) {
                min = (short) Math.min(min, value);
                max = (short) Math.max(max, value);
            }
            // A flat lead is drawn across the middle of its band.
            float scale = max > min ? band / (max - min) : 0;
            float top = i * band + (max > min ? 0 : band / 2);

            Path path = new Path();
            for (int j = 0; j < raw_data[i].length; j++) {
                // The lead's maximum lands at the top of its band and its minimum at the bottom.
                // For example, in a 1200-pixel view the band is 100, so lead 2 with min -50 and
                // max 150 gets scale 0.5, which maps 150 to y 200 and -50 to y 300.
                float y = top + (max - raw_data[i][j]) * scale;
                if (j == 0)
                    path.moveTo(0, y);
                else
                    path.lineTo(j * step, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
