/*
 * Tests how a PlaceMarker built from JSON hours decides open, closed or unknown at a set local
 * hour, and which icon each state and selection gives. The default time zone is captured when the
 * test instance is built and put back after each test, so time changes made here do not leak into
 * other tests.
 */
package com.brilador.pisiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilador.pisiapp.DataStore.Place;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class PlaceMarkerTest {
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void resetTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private static PlaceMarker marker(String openHours) {
        // The hours string is spliced raw into the JSON: "null" gives a place without hours, "{}"
        // one whose days are all missing.
        return new PlaceMarker(new Gson().fromJson("{\"id\":\"x\",\"open_hours\":" + openHours + "}", Place.class));
    }

    private static Boolean openAt(PlaceMarker marker, int hour) {
        AppTest.setLocalTime(hour, 0);
        return marker.isOpen();
    }

    @Test
    public void openHoursDecideOpenAndClosedPastMidnightToo() {
        // Each day has two intervals: 08:00–20:00 and 22:00–02:00, the latter flagged as closing
        // on the next day.
        String day = "[{\"open\":\"0800\",\"close\":\"2000\"},{\"open\":\"2200\",\"close\":\"0200\",\"isCloseOnNextDay\":true}]";
        PlaceMarker everyDay = marker(("{\"monday\":D,\"tuesday\":D,\"wednesday\":D,\"thursday\":D,"
                + "\"friday\":D,\"saturday\":D,\"sunday\":D}").replace("D", day));
        // Traced: 12 falls in 08–20, 21 in the gap, 23 in 22–02, 1 in the previous day's overflow,
        // and 3 is past 02:00.
        assertEquals(true, openAt(everyDay, 12));
        assertEquals(false, openAt(everyDay, 21));
        assertEquals(true, openAt(everyDay, 23));
        // still open from the day before
        assertEquals(true, openAt(everyDay, 1));
        assertEquals(false, openAt(everyDay, 3));
        // The last check was at 03:00, closed, so the closed icon shows; selecting the marker
        // swaps in the selected icon.
        assertEquals(R.drawable.marker_closed, everyDay.getIcon().getResourceId());
        everyDay.setSelected(true);
        assertEquals(R.drawable.marker_selected, everyDay.getIcon().getResourceId());

        // Hours present but no day listed means closed, while missing hours give null, with the
        // no-hours icon.
        assertEquals(false, openAt(marker("{}"), 12));
        assertNull(marker("null").isOpen());
        assertEquals(R.drawable.marker_nohours, marker("null").getIcon().getResourceId());
    }
}
