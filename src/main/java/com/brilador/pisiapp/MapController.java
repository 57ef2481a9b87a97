/*
 * Keeps the map's state: the place markers, their cluster manager and renderer, the one active
 * place and the last known device location. Markers can arrive before or after the map is ready:
 * setPlaceMarkers either adds them at once or sets a flag that onMapReady acts on. A place becomes
 * active through a cluster item click, the nearest-place search or an id restored from saved
 * state. It stops being active on a map click, on back, or when another place is activated.
 * Location comes asynchronously from the fused provider and feeds the active place's distance and
 * the camera.
 */
package com.brilador.pisiapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

public class MapController implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        ClusterManager.OnClusterClickListener<PlaceMarker>,
        ClusterManager.OnClusterItemClickListener<PlaceMarker> {

    /**
     * Camera target, shown at DEFAULT_ZOOM, on a fresh start before any location is known.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(47.103873, 19.585553);
    private static final String KEY_ACTIVE_PLACE = "active_place";
    private static final int LOCATION_ZOOM = 15;
    private static final int DEFAULT_ZOOM = 7;

    /**
     * Replaced as a whole by setPlaceMarkers and read by clustering, state restore, periodic
     * updates and the nearest search.
     */
    private List<PlaceMarker> placeMarkers;
    private PlaceDetails activePlaceDetails;
    private ClusterManager<PlaceMarker> clusterManager;
    /**
     * Set when markers arrive before onMapReady so that onMapReady adds them; addPlacesToMap
     * clears it.
     */
    private boolean placesToAdd = false;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Overwritten by each successful lookup, which can set it to null. It is kept when a lookup
     * fails.
     */
    private Location lastKnownLocation;

    private ClusterRenderer clusterRenderer;

    private Context context;
    private GoogleMap map;
    /**
     * Id restored from saved state that waits for markers to be added. It is cleared once a
     * matching marker is activated.
     */
    private String activePlaceUUID;
    /**
     * True when built from a saved bundle, which stops onMapReady from resetting the camera to the
     * default view.
     */
    private Boolean restoredState = false;
    private Boolean isMapReady = false;

    MapController(Context activityContext, Bundle bundle) {
        context = activityContext;

        if (bundle != null) {
            activePlaceUUID = bundle.getString(KEY_ACTIVE_PLACE);
            restoredState = true;
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activityContext);
        // The markers start as the result of the Places file load; later setPlaceMarkers calls
        // replace them.
        Places pl = new Places(activityContext);
        pl.loadFromFile();
        setPlaceMarkers(pl.getPlaceMarkers());
    }

    public void setPlaceMarkers(List<PlaceMarker> markers) {
        placeMarkers = markers;
        if (isMapReady)
            addPlacesToMap();
        else
            placesToAdd = true;
    }

    private void addPlacesToMap() {
        // The cluster manager exists only after onMapReady, so an earlier call does nothing and
        // leaves placesToAdd set.
        if (clusterManager == null)
            return;

        // Clearing first makes repeated calls replace the items rather than duplicate them;
        // cluster() then redraws.
        clusterManager.clearItems();
        clusterManager.addItems(placeMarkers);
        clusterManager.cluster();
        placesToAdd = false;

        //if we have saved state
        if (activePlaceUUID != null) {
            for (PlaceMarker marker: placeMarkers) {
                // If no marker has the saved id, activePlaceUUID stays set and the next marker
                // load tries again. Clearing it after a match stops later loads from selecting the
                // place again.
                if (marker.getId().equals(activePlaceUUID)) {
                    activatePlace(marker);
                    activePlaceUUID = null;
                    break;
                }
            }
        }
    }

    /**
     * Deactivates any current place first, so at most one is active, and a null marker works as a
     * plain deselect.
     */
    private void activatePlace(PlaceMarker marker) {
        deactivatePlace();
        if (marker == null)
            return;

        marker.setSelected(true);
        // lastKnownLocation may still be null here when no location has been obtained yet.
        activePlaceDetails = new PlaceDetails(context, marker, lastKnownLocation);

        if (map != null)
            map.setPadding(10, 10, 10, 180);

        if (clusterRenderer == null)
            return;

        Marker mark = clusterRenderer.getMarker(marker);
        // There is no live marker when the item is drawn inside a cluster or not yet rendered. The
        // selected flag is still set, and the renderer reads getIcon when it draws the item.
        if (mark == null)
            return;
        mark.setIcon(marker.getIcon());
    }

    public void deactivatePlace() {
        // The padding is reset even when no place is active.
        if (map != null)
            map.setPadding(10, 10, 10, 10);
        if (activePlaceDetails == null)
            return;

        PlaceMarker placeMarker = activePlaceDetails.getPlaceMarker();
        if (placeMarker != null) {
            placeMarker.setSelected(false);
            Marker mark = clusterRenderer.getMarker(placeMarker);
            if (mark != null)
                mark.setIcon(placeMarker.getIcon());
        }

        activePlaceDetails.hide();
        // Dropping the reference makes isPlaceActive return false.
        activePlaceDetails = null;
    }

    public Boolean isPlaceActive() {
        return (activePlaceDetails != null);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (activePlaceDetails == null)
            return;

        // Only the active place's id is saved. With nothing selected, a restore gets a bundle
        // without the key, so activePlaceUUID stays null while restoredState is still true.
        outState.putString(KEY_ACTIVE_PLACE, activePlaceDetails.getPlaceMarker().getId());
    }

    /**
     * Returns without fine location permission. Otherwise it asks for the last location. On
     * completion it refreshes the active place's distance and, if zoomInToPlace, centres the
     * camera there at LOCATION_ZOOM, animated or moved at once. If the lookup fails, the previous
     * location is used.
     */
    @SuppressLint("MissingPermission")
    private void updateMyLocation(final Boolean zoomInToPlace, final Boolean animate) {
        if (!PermissionsManager.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful())
                            lastKnownLocation = task.getResult();

                        if (lastKnownLocation != null) {
                            if (activePlaceDetails != null)
                                activePlaceDetails.updateDistance(lastKnownLocation);

                            if (zoomInToPlace) {
                                CameraUpdate update = CameraUpdateFactory
                                        .newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(),
                                                lastKnownLocation.getLongitude()), LOCATION_ZOOM);
                                if (animate)
                                    map.animateCamera(update);
                                else
                                    map.moveCamera(update);
                            }
                        }
                    }
                });

        // This runs right after the request is made, before the completion listener fires.
        if (map != null)
            map.setMyLocationEnabled(true);
    }

    /**
     * Refreshes each rendered marker's icon. For the active place it refreshes the open state and
     * distance in the details instead.
     */
    private void updateMarkers() {
        if (clusterRenderer == null)
            return;

        for (PlaceMarker marker: placeMarkers) {

            Marker mark = clusterRenderer.getMarker(marker);

            // The comparison is by identity, so the active place matches only while its object is
            // still in the current list; after setPlaceMarkers loads new objects, none match.
            if (activePlaceDetails != null && marker == activePlaceDetails.getPlaceMarker()) {
                activePlaceDetails.updateOpen();
                activePlaceDetails.updateDistance(lastKnownLocation);
                continue;
            }

            // Clustered or unrendered items have no live marker and are skipped.
            if (mark == null)
                continue;

            mark.setIcon(marker.getIcon());
        }
    }

    /**
     * Called every 30 seconds by MapUpdateTimer. It refreshes markers and location without moving
     * the camera.
     */
    public void update() {
        updateMarkers();
        updateMyLocation(false, false);
    }

    public void goToMyLocation() {
        updateMyLocation(true, true);
    }

    /**
     * Does no permission check of its own; it is called only from openNearest's onGranted.
     */
    @SuppressLint("MissingPermission")
    private void openNearestAfterLocationRequest() {
        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful())
                            lastKnownLocation = task.getResult();

                        if (lastKnownLocation == null) {
                            Toast toast = Toast.makeText(context, context.getResources().getString
                                    (R.string.enableLocation), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        PlaceMarker candidate = null;
                        Location openLoc = new Location("tempLocation");
                        // minDistance starts at 10000 m, but the 2000 m limit below bounds any
                        // candidate.
                        float distance, minDistance = 10000.0f;

                        // nearest open (or always open) place within 2 km
                        for (PlaceMarker marker : placeMarkers) {
                            // Places without opening hours count as always open. Example: an open
                            // place at 1500 m, a closed one at 800 m and an hourless one at 2500 m
                            // give the 1500 m place, since the closed one is skipped and the last
                            // is beyond 2 km.
                            if (marker.hasOpenHours() && !marker.isOpen())
                                continue;

                            openLoc.setLatitude(marker.getLocation().latitude);
                            openLoc.setLongitude(marker.getLocation().longitude);

                            distance = lastKnownLocation.distanceTo(openLoc);

                            // Strict < keeps the first of two places at the same distance.
                            if (distance <= 2000.0f && distance < minDistance) {
                                minDistance = distance;
                                candidate = marker;
                            }
                        }

                        if (candidate != null) {
                            activatePlace(candidate);
                            // Centres the camera on the user's location, not on the place.
                            updateMyLocation(true, true);
                        } else {
                            Toast toast = Toast.makeText(context, context.getResources().getString
                                    (R.string.allTooFar), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
    }

    public void openNearest() {
        // Casts the context to Activity, so the controller must be built with an Activity, as
        // MapsActivity does.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity)context, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        openNearestAfterLocationRequest();
                    }

                    @Override
                    public void onDenied(String permission) {
                        Toast toast = Toast.makeText(context, context.getResources().getString
                                (R.string.enableLocation), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
        );
    }

    @Override
    public void onMapReady(GoogleMap originalMap) {
        map = originalMap;

        UiSettings ui = originalMap.getUiSettings();
        ui.setCompassEnabled(false);
        ui.setMapToolbarEnabled(false);
        ui.setMyLocationButtonEnabled(false);
        ui.setRotateGesturesEnabled(false);
        ui.setTiltGesturesEnabled(false);

        // The manager and renderer must exist before isMapReady is set and addPlacesToMap runs,
        // since that method returns early without a manager.
        clusterManager = new ClusterManager<>(context, originalMap);
        clusterRenderer = new ClusterRenderer(context, originalMap, clusterManager);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);

        // The cluster manager receives camera idle and marker events, so it can recluster and
        // dispatch the cluster and item click callbacks below.
        originalMap.setOnCameraIdleListener(clusterManager);
        originalMap.setOnMarkerClickListener(clusterManager);
        originalMap.setOnInfoWindowClickListener(clusterManager);
        originalMap.setOnMapClickListener(this);

        isMapReady = true;

        if (placesToAdd)
            addPlacesToMap();

        // A fresh start jumps to the default view, then zooms to the user without animation. A
        // restored one leaves the camera untouched and only refreshes the location.
        if (!restoredState) {
            originalMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_ZOOM));
            updateMyLocation(true, false);
        } else
            updateMyLocation(false, false);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        deactivatePlace();
    }

    @Override
    public boolean onClusterClick(Cluster<PlaceMarker> cluster) {
        // Zooms in one whole level over 300 ms: at zoom 7.6, floor(8.6) gives 8.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(),
                (float)Math.floor(map.getCameraPosition().zoom + 1)), 300, null);
        // Returning true consumes the click, so the library's default handling is skipped.
        return true;
    }

    @Override
    public boolean onClusterItemClick(PlaceMarker item) {
        activatePlace(item);
        // Returning true consumes the click, so the library's default handling is skipped.
        return true;
    }
}
