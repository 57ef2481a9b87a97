/*
 * Draws single place markers for a cluster manager, giving each one the place's own icon when it
 * has one.
 */
package com.brilador.pisiapp;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterRenderer extends DefaultClusterRenderer<PlaceMarker> {

    ClusterRenderer(Context context, GoogleMap map, ClusterManager<PlaceMarker> clusterManager) {
        super(context, map, clusterManager);
        // The renderer registers itself on construction, so creating it is enough for the manager
        // to use it.
        clusterManager.setRenderer(this);
    }

    @Override
    protected void onBeforeClusterItemRendered(PlaceMarker item, MarkerOptions markerOptions) {
        // Without an icon the options keep whatever icon they already carry.
        if (item.getIcon() != null)
            markerOptions.icon(item.getIcon());
        markerOptions.visible(true);
    }
}
