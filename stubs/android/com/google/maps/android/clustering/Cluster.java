package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Maps clustering library (see ClusterManager): items drawn as one marker, at
 * their mean position.
 */
public class Cluster<T extends ClusterItem> {
    private final List<T> items;

    Cluster(List<T> items) {
        this.items = items;
    }

    public LatLng getPosition() {
        double latitude = 0, longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
