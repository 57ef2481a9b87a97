/*
 * Finishes the device registration that ApiClient starts. When the response carries credentials,
 * it saves them as JSON under API_CREDENTIALS, where the ApiClient constructor looks on the next
 * start. It then hands them to the same client so later requests are signed.
 */
package com.brilador.pisiapp.ApiClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDeviceCallback implements Callback<RegisterDeviceResponse> {
    private Context context;
    private ApiClient apiClient;

    RegisterDeviceCallback(Context context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    @Override
    public void onResponse(@NonNull Call<RegisterDeviceResponse> call,
                           @NonNull Response<RegisterDeviceResponse> response) {
        RegisterDeviceResponse responseBody = response.body();

        // A failed or empty registration saves nothing, so the next ApiClient construction tries
        // to register again.
        if (responseBody != null && responseBody.getCredentials() != null) {
            // Save credentials for further use.
            Gson gson = new Gson();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putString("API_CREDENTIALS", gson.toJson(responseBody.getCredentials())).apply();

            // This swaps the client's service; references obtained earlier keep the one without
            // signing.
            apiClient.loadCredentials(responseBody.getCredentials());
        }
    }

    @Override
    public void onFailure(@NonNull Call<RegisterDeviceResponse> call,
                          @NonNull Throwable t) {
        // Failures are only logged; nothing retries until a new ApiClient is built.
        Log.d("Device Registration", "Failure");
        t.printStackTrace();
    }
}
