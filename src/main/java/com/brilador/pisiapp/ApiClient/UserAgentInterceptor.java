/*
 * OkHttp interceptor that copies each outgoing request with its User-Agent header set to one fixed
 * string, then sends the copy on down the chain.
 */
package com.brilador.pisiapp.ApiClient;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the User-Agent header of every request.
 */
public class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any User-Agent already present instead of adding a second one, and the
        // builder yields a new request, so the chain's original is left as it was.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
