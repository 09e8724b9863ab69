/*
 * Sends POST requests through one shared OkHttp client with 6-second connect, read and write
 * timeouts. The JSON string travels as the form field requestjson. enqueue runs the call
 * asynchronously and invokes the callback on an OkHttp background thread.
 */
package com.tortano.handheldneighbor.util;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtils {

    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(6000, TimeUnit.MILLISECONDS)
            .readTimeout(6000, TimeUnit.MILLISECONDS)
            .writeTimeout(6000, TimeUnit.MILLISECONDS)
            .build();

    public static void postRequestJson(String url, String json, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("requestjson", json)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain")
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }
}
