/*
 * Stand-in for the spotlight library's SpotlightSequence (com.wooplr.spotlight), which no registry
 * here serves. Only what AboutUs calls: each spotlight dims the screen and shows its title and
 * subtitle below the target view; a tap dismisses it and shows the next one. A usage id is shown
 * once, and remembered across launches in the "spotlight" preferences.
 */
package com.wooplr.spotlight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Queue;

public class SpotlightSequence {

    private final Activity activity;
    private final SharedPreferences shown;
    private final Queue<Object[]> queue = new ArrayDeque<>();

    private SpotlightSequence(Activity activity) {
        this.activity = activity;
        shown = activity.getSharedPreferences("spotlight", Context.MODE_PRIVATE);
    }

    /**
     * The config is not used by this stand-in.
     */
    public static SpotlightSequence getInstance(Activity activity, Object config) {
        return new SpotlightSequence(activity);
    }

    public SpotlightSequence addSpotlight(View target, String title, String subtitle, String usageId) {
        queue.add(new Object[]{target, title, subtitle, usageId});
        return this;
    }

    public void startSequence() {
        Object[] next = queue.poll();
        while (next != null && shown.getBoolean((String) next[3], false))
            next = queue.poll();
        if (next == null)
            return;
        shown.edit().putBoolean((String) next[3], true).apply();

        View target = (View) next[0];
        int[] location = new int[2];
        target.getLocationInWindow(location);

        TextView hint = new TextView(activity);
        hint.setText(next[1] + "\n" + next[2]);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(20);
        hint.setBackgroundColor(0xCC000000);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setPadding(32, location[1] + target.getHeight(), 32, 0);

        ViewGroup content = activity.findViewById(android.R.id.content);
        hint.setOnClickListener(v -> {
            content.removeView(v);
            startSequence();
        });
        content.addView(hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
