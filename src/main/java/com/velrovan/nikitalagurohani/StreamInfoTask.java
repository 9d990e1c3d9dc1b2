/*
 * Runs one status-page request per task. doInBackground does the blocking fetch and leaves the
 * request and an error code in fields, which onPostExecute reads to report to the callback. Every
 * run ends with onShoutcastMetadata, either with real figures or with the empty instance, so a
 * listener always gets a final state.
 */
package com.velrovan.nikitalagurohani;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html at the root of the stream's server) for a live stream's address
 * and hands its figures to the callback. When the figures can't be had, the callback first hears
 * the failing request and why, then gets ShoutcastMetadata.empty().
 */
class StreamInfoTask extends InfoLoader<String, ShoutcastMetadata> {

    /** Error code: no connection to the server, or the transfer broke off. */
    static final int NO_CONNECTION = -1;
    /** Error code: the server answered with a page that is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Applies to connecting and to each single read, so a silent server ends the task with
     * NO_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    interface Callback {

        void onShoutcastMetadata(ShoutcastMetadata metadata);

        /**
         * The request (the stream's address) failed with an HTTP status code, NO_CONNECTION or
         * NOT_A_STATUS_PAGE.
         */
        void onStreamError(String request, int code);
    }

    private final Callback callback;
    private String request;
    /**
     * Meaningful only when doInBackground returns null: an HTTP status such as 404, NO_CONNECTION
     * or NOT_A_STATUS_PAGE.
     */
    private int errorCode;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        request = uris[0];
        try {
            // Resolving "/7.html" keeps the stream's scheme, host and port but replaces its whole
            // path, so a stream at /live on port 8000 is asked for /7.html on port 8000.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(request), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the stream itself instead of the page unless the client
            // names itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 is passed on as is as the error code.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    errorCode = status;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                ShoutcastMetadata metadata = ShoutcastMetadata.parse(body.toString("UTF-8"));
                if (metadata == null) {
                    errorCode = NOT_A_STATUS_PAGE;
                }
                return metadata;
            }
            finally {
                // Runs on every path, including the error returns, so the connection is always
                // released.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Covers malformed addresses, refused or timed-out connections and broken reads alike.
            errorCode = NO_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            // A failure reaches the callback twice: first onStreamError, then the empty metadata,
            // so listeners see no figures.
            callback.onStreamError(request, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        callback.onShoutcastMetadata(metadata);
    }
}
