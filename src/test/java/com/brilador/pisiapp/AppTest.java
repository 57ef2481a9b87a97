/*
 * Base class for Robolectric tests that run MapsActivity against a local API server on the port
 * named in the manifest. The server starts before each test, and a test may build an activity with
 * start(). After the test, reset shuts the activity down and stops the server. It also restores
 * the default time zone and clears the static AppDatabase and PermissionsManager singletons by
 * reflection, so the next test builds fresh ones. The helpers poll the main looper through
 * Host.runUntil until markers, LiveData values or panel text appear.
 */
package com.brilador.pisiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.Place;
import com.brilador.pisiapp.apiserver.ApiServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.TimeZone;

/**
 * Runs the app as its host does, against the API stand-in of stubs/server, and puts back what one
 * test leaves in the JVM: the app's singletons and the time zone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * markerAt compares positions exactly, so these must equal, digit for digit, the coordinates
     * the places carry.
     */
    static final LatLng DEAK = new LatLng(47.4979, 19.0549);
    static final LatLng NYUGATI = new LatLng(47.5105, 19.0566);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before any call to setLocalTime, so reset can put the
     * JVM default back.
     */
    final TimeZone timeZone = TimeZone.getDefault();
    ApiServer server;
    ActivityController<MapsActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = Host.startApiServer(app);
    }

    @After
    public void reset() throws Exception {
        // controller is null when the test never called start(); otherwise the activity goes
        // through pause, stop and destroy before the server stops.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
        TimeZone.setDefault(timeZone);
        // The database is closed before INSTANCE is cleared, so the next getDatabase builds a new
        // one on the next test's application.
        AppDatabase.getDatabase(app).close();
        clear(AppDatabase.class, "INSTANCE");
        clear(PermissionsManager.class, "instance");
    }

    /**
     * Static fields only, as set(null, null) needs a static; a misnamed field throws
     * NoSuchFieldException and fails the teardown.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    MapsActivity start() {
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        return controller.get();
    }

    /**
     * The map of a started activity, once the places are on it.
     */
    GoogleMap loadedMap(MapsActivity activity) {
        GoogleMap map = Host.map(activity);
        assertTrue(Host.runUntil(() -> !map.getMarkers().isEmpty()));
        return map;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Observes forever and runs the looper until a non-null value arrives or the 20 s limit
     * passes, then detaches. A LiveData that stays null, such as get() of an unknown id, makes
     * this wait the full time and return null.
     */
    static <T> T value(LiveData<T> data) {
        Object[] value = new Object[1];
        Observer<T> observer = v -> value[0] = v;
        data.observeForever(observer);
        Host.runUntil(() -> value[0] != null);
        data.removeObserver(observer);
        @SuppressWarnings("unchecked") T result = (T) value[0];
        return result;
    }

    /**
     * Room refuses the main thread, so places are stored from another one, as the app does.
     */
    void store(Place... places) throws InterruptedException {
        // join makes the insert finish before the test goes on.
        Thread thread = new Thread(() -> AppDatabase.getDatabase(app).placeDao().insert(places));
        thread.start();
        thread.join();
    }

    void locateUser(double latitude, double longitude) {
        // Grants fine location and makes this the shadow LocationManager's last known GPS
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Makes the local time of day now hour:minute, by moving the default time zone.
     */
    static void setLocalTime(int hour, int minute) {
        // Takes the current UTC minute of the day and the offset that moves it to hour:minute,
        // folded into -720..720. Example: at 10:30 UTC (630), asking for 12:00 (720) gives offset
        // 90 and zone GMT+01:30. At 23:00 UTC (1380), asking for 21:00 gives floorMod(-120, 1440)
        // = 1320, which is over 720, so the offset becomes -120 and the zone GMT-02:00.
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        long offset = Math.floorMod(hour * 60 + minute - utcMinutes, 1440);
        if (offset > 720)
            offset -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /**
     * Gives the first marker at exactly that position, or null, for example while the place is
     * still inside a cluster.
     */
    static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers())
            if (marker.getPosition().latitude == position.latitude && marker.getPosition().longitude == position.longitude)
                return marker;
        return null;
    }

    /**
     * Zooms in until the place has a marker of its own and taps it; returns once the panel shows it.
     */
    void openPlace(MapsActivity activity, GoogleMap map, LatLng position) {
        // Zoom 18 brings nearby places apart into markers of their own before the tap.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
        map.click(markerAt(map, position));
        assertTrue(Host.runUntil(() -> text(activity, R.id.placeName).length() > 0));
    }

    static String text(MapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
