// Replacement for Fast Android Networking (not on Maven Central): requests run through OkHttp and
// answer on the main thread. initialize(context, client) lets a run point them elsewhere.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /** Cancels every request still running under this tag; they answer no more. */
    public static void cancel(Object tag) {
        ANRequest.cancelTag(tag);
    }
}
