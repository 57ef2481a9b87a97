package com.brilador.pisiapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.brilador.pisiapp.apiserver.ApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test): starts the API stand-in, launches MapsActivity with App as its
 * Application in Robolectric, the app's host here, runs the main looper until the places from the
 * API are on the map, prints what the screen shows and ends. Run: mvn test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ApiServer server = Host.startApiServer(RuntimeEnvironment.getApplication());
        try {
            MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
            GoogleMap map = Host.map(activity);
            // The menu shows the age of the places from the timer's first run on, 2 s after start.
            String never = activity.getString(R.string.lastUpdateNever);
            boolean loaded = Host.runUntil(() -> !map.getMarkers().isEmpty()
                    && activity.findViewById(R.id.lastUpdateText) != null
                    && !((TextView) activity.findViewById(R.id.lastUpdateText)).getText().toString().equals(never));
            System.out.println("== " + activity.getTitle() + (loaded ? "" : " (no places arrived)"));

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("dialog: " + message.getText() + " ["
                        + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
            }

            System.out.println("map: zoom " + map.getCameraPosition().zoom + " at " + map.getCameraPosition().target);
            for (Marker marker : map.getMarkers())
                System.out.println("  marker " + marker.getPosition() + " " + (marker.getIcon() == null ? "cluster"
                        : activity.getResources().getResourceEntryName(marker.getIcon().getResourceId())));

            Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
            System.out.println("menu: " + ((TextView) activity.findViewById(R.id.lastUpdateText)).getText());
            for (int i = 0; i < menu.size(); i++)
                System.out.println("  " + menu.getItem(i).getTitle());
        } finally {
            server.stop();
        }
    }
}
