package com.quarivik.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Quarivik server at BuildConfig.ORIGIN. Reads are GET requests, actions and sign-in
 * calls are POST requests with a JSON body to /api/actions/<type> and /api/auth/<type>. The
 * session travels as a bearer token, and a failed call answers {"error": "…"} with its status.
 */
final class QuarivikApi {
    /**
     * Upper bound of one JSON answer; the state carries product photos as data URLs.
     */
    private static final int LIMIT = 24_000_000;
    final SharedPreferences prefs;

    QuarivikApi(Context context) {
        prefs = context.getSharedPreferences("quarivik", Context.MODE_PRIVATE);
    }

    JSONObject get(String path) throws IOException, JSONException, ApiError {
        return send("GET", path, null);
    }

    JSONObject action(String type, JSONObject body) throws IOException, JSONException, ApiError {
        return send("POST", "/api/actions/" + type, body);
    }

    /**
     * An answer that carries a new session signs the phone in. connected_at records the moment, so
     * NotificationJob skips notices created before this sign-in.
     */
    JSONObject auth(String type, JSONObject body) throws IOException, JSONException, ApiError {
        JSONObject answer = send("POST", "/api/auth/" + type, body);
        String session = answer.optString("session");
        if (!session.isEmpty()) prefs.edit().putString("session", session)
                .putString("connected_at", Instant.now().toString()).apply();
        return answer;
    }

    /**
     * Unopened, so callers can still set the method and body; it already carries the session.
     */
    HttpURLConnection connection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.ORIGIN + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        String session = prefs.getString("session", "");
        if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
        return connection;
    }

    private JSONObject send(String method, String path, JSONObject body) throws IOException, JSONException, ApiError {
        HttpURLConnection connection = connection(path);
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = "";
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) text = new String(read(input, LIMIT), StandardCharsets.UTF_8);
            }
            if (status < 200 || status >= 300) {
                String message = "Permintaan belum berhasil (" + status + "). Coba lagi.";
                try {
                    message = new JSONObject(text).optString("error", message);
                } catch (JSONException ignored) {
                    // A body that is not JSON keeps the generic message.
                }
                throw new ApiError(status, message);
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException("Data melebihi " + limit + " byte");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Pairs of key and value. A null value leaves its key out, as JSONObject.put does.
     */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index + 1 < keysAndValues.length; index += 2)
                object.put((String) keysAndValues[index], keysAndValues[index + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        return text.toString();
    }

    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
