/*
 * Clusters greedily on the calling thread: the first item left seeds a cluster, items in the
 * square of CLUSTER_DISTANCE world pixels around it join, and the renderer receives all clusters,
 * then maps clicked markers back to them.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Maps clustering library, which works only on the real Maps SDK. Items that lie
 * within CLUSTER_DISTANCE pixels of a cluster's first item at the camera's zoom join that cluster;
 * each time the camera stops the items are clustered again, so zooming in splits clusters. Marker
 * clicks reach the cluster or item listener.
 */
public class ClusterManager<T extends ClusterItem> implements
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final double CLUSTER_DISTANCE = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    /**
     * The library's constructor sets up a DefaultClusterRenderer; this one sets none, so cluster()
     * or a marker click before setRenderer throws NullPointerException.
     */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void cluster() {
        // World size in pixels at this zoom, 256 at zoom 0 (Web Mercator).
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom);
        List<Cluster<T>> clusters = new ArrayList<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            double[] first = toPoint(left.get(0).getPosition(), scale);
            List<T> members = new ArrayList<>();
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                double[] point = toPoint(item.getPosition(), scale);
                if (Math.abs(point[0] - first[0]) <= CLUSTER_DISTANCE && Math.abs(point[1] - first[1]) <= CLUSTER_DISTANCE) {
                    members.add(item);
                    it.remove();
                }
            }
            clusters.add(new Cluster<>(members));
        }
        renderer.onClustersChanged(clusters);
    }

    private static double[] toPoint(LatLng position, double scale) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[]{(position.longitude / 360 + 0.5) * scale,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale};
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null)
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        T item = renderer.getClusterItem(marker);
        return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
