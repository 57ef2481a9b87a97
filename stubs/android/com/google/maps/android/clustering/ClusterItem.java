package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Maps clustering library (see ClusterManager): an item on the map.
 */
public interface ClusterItem {
    LatLng getPosition();
}
