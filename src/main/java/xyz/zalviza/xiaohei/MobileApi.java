/*
 * Talks to the app's HTTP API: JSON in and out as UTF-8, with the chat token sent as a bearer
 * token when there is one. The base is the chat host; the system property xiaohei.api points it
 * elsewhere, for example at the stand-in server from stubs/ on this machine. A server's error
 * answer becomes HttpProblem, whose message is the server's own text, shown to the user as it is.
 */
package xyz.zalviza.xiaohei;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class MobileApi {
    private static final String BASE = "https://chat.xiaohei-pet.example";

    /**
     * A 4xx or 5xx answer; the message is the server's "error" text, or a plain sentence when the
     * server gives none.
     */
    static final class HttpProblem extends IOException {
        HttpProblem(String message) {
            super(message);
        }
    }

    private MobileApi() {
    }

    static JSONObject get(String path, String token) throws IOException, JSONException {
        return request("GET", path, token, null);
    }

    static JSONObject post(String path, String token, JSONObject body) throws IOException, JSONException {
        return request("POST", path, token, body);
    }

    private static JSONObject request(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("xiaohei.api", BASE) + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String error = "";
                try (InputStream input = connection.getErrorStream()) {
                    if (input != null) error = new JSONObject(read(input)).optString("error");
                } catch (JSONException | IOException unreadable) {
                    // The plain sentence below stands in for an answer that is not JSON.
                }
                throw new HttpProblem(error.trim().isEmpty() ? "服务器拒绝了请求（" + status + "）。" : error);
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(read(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
