package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK (see GoogleMap): one marker on the map. The icon is null for the
 * default marker image.
 */
public final class Marker {
    private final LatLng position;
    private final boolean visible;
    private final List<Marker> map;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        icon = options.icon;
        visible = options.visible;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
