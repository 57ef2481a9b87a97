/*
 * The main map screen. onCreate builds the controller, update timer, API client and data updater,
 * and hands the controller to the map fragment, which calls it once the map is loaded. Places from
 * the database reach the controller through a LiveData observer. onResume shows a welcome dialog
 * on the first run, starts the timer and checks for data updates; onPause stops the timer. Menu
 * items and the back key route to the controller, and permission results go to PermissionsManager
 * so the callbacks passed with each request run.
 */
package com.brilador.pisiapp;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.gms.maps.SupportMapFragment;
import com.brilador.pisiapp.ApiClient.ApiClient;
import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.Place;

import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends AppCompatActivity {

    private MapController mapController;
    private MapUpdateTimer mapUpdateTimer;
    private DataUpdater dataUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        new LastUpdateMenuItem(this);
        mapController = new MapController(this, savedInstanceState);
        mapUpdateTimer = new MapUpdateTimer(mapController);
        final ApiClient client = new ApiClient(this);
        dataUpdater = new DataUpdater(this, client);
        dataUpdater.updateIfNeeded();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady comes later; markers that arrive first are queued by the controller.
        mapFragment.getMapAsync(mapController);

        ((App)getApplicationContext()).setApiClient(client);

        showPlaces();
    }

    /**
     * Deleted places are dropped. The first non-empty delivery ends observation, so later database
     * changes do not reach the map. A null or empty delivery still replaces the controller's
     * markers with an empty list and keeps observing.
     */
    private void showPlaces() {

        final LiveData<List<Place>> placesFromDB = AppDatabase.getDatabase(this).placeDao().getAll();
        placesFromDB.observe(this, new Observer<List<Place>>() {
            @Override
            public void onChanged(@Nullable List<Place> places) {
                List<PlaceMarker> markers = new ArrayList<>();
                // stop observing once the database has delivered places
                if (places != null && places.size() > 0) {
                    placesFromDB.removeObserver(this);
                    for (Place place : places)
                        if (!place.getDeleted())
                            markers.add(new PlaceMarker(place));
                }
                mapController.setPlaceMarkers(markers);
            }
        });
    }

    /**
     * Runs after the first-run dialog closes. A grant moves the camera to the user; a denial is
     * silent, unlike the menu action.
     */
    private void requestPermission() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        mapController.goToMyLocation();
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                }
        );
    }

    /**
     * Static, so it holds no activity and serializes with the welcome dialog's arguments.
     */
    private static class RequestPermissionOnClose implements WelcomeDialogFragment.MessageClosedCallback {
        @Override
        public void onClose(Activity activity) {
            ((MapsActivity) activity).requestPermission();
        }
    }

    /**
     * Unlike requestPermission, a denial shows a toast asking to enable location.
     */
    private void goToMyLocation() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        mapController.goToMyLocation();
                    }

                    @Override
                    public void onDenied(String permission) {
                        Toast toast = Toast.makeText(MapsActivity.this, getResources().getString
                                (R.string.enableLocation), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No periodic updates run while the activity is paused.
        mapUpdateTimer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The default of true shows the dialog on the first launch. The flag is written false
        // right after showing it, so it does not appear again however the dialog ends.
        if (settings.getBoolean("firstrun", true)) {

            Bundle bundle = new Bundle();
            WelcomeDialogFragment.MessageClosedCallback messageClosedCallback =
                    new RequestPermissionOnClose();
            // The callback travels in the dialog's arguments so the dialog can call back into the
            // activity after closing.
            bundle.putSerializable("CB", messageClosedCallback);
            bundle.putSerializable("firstrun", true);

            DialogFragment welcomeFragment = new WelcomeDialogFragment();
            welcomeFragment.setArguments(bundle);
            welcomeFragment.show(getSupportFragmentManager(), "welcomeMessage");

            settings.edit().putBoolean("firstrun", false).apply();
        }
        // Restarted on every resume, so the first refresh comes 2 seconds later.
        mapUpdateTimer.start();
        dataUpdater.updateIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding lets PermissionsResultAction callbacks here and in MapController run.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.appinfo) {
            // Shown without arguments, unlike the first-run dialog, so no close callback is
            // passed.
            new WelcomeDialogFragment().show(getSupportFragmentManager(), "welcomeMessage");
        } else if (id == R.id.myposition) {
            goToMyLocation();
        } else if (id == R.id.openNearest) {
            mapController.openNearest();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the active place; only a press with nothing active finishes
        // the activity.
        if (mapController.isPlaceActive())
            mapController.deactivatePlace();
        else
            finish();
    }
}
