/*
 * Robolectric tests of the app's data path against the local API server. They cover device
 * registration and signed requests, the stale-data fetch that merges into the Room database,
 * rating a place from the panel, the age shown in the menu, and the timer's refresh of icons, open
 * state and distance. Each test first sets preferences, stored rows, the clock or the location,
 * then calls start() and polls with Host.runUntil, since fetching and storing run off the main
 * thread.
 */
package com.brilador.pisiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.brilador.pisiapp.ApiClient.ApiClient;
import com.brilador.pisiapp.ApiClient.RatingRequest;
import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.Place;
import com.brilador.pisiapp.DataStore.PlaceDao;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class DataTest extends AppTest {

    /**
     * getDatabase gives the same instance the app uses within this test.
     */
    private PlaceDao dao() {
        return AppDatabase.getDatabase(app).placeDao();
    }

    /**
     * Unix seconds, the unit PLACES_UPDATE_TIME is stored in.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void theDeviceRegistersOnceAndSignsItsRequests() throws Exception {
        MapsActivity activity = start();
        // Registration stores the credentials JSON under API_CREDENTIALS; the wait ends once it is
        // non-empty.
        assertTrue(Host.runUntil(() -> !prefs().getString("API_CREDENTIALS", "").isEmpty()));
        String credentials = prefs().getString("API_CREDENTIALS", "");

        // A fresh ApiClient reads the stored credentials; the server answers with the place's new
        // rating count, 3 here.
        Response<Place> rated = new ApiClient(activity).getApiService().ratePlace("nyugati", new RatingRequest(5)).execute();
        assertEquals(3, rated.body().getRatingCount());
        // Exactly one POST /devices, from the activity and this second client together, shows that
        // registration is not repeated once credentials exist.
        assertEquals(1, Collections.frequency(server.requests(), "POST /devices 200"));
        assertTrue(server.requests().contains("POST /places/nyugati/rating signed 200"));

        // The hex secret is replaced with a wrong one so the server rejects the signature with
        // 401; commit writes synchronously, so the next client reads the change.
        prefs().edit().putString("API_CREDENTIALS",
                credentials.replaceAll("\"secretKey\":\"[0-9a-f]+\"", "\"secretKey\":\"0123\"")).commit();
        assertEquals(401, new ApiClient(activity).getApiService()
                .ratePlace("nyugati", new RatingRequest(5)).execute().code());
    }

    @Test
    public void stalePlacesAreFetchedAndStoredKeepingMyRatingAndFreshOnesAreNot() throws Exception {
        // The stored nyugati row carries myRating 4, which the fetched copy must not overwrite.
        store(new Gson().fromJson("{\"id\":\"nyugati\",\"name\":\"Nyugati\",\"myRating\":4,"
                + "\"location\":{\"latitude\":47.5105,\"longitude\":19.0566}}", Place.class));
        // One minute past the interval, so DataUpdater sees stale data: now - stale =
        // UPDATE_INTERVAL + 60, which is greater than UPDATE_INTERVAL.
        String stale = String.valueOf(now() - DataUpdater.UPDATE_INTERVAL - 60);
        prefs().edit().putString("PLACES_UPDATE_TIME", stale).commit();

        start();
        // The server's list yields six rows, with the stored nyugati replaced by its merged copy.
        assertTrue(Host.runUntil(() -> value(dao().getAll()).size() == 6));
        // The fetch stores the server's timestamp, which must fall within the last minute.
        assertTrue(Long.parseLong(prefs().getString("PLACES_UPDATE_TIME", stale)) >= now() - 60);
        Place nyugati = value(dao().get("nyugati"));
        assertEquals("Nyugati pályaudvar", nyugati.getName());
        assertEquals(4, nyugati.getMyRating());
        Place deak = value(dao().get("deak-ter"));
        assertEquals("Budapest, Deák Ferenc tér", deak.getAddress());
        assertEquals(47.4979, deak.getLocation().latitude, 0);
        assertEquals(19.0549, deak.getLocation().longitude, 0);
        assertEquals("0600", deak.getOpenHours().getMonday().get(0).getOpen());
        assertEquals(3.5, deak.getRating(), 0);
        assertEquals(4, deak.getRatingCount());
        assertEquals("hand", deak.getSource());
        assertEquals(false, deak.getDeleted());
        // A place flagged deleted is still stored, with deleted true.
        assertEquals(true, value(dao().get("nagyerdo")).getDeleted());

        // onCreate and onResume both ask, but one fetch is enough
        assertEquals(1, Collections.frequency(server.requests(), "GET /places 200"));
        // A second activity sees the fresh timestamp, so it must not fetch again; the sleep and
        // one looper pass give a wrongly started fetch time to reach the server.
        controller.pause().stop().destroy();
        start();
        Thread.sleep(500);
        Host.runUntil(() -> true);
        assertEquals(1, Collections.frequency(server.requests(), "GET /places 200"));
    }

    @Test
    public void ratingAPlaceStoresItAndShowsTheNewAverage() throws Exception {
        MapsActivity activity = start();
        openPlace(activity, loadedMap(activity), DEAK);
        assertTrue(Host.runUntil(() -> !prefs().getString("API_CREDENTIALS", "").isEmpty()));
        RatingBar bar = activity.findViewById(R.id.ratingBar);
        // Calls the listener directly, as a user-made change (fromUser true) to 4 stars.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        assertTrue(Host.runUntil(() -> text(activity, R.id.placeRatingCount).equals("5 értékelés")));
        // Matches the stored 3.5 over 4 ratings plus the new 4: (3.5 × 4 + 4) / 5 = 3.6, within
        // 0.05.
        assertEquals(3.6, ((RatingBar) activity.findViewById(R.id.placeRating)).getRating(), 0.05);
        assertTrue(Host.runUntil(() -> value(dao().get("deak-ter")).getMyRating() == 4));

        // With the server stopped, sending the rating fails, and the test checks the toast's text.
        server.stop();
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2, true);
        assertTrue(Host.runUntil(() -> "Nem sikerült elküldeni az értékelést".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theMenuShowsTheAgeOfThePlaces() throws Exception {
        // Two hours and one minute old: 121 minutes falls in LastUpdateMenuItem's hour range, and
        // 121 / 60 gives 2. The wait also needs the view, which exists only once the menu is
        // shown.
        prefs().edit().putString("PLACES_UPDATE_TIME", String.valueOf(now() - 2 * 3600 - 60)).commit();
        MapsActivity activity = start();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.lastUpdateText) != null
                && text(activity, R.id.lastUpdateText).equals("Frissítve: 2 órája")));

        // A fresh fetch makes the age under one minute, so the text switches to the lastUpdateNow
        // string.
        new ApiClient(activity).updatePlaces();
        assertTrue(Host.runUntil(() -> text(activity, R.id.lastUpdateText).equals("Frissítve: most")));
    }

    @Test
    public void theTimerRefreshesIconsAndTheOpenPlace() throws Exception {
        // Every day from 08:00 to 20:00, compared as HHmm text by PlaceMarker.isOpen.
        String hours = "{\"open\":\"0800\",\"close\":\"2000\"}";
        String week = "{\"monday\":[H],\"tuesday\":[H],\"wednesday\":[H],\"thursday\":[H],\"friday\":[H],\"saturday\":[H],\"sunday\":[H]}"
                .replace("H", hours);
        Gson gson = new Gson();
        // c and d stay one cluster even zoomed in: the refresh must go on past them to b.
        store(gson.fromJson("{\"id\":\"c\",\"location\":{\"latitude\":45,\"longitude\":18}}", Place.class),
                gson.fromJson("{\"id\":\"d\",\"location\":{\"latitude\":45.00001,\"longitude\":18.00001}}", Place.class),
                gson.fromJson("{\"id\":\"a\",\"name\":\"A\",\"location\":{\"latitude\":47,\"longitude\":19},\"open_hours\":" + week + "}", Place.class),
                gson.fromJson("{\"id\":\"b\",\"name\":\"B\",\"location\":{\"latitude\":46,\"longitude\":17},\"open_hours\":" + week + "}", Place.class));
        // A current timestamp keeps DataUpdater from fetching, so only these four stored places
        // are on the map.
        prefs().edit().putString("PLACES_UPDATE_TIME", String.valueOf(now())).commit();
        // At 12:00 every place with hours is open; the later 21:00 is past the 2000 close.
        setLocalTime(12, 0);
        // 0.01 degrees of longitude east of place a at latitude 47 is about 761 m; the later 0.02
        // is about 1.5 km.
        locateUser(47, 19.01);

        MapsActivity activity = start();
        GoogleMap map = loadedMap(activity);
        LatLng b = new LatLng(46, 17);
        assertEquals(R.drawable.marker_open, markerAt(map, b).getIcon().getResourceId());
        openPlace(activity, map, new LatLng(47, 19));
        assertEquals("Nyitva", text(activity, R.id.placeIsOpen));
        assertEquals("761 m", text(activity, R.id.placeDistance));

        setLocalTime(21, 0);
        locateUser(47, 19.02);
        // The refresh is awaited through the distance text; after it, the open state and b's icon
        // must also have changed.
        controller.pause().resume();
        assertTrue(Host.runUntil(() -> text(activity, R.id.placeDistance).equals("1,5 km")));
        assertEquals("Zárva", text(activity, R.id.placeIsOpen));
        assertEquals(R.drawable.marker_closed, markerAt(map, b).getIcon().getResourceId());
    }
}
