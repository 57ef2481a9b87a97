package com.brilador.pisiapp;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Shows in the options menu how long ago the places were updated. The activity that created it
 * last is the one written to; the time is the server's timestamp in Unix seconds.
 */
public class LastUpdateMenuItem {
    private static Activity activity;
    private static String updateTime;

    LastUpdateMenuItem(Activity activity) {
        LastUpdateMenuItem.activity = activity;
        updateTime = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getString("PLACES_UPDATE_TIME", null);
    }

    public static void update(String timestamp) {
        updateTime = timestamp;
        computeRelativeTime();
    }

    /**
     * Until the menu is shown there is no view to write to; the next call fills it in.
     */
    public static void computeRelativeTime() {
        if (activity == null || updateTime == null)
            return;
        TextView view = activity.findViewById(R.id.lastUpdateText);
        if (view == null)
            return;

        long minutes = (System.currentTimeMillis() / 1000 - Long.parseLong(updateTime)) / 60;
        if (minutes < 1)
            view.setText(R.string.lastUpdateNow);
        else if (minutes < 60)
            view.setText(activity.getString(R.string.lastUpdateMinutes, minutes));
        else if (minutes < 24 * 60)
            view.setText(activity.getString(R.string.lastUpdateHours, minutes / 60));
        else
            view.setText(activity.getString(R.string.lastUpdateDays, minutes / (24 * 60)));
    }
}
