/*
 * Holds one ApiClient for the whole application; MapsActivity stores it there during onCreate.
 */
package com.brilador.pisiapp;

import android.app.Application;

import com.brilador.pisiapp.ApiClient.ApiClient;

public class App extends Application {

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient value) {
        apiClient = value;
    }

    private ApiClient apiClient;
}
