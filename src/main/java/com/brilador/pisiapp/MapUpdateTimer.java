/*
 * Refreshes the map periodically. A Timer fires 2 seconds after start and every 30 seconds after
 * that. Each tick posts to a Handler, so the update and relative-time computation run on the
 * thread that built this object rather than on the timer thread.
 */
package com.brilador.pisiapp;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class MapUpdateTimer {

    /**
     * A no-argument Handler binds to the looper of the constructing thread, here the activity's
     * thread.
     */
    private final Handler handler = new Handler();
    private final MapController mapController;
    private Timer timer;

    MapUpdateTimer(MapController mapController) {
        this.mapController = mapController;
    }

    void start() {
        // Each start makes a new Timer; MapsActivity pairs it with stop through onResume and
        // onPause.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // run the update on the thread that owns the handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapController.update();
                        LastUpdateMenuItem.computeRelativeTime();
                    }
                });
            }
        }, 2000, 30000);
    }

    void stop() {
        if (timer == null)
            return;
        // Cancelling stops future ticks. A runnable already posted may still run.
        timer.cancel();
        timer = null;
    }
}
