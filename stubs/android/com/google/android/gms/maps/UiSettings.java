package com.google.android.gms.maps;

/**
 * Stand-in for the map's UI settings (see GoogleMap): the stand-in map shows no controls and takes
 * no gestures, so these change nothing.
 */
public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
