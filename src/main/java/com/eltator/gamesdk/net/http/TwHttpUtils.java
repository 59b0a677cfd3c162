/*
 * A PostBuilder collects a URL and a URL-encoded form. execute then takes copies of both and
 * starts a thread named "TwHttpUtils", which posts them with 15-second timeouts and reads the
 * whole body. The outcome goes to a Handler on the main looper, so the callback runs on the main
 * thread. Calls to the builder after execute do not change a post that is already running.
 */
package com.eltator.gamesdk.net.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form posts to the backend. Each post runs off the main thread and its result is handed to the
 * callback on the main thread. When the system property tw.http.server is set (for example
 * http://127.0.0.1:8080), it replaces the scheme and host of every URL.
 */
public class TwHttpUtils {

    /**
     * An eagerly made singleton with no state of its own. Each post() call returns a new builder.
     */
    private static final TwHttpUtils INSTANCE = new TwHttpUtils();

    public static TwHttpUtils getInstance() {
        return INSTANCE;
    }

    public PostBuilder post() {
        return new PostBuilder();
    }

    public static class PostBuilder {

        private String url;
        private final StringBuilder parameters = new StringBuilder();

        public PostBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostBuilder addDo(String doToken) {
            return addParams("do", doToken);
        }

        /**
         * A null value is left out of the form.
         */
        public PostBuilder addParams(String key, String value) {
            if (value != null) {
                try {
                    // "&" goes only between pairs, and both key and value are encoded in UTF-8.
                    // For example, adding ("tag", "a b") and then ("c", "1") gives tag=a+b&c=1.
                    parameters.append(parameters.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (IOException e) {
                    // The JVM must support UTF-8, so this checked exception does not happen in
                    // practice and is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        /**
         * Returns the same builder and does nothing else. It exists only so the call chain reads
         * as post, add, build, execute.
         */
        public PostBuilder build() {
            return this;
        }

        public void execute(final CommonCallback callback) {
            // The url and form are copied on the caller's thread, so the worker and the callback
            // both see their values as of this call.
            final String url = this.url;
            final String parameters = this.parameters.toString();
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    URL target = new URL(url);
                    String server = System.getProperty("tw.http.server");
                    if (!TextUtils.isEmpty(server)) {
                        target = new URL(new URL(server), target.getFile());
                    }
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(parameters.getBytes("UTF-8"));
                    }
                    int status = connection.getResponseCode();
                    // Any 2xx status counts as success, for example 200 or 204. A 204 gives an
                    // empty body, which Callback then reports as an empty answer.
                    boolean succeeded = status / 100 == 2;
                    // For an error status with no body, getErrorStream gives null, so read returns
                    // null and onFailure receives null json.
                    String json = read(succeeded ? connection.getInputStream() : connection.getErrorStream());
                    mainHandler.post(() -> {
                        if (succeeded) {
                            callback.onResponse(url, parameters, json);
                        } else {
                            callback.onFailure(url, parameters, "HTTP " + status, json);
                        }
                    });
                } catch (IOException e) {
                    // This covers an unreachable server, a timeout and a malformed URL, because
                    // MalformedURLException is an IOException. The message passed on is the
                    // exception's toString.
                    mainHandler.post(() -> callback.onFailure(url, parameters, e.toString(), null));
                } finally {
                    if (connection != null) {
                        // The body has already been read fully into memory, so disconnecting here
                        // does not affect the callback that was posted earlier.
                        connection.disconnect();
                    }
                }
            }, "TwHttpUtils").start();
        }
    }

    /**
     * Reads the whole stream in 4 KB chunks and decodes it as UTF-8. The stream is closed even
     * when the read fails.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
