/*
 * Robolectric tests that start MapsActivity and drive it by running the main looper, clicking menu
 * items, markers, the map and dialog buttons, then reading views, the camera, toasts, dialogs and
 * started intents. The map is the GoogleMap stub: a camera move lands at once, and its click
 * methods call whatever listeners the activity set, so camera values can be compared exactly.
 * Local time and user location are set before the step that reads them, and several tests reuse
 * the activity across steps, so the order of calls inside a test matters.
 */
package com.brilador.pisiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MapsActivityTest extends AppTest {
    /**
     * Pécs place, used both to find its marker and to open it; it has neither rating nor opening
     * hours.
     */
    private static final LatLng PECS = new LatLng(46.0763, 18.2283);

    /**
     * The panel slides while the screen draws: these are the frames of its slide.
     */
    private static PanelState panel(MapsActivity activity) {
        // Runs 60 frames of 16 ms, about one second of main-looper time, calling computeScroll
        // each frame so the slide animation keeps settling; the state read afterwards is where the
        // panel came to rest, not a mid-slide state.
        SlidingUpPanelLayout layout = activity.findViewById(R.id.sliding_layout);
        for (int frame = 0; frame < 60; frame++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return layout.getPanelState();
    }

    private static Button dialogButton() {
        // Casts the latest shown dialog, so the welcome dialog must be the newest one when this is
        // called.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startShowsTheMapAtTheDefaultViewAndTheWelcomeOnce() throws Exception {
        MapsActivity activity = start();
        GoogleMap map = Host.map(activity);
        // Zoom is a float compared with delta 0, so the default view must set exactly 7.
        assertEquals(7, map.getCameraPosition().zoom, 0);
        assertEquals(47.103873, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(PanelState.HIDDEN, panel(activity));
        // The positive label "Kezdjük" marks the welcome as shown at start; app info shows the
        // same dialog labelled "Bezárás".
        assertEquals("Kezdjük", dialogButton().getText().toString());

        // A full teardown and a second start add no dialog, so the shown-dialog count stays at
        // one.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theWelcomeOutlivesSavedStateAndItsButtonAsksForLocation() {
        start();
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state);
        // Android parcels the saved state when the activity stops.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(MapsActivity.class.getClassLoader());
        controller.stop().destroy();

        // The new activity gets only the restored Bundle, so finding the welcome here proves it
        // came back from saved state.
        controller = Robolectric.buildActivity(MapsActivity.class).setup(restored);
        dialogButton().performClick();
        // Runs the work posted by the click before the permission request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void placesBecomeClusteredMarkersWithTheirIconsAndAClusterClickZoomsIn() throws Exception {
        GoogleMap map = loadedMap(start());
        // Budapest's three places form one cluster at zoom 7, Szeged and Pécs stand alone and the
        // deleted place in Debrecen is left out.
        assertEquals(3, map.getMarkers().size());
        // Pécs has no opening hours, so its marker carries the no-hours icon.
        assertEquals(R.drawable.marker_nohours, markerAt(map, PECS)
                .getIcon().getResourceId());
        Marker cluster = null;
        // Clustered markers keep the stub's null icon, which is how the cluster is told apart from
        // place markers.
        for (Marker marker : map.getMarkers())
            if (marker.getIcon() == null)
                cluster = marker;

        // Goes through the marker-click listener; the camera then moves one level from zoom 7 to
        // 8, centred exactly on the cluster.
        map.click(cluster);
        assertEquals(8, map.getCameraPosition().zoom, 0);
        assertEquals(cluster.getPosition().latitude, map.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void openingAPlaceFillsThePanel() throws Exception {
        // At 03:00 Deák tér is closed, which the open label and the hours table below rely on.
        setLocalTime(3, 0);
        locateUser(47.5105, 19.0566);
        MapsActivity activity = start();
        openPlace(activity, loadedMap(activity), DEAK);

        assertEquals(PanelState.COLLAPSED, panel(activity));
        assertEquals("Deák Ferenc tér", text(activity, R.id.placeName));
        assertEquals("Nyilvános mosdó a metró aluljárójában.", text(activity, R.id.placeDescription));
        assertEquals(3.5f, ((RatingBar) activity.findViewById(R.id.placeRating)).getRating(), 0.01);
        assertEquals("4 értékelés", text(activity, R.id.placeRatingCount));
        // The no-rating label is INVISIBLE, not GONE, when a rating exists, so it still takes up
        // its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.placeNoRating).getVisibility());
        assertEquals("Zárva", text(activity, R.id.placeIsOpen));
        // Distance is shown with a decimal comma and one decimal place.
        assertEquals("1,4 km", text(activity, R.id.placeDistance));
        TableLayout hours = activity.findViewById(R.id.placeOpenHoursContainer);
        // Seven rows, one per weekday; the third cell of each row holds the hours, joined by an en
        // dash, or "zárva" when closed.
        assertEquals(7, hours.getChildCount());
        assertEquals("06:00 \u2013 22:00", ((TextView) ((TableRow) hours.getChildAt(0)).getChildAt(2)).getText());
        assertEquals("zárva", ((TextView) ((TableRow) hours.getChildAt(6)).getChildAt(2)).getText());
        // The user's own rating bar starts empty when a place opens.
        assertEquals(0, ((RatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void aPlaceWithoutRatingOrHoursSaysSo() throws Exception {
        MapsActivity activity = start();
        openPlace(activity, loadedMap(activity), PECS);
        // Without rating or hours the no-rating label shows, while rating, open label and hours
        // table are GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.placeNoRating).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.placeRating).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.placeIsOpen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.placeOpenHoursContainer).getVisibility());
    }

    @Test
    public void aMapClickOrBackClosesThePlaceAndBackThenLeaves() throws Exception {
        MapsActivity activity = start();
        GoogleMap map = loadedMap(activity);
        openPlace(activity, map, DEAK);
        // Clicks the map at a point, not a marker, so only the map-click listener runs and the
        // panel hides.
        map.click(NYUGATI);
        assertEquals(PanelState.HIDDEN, panel(activity));

        openPlace(activity, map, DEAK);
        // The first back closes the open panel and keeps the activity; only a second back finishes
        // it.
        activity.onBackPressed();
        assertEquals(PanelState.HIDDEN, panel(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationWalksWithinOneKilometreAndDrivesBeyond() throws Exception {
        // The user is 0.0041° of latitude (about 0.46 km) from Deák tér, within 1 km, so walking
        // mode is expected.
        locateUser(47.5020, 19.0549);
        MapsActivity activity = start();
        GoogleMap map = loadedMap(activity);
        openPlace(activity, map, DEAK);
        activity.findViewById(R.id.placeHeaderNavi).performClick();
        assertEquals("google.navigation:q=47.4979,19.0549&mode=w",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        map.click(NYUGATI);
        // Now 0.0321° (about 3.6 km) away, beyond 1 km, so driving mode is expected.
        locateUser(47.5300, 19.0549);
        shadowOf(activity).clickMenuItem(R.id.myposition);
        // Waiting for the camera at 47.53 ensures the activity has the new location before
        // navigation is asked for.
        assertTrue(Host.runUntil(() -> map.getCameraPosition().target.latitude == 47.53));
        openPlace(activity, map, DEAK);
        activity.findViewById(R.id.placeHeaderNavi).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("&mode=d"));
    }

    @Test
    public void theMakerLinkOpensTheMakersAddress() throws Exception {
        MapsActivity activity = start();
        openPlace(activity, loadedMap(activity), DEAK);
        activity.findViewById(R.id.placeBottomKutyi).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.maker.example", intent.getDataString());
    }

    @Test
    public void appInfoShowsTheWelcomeWithTheCloseLabel() throws Exception {
        MapsActivity activity = start();
        Host.runUntil(() -> activity.findViewById(R.id.lastUpdateText) != null);
        shadowOf(activity).clickMenuItem(R.id.appinfo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bezárás", dialogButton().getText().toString());
    }

    @Test
    public void myPositionAsksForLocationAndMovesTheCamera() throws Exception {
        MapsActivity activity = start();
        GoogleMap map = Host.map(activity);
        shadowOf(activity).clickMenuItem(R.id.myposition);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is the one the PermissionsManager stub asks with; the denial must produce
        // the toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Kapcsold be a helymeghatározást!", ShadowToast.getTextOfLatestToast());

        locateUser(47.6, 19.1);
        shadowOf(activity).clickMenuItem(R.id.myposition);
        assertTrue(Host.runUntil(() -> map.getCameraPosition().zoom == 15));
        assertEquals(47.6, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void openNearestOpensTheNearestOpenPlaceWithinTwoKilometres() throws Exception {
        MapsActivity activity = start();
        loadedMap(activity);
        // Permission is granted but no location is known yet, which gives the same toast as a
        // denial.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).clickMenuItem(R.id.openNearest);
        assertTrue(Host.runUntil(() -> "Kapcsold be a helymeghatározást!".equals(ShadowToast.getTextOfLatestToast())));

        // No place lies within 2 km of this point, so nothing opens and a toast says so.
        locateUser(47.6850, 16.5900);
        shadowOf(activity).clickMenuItem(R.id.openNearest);
        assertTrue(Host.runUntil(() -> "Nincs nyitva tartó hely 2 km-en belül".equals(ShadowToast.getTextOfLatestToast())));

        // Deák tér is nearer but closed at 3 o'clock; Nyugati has no hours and counts as open.
        setLocalTime(3, 0);
        // The user stands 0.0006° (about 67 m) from Deák tér.
        locateUser(47.4985, 19.0549);
        shadowOf(activity).clickMenuItem(R.id.openNearest);
        assertTrue(Host.runUntil(() -> text(activity, R.id.placeName).equals("Nyugati pályaudvar")));
    }

    @Test
    public void theOpenPlaceIsOpenAgainAfterRecreation() throws Exception {
        MapsActivity activity = start();
        openPlace(activity, loadedMap(activity), DEAK);
        // Recreation must reopen the place that was open, with the panel collapsed again.
        controller.recreate();
        MapsActivity again = controller.get();
        assertTrue(Host.runUntil(() -> text(again, R.id.placeName).equals("Deák Ferenc tér")));
        assertEquals(PanelState.COLLAPSED, panel(again));
    }
}
