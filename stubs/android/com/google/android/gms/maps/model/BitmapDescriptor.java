package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (see GoogleMap): a marker image, named by its drawable.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
