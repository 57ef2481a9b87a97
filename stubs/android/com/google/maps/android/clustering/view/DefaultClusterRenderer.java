/*
 * Redraws from scratch on each change, keeping item-to-marker and marker-to-cluster maps for
 * lookups.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Maps clustering library (see ClusterManager): draws a cluster of one item as
 * that item's marker, and a larger cluster as one marker with the default image.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Null while the item is drawn inside a cluster.
     */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : itemMarkers.entrySet())
            if (entry.getValue() == marker)
                return entry.getKey();
        return null;
    }

    public void onClustersChanged(List<Cluster<T>> clusters) {
        for (Marker marker : itemMarkers.values())
            marker.remove();
        for (Marker marker : clusterMarkers.keySet())
            marker.remove();
        itemMarkers.clear();
        clusterMarkers.clear();

        for (Cluster<T> cluster : clusters) {
            // By default the library draws clusters of under four items as separate markers; here
            // two or more become one.
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                itemMarkers.put(item, map.addMarker(options));
            } else {
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(cluster.getPosition())), cluster);
            }
        }
    }
}
