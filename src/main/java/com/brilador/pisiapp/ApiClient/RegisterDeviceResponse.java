/*
 * Wraps the device credentials returned by the registration endpoint, which Gson fills from a
 * credentials key.
 */
package com.brilador.pisiapp.ApiClient;

public class RegisterDeviceResponse {
    private DeviceCredentials credentials;

    public RegisterDeviceResponse(DeviceCredentials credentials) {
        this.credentials = credentials;
    }
    public DeviceCredentials getCredentials() {
        return credentials;
    }
}
