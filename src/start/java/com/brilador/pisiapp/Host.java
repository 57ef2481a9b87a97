package com.brilador.pisiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.brilador.pisiapp.apiserver.ApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.function.BooleanSupplier;

/**
 * What the host does around the app in Robolectric, for the start and the tests alike: it starts
 * the API stand-in where the manifest points, runs the main looper, and finds the map the app draws
 * on.
 */
public final class Host {
    private Host() {
    }

    static ApiServer startApiServer(Context context) throws Exception {
        Bundle meta = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        int port = Uri.parse(meta.getString("com.brilador.pisiapp.API_URL")).getPort();
        return new ApiServer(port, meta.getString("com.brilador.pisiapp.API_KEY")).start();
    }

    /**
     * Runs the main looper, as a device would, until done holds or 20 s have passed; returns done.
     */
    static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return done.getAsBoolean();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static GoogleMap map(AppCompatActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        runUntil(() -> map[0] != null);
        return map[0];
    }
}
