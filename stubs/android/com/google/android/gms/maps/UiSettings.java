package com.google.android.gms.maps;

/**
 * Stand-in for the map's UI settings (see GoogleMap): it only keeps what the app sets.
 */
public class UiSettings {
    private boolean compass = true, mapToolbar = true, myLocationButton = true, rotate = true, tilt = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }
}
