/*
 * Posts a model's JSON to a server and hands the parsed reply back to a callback. sendToServer
 * puts the whole exchange on a worker thread through SmartQuery.runInBackground. There, post
 * writes the body as UTF-8, checks the status and reads the reply into a JSONObject. Then either
 * the reply or the error is posted to the main thread through SmartQuery.runOnMainThread. The
 * class keeps no state of its own.
 */
package com.jb.smartkit.smartdatabase.database;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends models to a server as JSON.
 */
final class SmartApi {

    private SmartApi() {
    }

    /**
     * POSTs the model's JSON to the configured url on a worker thread. The reply, parsed as a JSON
     * object, reaches callback.onResult on the main thread; any failure reaches callback.onError
     * there.
     */
    static void sendToServer(final SmartApiConfig config, final SmartQuery.CallbackResult callback, final SmartModel model) {
        SmartQuery.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both toJSON and the network call run on the worker thread, so the main
                    // thread is never blocked by them.
                    final JSONObject response = post(config.getUrl(), model.toJSON());
                    SmartQuery.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(response);
                        }
                    });
                } catch (Exception e) {
                    // Wrapping lets onError always receive a SmartException, whether the failure
                    // was a refused connection, a bad status or a reply that is not JSON.
                    final SmartException error = e instanceof SmartException ? (SmartException) e : new SmartException(e);
                    SmartQuery.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Try-with-resources closes the request body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Reading the status sends the request and waits for the server's answer.
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails, so 201 passes while 500 or 404 reaches onError.
            if (status < 200 || status >= 300)
                throw new IOException("Server answered with status " + status);

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // Copies the reply in chunks of up to 4096 bytes until read returns -1 at the end
                // of the stream.
                while ((read = in.read(buffer)) != -1)
                    reply.write(buffer, 0, read);
                // A reply such as the text saved is not a JSON object, so the constructor throws
                // and the callback's onError receives the failure.
                return new JSONObject(reply.toString("UTF-8"));
            }
        } finally {
            // The finally block releases the connection on success and on every exception alike.
            connection.disconnect();
        }
    }
}
