/*
 * Wraps one shared OkHttp client. Each public method builds a request with request(), and
 * deliver() then enqueues it. A response becomes either the body text or, for downloads, a saved
 * file path, and succeed or fail posts the matching StringCallback method to the main looper. An
 * IOException while reading or saving is reported through onFailure just like a network failure,
 * so each callback receives exactly one of the two calls.
 */
package com.ralmedor.guwan.tool;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asynchronous requests to the server. A url starting with "/" goes to Config.server; every
 * request carries the WenWan header, and callbacks run on the main thread.
 */
public class OkHttpClientManager {

    /**
     * One client is shared by all requests, so they share its connection pool and settings.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks may update views.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void getAsyn(String url, StringCallback callback) {
        deliver(request(url).build(), callback);
    }

    public static void postAsyn(String url, StringCallback callback, Param... params) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Param param : params) {
            // Params are form-encoded in the order given.
            form.add(param.key, param.value);
        }
        deliver(request(url).post(form.build()).build(), callback);
    }

    /**
     * fileKeys[i] names files[i], so fileKeys needs at least as many entries as files.
     */
    public static void postAsyn(String url, StringCallback callback, File[] files, String[] fileKeys, Param... params) {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Param param : params) {
            body.addFormDataPart(param.key, param.value);
        }
        for (int i = 0; i < files.length; i++) {
            // Each file is sent with its own name and a generic binary media type.
            body.addFormDataPart(fileKeys[i], files[i].getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), files[i]));
        }
        deliver(request(url).post(body.build()).build(), callback);
    }

    /**
     * Saves the body into destDir under the last part of the URL; onResponse gets the file path.
     */
    public static void downloadAsyn(String url, String destDir, StringCallback callback) {
        deliver(request(url).build(), callback, destDir);
    }

    private static Request.Builder request(String url) {
        // Example: "/wenwan/find/main" becomes Config.server followed by that path, while a full
        // URL is used as is. The header is sent even when WenWan is empty.
        return new Request.Builder().url(url.startsWith("/") ? Config.server + url : url)
                .header("WenWan", Config.WenWan);
    }

    private static void deliver(Request request, StringCallback callback) {
        deliver(request, callback, null);
    }

    private static void deliver(final Request request, final StringCallback callback, final String destDir) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                fail(callback, request, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Without destDir the whole body is read as a string, and any HTTP status
                    // counts as a response here.
                    succeed(callback, destDir == null ? response.body().string() : save(response, destDir));
                } catch (IOException e) {
                    fail(callback, request, e);
                }
            }
        });
    }

    private static String save(Response response, String destDir) throws IOException {
        // For downloads, a non-2xx status becomes an IOException and is reported through
        // onFailure.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        String url = response.request().urlString();
        // The file name is the text after the last "/" with every character other than letters,
        // digits, "_", "." and "-" replaced, so "photo.jpg?v=2" becomes "photo.jpg_v_2". An
        // existing file with that name is overwritten.
        File file = new File(destDir, url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_"));
        InputStream in = response.body().byteStream();
        FileOutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return file.getAbsolutePath();
    }

    private static void succeed(final StringCallback callback, final String body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(body);
            }
        });
    }

    private static void fail(final StringCallback callback, final Request request, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(request, e);
            }
        });
    }

    public static abstract class StringCallback {
        /**
         * Both methods run on the main thread.
         */
        public abstract void onFailure(Request request, IOException e);

        public abstract void onResponse(String response);
    }

    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
