/*
 * Signs each outgoing request with HMAC-SHA256 using the device's secret key. The signed text is
 * built from the method, the path, the host, a Unix-second timestamp, a fixed version header and
 * the SHA-256 hex of the body. The device ID, the signed header names and the hex signature go
 * into the Authorization header. The timestamp and version headers are set on the request with the
 * same values that were signed.
 */
package com.brilador.pisiapp.ApiClient;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class AuthenticationInterceptor implements Interceptor {
    private final DeviceCredentials credentials;
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    AuthenticationInterceptor(DeviceCredentials credentials) {
        this.credentials = credentials;
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; for example 0x3A gives "3a".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both indexes stay
            // within 0 to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request original = chain.request();
        String method = original.method();
        String host = original.url().toString().split("/")[2];
        String path = "/" + TextUtils.join("/", Arrays.copyOfRange(original.url().toString().split("/"), 3, original.url().toString().split("/").length));
        // Calculate sha256sum of request body.
        Buffer body = new Buffer();
        // A request without a body signs an empty hash in the last line.
        String bodyHash = "";
        RequestBody requestBody = original.body();
        if (requestBody != null) {
            // The body is copied into a buffer only for hashing; the request sent on still carries
            // the original body.
            requestBody.writeTo(body);
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            if (digest != null) {
                // Convert back to HEX string.
                bodyHash = bytesToHex(digest.digest(body.readByteArray()));
            }
        }
        // Seconds since the epoch; the same string is signed and sent as x-timestamp.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        // These header values must match the ones set on the request below, or the signed text
        // will differ from what is sent.
        String headers = "host:"+host+"\nx-timestamp:"+timestamp+"\nx-mkkp-pisiapp-version:1.0.0\n";
        String canonicalRequest = method+"\n"+path+"\n\n"+headers+"\nhost;x-timestamp;x-mkkp-pisiapp-version\n"+bodyHash;
        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the secret key are the HMAC key.
            SecretKeySpec secret_key = new SecretKeySpec(credentials.getSecretKey().getBytes("UTF8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
        } catch (NoSuchAlgorithmException|InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] signature = sha256_HMAC.doFinal(canonicalRequest.getBytes("UTF8"));
        String signatureStr = bytesToHex(signature);
        // Set credential string.
        String credentialStr = "Credential="+credentials.getDeviceId()+", SignedHeaders=host;x-timestamp;x-mkkp-pisiapp-version, Signature="+signatureStr;

        // header() replaces any existing value, so a request that already carries these headers
        // has them overwritten with the signed ones.
        Request.Builder requestBuilder = original.newBuilder()
            .header("x-timestamp", timestamp)
            .header("x-mkkp-pisiapp-version", "1.0.0")
            .header("Authorization", credentialStr);
        return chain.proceed(requestBuilder.build());
    }
}
