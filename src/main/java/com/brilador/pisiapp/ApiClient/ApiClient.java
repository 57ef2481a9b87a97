/*
 * Builds the Retrofit service the app uses to reach its API, taking the base URL and API key from
 * manifest meta-data and adding a UserAgentInterceptor built from the app's version name. The
 * constructor looks for device credentials saved as JSON in the app's private preferences. If they
 * are absent or incomplete, it starts an asynchronous registration; RegisterDeviceCallback saves
 * the result and calls loadCredentials. Otherwise it calls loadCredentials directly.
 * loadCredentials replaces apiService with one whose client signs requests, so a reference taken
 * from getApiService before that point keeps using the client without signing.
 */
package com.brilador.pisiapp.ApiClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brilador.pisiapp.LatLngDeserializer;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Starts as a service without the signing interceptor and is replaced by loadCredentials once
     * credentials exist.
     */
    private ApiService apiService;
    private Context context;
    /**
     * Both builders are kept so loadCredentials can reuse the base URL, converter and user-agent
     * interceptor without repeating this setup.
     */
    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder clientBuilder;
    private Boolean registered = false;

    /**
     * Initializes API client with interceptor so it could calculate the signature for requests.
     * @param context Context for getting storage object.
     */
    public ApiClient(Context context) {
        // Get package name to find storage object.
        this.context = context;
        String packageName = context.getPackageName();
        // Get application's version string for the user agent.
        PackageManager manager = context.getPackageManager();
        // Stays "unknown" when package info cannot be read, giving the user agent
        // pisiapp-android/unknown.
        String versionName = "unknown";
        try {
            PackageInfo info = manager.getPackageInfo(
                packageName, 0
            );
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Bundle metaData = null;
        try {
            metaData = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String API_URL = metaData.getString("com.brilador.pisiapp.API_URL");
        String API_KEY = metaData.getString("com.brilador.pisiapp.API_KEY");

        // This one Gson instance, lenient and with the LatLng adapter, is used for API responses
        // and also to parse the stored credentials below.
        Gson gson = new GsonBuilder().setLenient().registerTypeAdapter(LatLng.class, new LatLngDeserializer()).create();

        // The user-agent interceptor goes on the shared builder first, so it stays in the chain
        // when loadCredentials adds the signing interceptor later.
        clientBuilder = new OkHttpClient.Builder()
            .addInterceptor(new UserAgentInterceptor("pisiapp-android/" + versionName))
        ;
        retrofitBuilder = new Retrofit.Builder()
            .baseUrl(API_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(clientBuilder.build())
        ;
        apiService = retrofitBuilder.build().create(ApiService.class);

        // Get saved credentials.
        SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // The empty default makes Gson return null on a fresh install, which the check below
        // treats as unregistered.
        String jsonCredentials = prefs.getString("API_CREDENTIALS", "");
        DeviceCredentials credentials = gson.fromJson(
            jsonCredentials,
            DeviceCredentials.class
        );
        // Registration is asynchronous, so until its callback runs, apiService is the one built
        // above without signing.
        if (credentials == null || credentials.getDeviceId() == null || credentials.getSecretKey() == null) {
            // I have no idea who am I, register before continuing.
            registerDevice(API_KEY);
        } else { // Already registered.
            loadCredentials(credentials);
        }
    }

    /**
     * Add interceptor for calculation of request signature.
     * @param credentials ID and secret key for signature.
     */
    void loadCredentials(DeviceCredentials credentials) {
        // Reached from the constructor or from RegisterDeviceCallback. It adds the signing
        // interceptor to the shared client builder and builds a new service from the saved
        // Retrofit builder.
        registered = true;
        AuthenticationInterceptor interceptor =
            new AuthenticationInterceptor(credentials);

        OkHttpClient client = clientBuilder.addInterceptor(interceptor).build();

        apiService = retrofitBuilder.client(client).build().create(ApiService.class);
    }

    /**
     * The API key travels as a query parameter. The callback gets this instance so it can call
     * loadCredentials when the response arrives.
     */
    private void registerDevice(String API_KEY) {
        apiService.registerDevice(
            /* api_key = */ API_KEY
        ).enqueue(
            new RegisterDeviceCallback(context, this)
        );
    }

    // Update places from API.
    public void updatePlaces() {
        // GetPlacesCallback casts this client's context to LifecycleOwner, so this requires a
        // context that is one.
        apiService.getPlaces().enqueue(new GetPlacesCallback(context));
    }

    /**
     * Returns whichever service is current at the time of the call.
     */
    public ApiService getApiService() {
        return apiService;
    }
}
