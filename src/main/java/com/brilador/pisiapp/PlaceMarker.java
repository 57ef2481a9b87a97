package com.brilador.pisiapp;

import com.brilador.pisiapp.DataStore.OpenHours;
import com.brilador.pisiapp.DataStore.OpenHoursInterval;
import com.brilador.pisiapp.DataStore.Place;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The map item of one place: what the markers, the clustering and the panel read of it.
 */
public class PlaceMarker implements ClusterItem {
    private Place place;
    private boolean selected = false;

    PlaceMarker(Place place) {
        update(place);
    }

    /**
     * Takes the place's values, for example a fresher row from the database.
     */
    void update(Place place) {
        this.place = place;
    }

    @Override
    public LatLng getPosition() {
        return place.getLocation();
    }

    public String getId() {
        return place.getId();
    }

    public String getName() {
        return place.getName();
    }

    /**
     * The description, shown in the panel.
     */
    public String getSnippet() {
        return place.getDescription();
    }

    public LatLng getLocation() {
        return place.getLocation();
    }

    public float getRating() {
        return place.getRating();
    }

    public int getRatingCount() {
        return place.getRatingCount();
    }

    public void setRatingCount(int ratingCount) {
        place.setRatingCount(ratingCount);
    }

    public int getMyRating() {
        return place.getMyRating();
    }

    public OpenHours getOpenHours() {
        return place.getOpenHours();
    }

    public boolean hasOpenHours() {
        return getOpenHours() != null;
    }

    /**
     * Null without opening hours; else whether now falls in one of today's intervals, or in one of
     * yesterday's that closes on the next day. Times compare as "HHmm" text.
     */
    public Boolean isOpen() {
        if (!hasOpenHours())
            return null;

        Calendar now = Calendar.getInstance();
        String time = String.format(Locale.US, "%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        String[] days = new DateFormatSymbols(new Locale("en")).getWeekdays();
        ArrayList<OpenHoursInterval> today = getOpenHours().getDay(days[now.get(Calendar.DAY_OF_WEEK)].toLowerCase());
        now.add(Calendar.DAY_OF_MONTH, -1);
        ArrayList<OpenHoursInterval> yesterday = getOpenHours().getDay(days[now.get(Calendar.DAY_OF_WEEK)].toLowerCase());

        if (today != null)
            for (OpenHoursInterval interval : today)
                if (time.compareTo(interval.getOpen()) >= 0
                        && (interval.getCloseOnNextDay() || time.compareTo(interval.getClose()) < 0))
                    return true;
        if (yesterday != null)
            for (OpenHoursInterval interval : yesterday)
                if (interval.getCloseOnNextDay() && time.compareTo(interval.getClose()) < 0)
                    return true;
        return false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Selected, open, closed and places without hours each have their own icon.
     */
    public BitmapDescriptor getIcon() {
        if (selected)
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_selected);
        Boolean open = isOpen();
        if (open == null)
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_nohours);
        return BitmapDescriptorFactory.fromResource(open ? R.drawable.marker_open : R.drawable.marker_closed);
    }
}
