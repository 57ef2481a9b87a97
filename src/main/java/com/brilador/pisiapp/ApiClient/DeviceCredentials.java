package com.brilador.pisiapp.ApiClient;

/**
 * The id and secret key the API gives a registered device, stored as JSON under API_CREDENTIALS.
 */
public class DeviceCredentials {
    private String deviceId;
    private String secretKey;

    public String getDeviceId() {
        return deviceId;
    }
    public String getSecretKey() {
        return secretKey;
    }
}
