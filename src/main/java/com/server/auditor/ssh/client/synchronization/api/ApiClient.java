/*
 * Sends one HTTP request per call, with an optional JSON body and an optional ApiKey Authorization
 * header, to the base URL followed by the path, and parses the reply as a JSON object. Status
 * codes below 400 return the parsed body; 400 and above become an ApiException built from the
 * body's error and field entries. Network failures, timeouts and replies that are not JSON surface
 * as IOException.
 */
package com.server.auditor.ssh.client.synchronization.api;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking JSON calls to the account server; the base URL is the api_base_url preference, with
 * the default from res. Call it off the main thread.
 */
public class ApiClient {

    public static String getBaseUrl() {
        String defaultUrl = TermiusApplication.getAppContext().getString(R.string.api_base_url);
        // A stored API_BASE_URL overrides the resource default; the path is appended directly, so
        // the base needs its trailing separator, e.g. a base ending in "/" plus "login".
        return TermiusStorage.getInstance().getInsensitiveKeyValueRepository()
                .getString(TermiusStorage.API_BASE_URL, defaultUrl);
    }

    public static JSONObject get(String path, ApiKey apiKey) throws IOException, ApiException {
        return request("GET", path, null, apiKey);
    }

    public static JSONObject post(String path, JSONObject body, ApiKey apiKey) throws IOException, ApiException {
        return request("POST", path, body, apiKey);
    }

    private static JSONObject request(String method, String path, JSONObject body, ApiKey apiKey)
            throws IOException, ApiException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            // Five seconds to connect and ten to read; past either the call throws an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            if (apiKey != null) {
                // The header reads ApiKey username:key.
                connection.setRequestProperty("Authorization", "ApiKey " + apiKey.getUsername() + ":" + apiKey.getKey());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection gives error bodies only through getErrorStream, which may be null
            // when there is no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = parse(in);
            if (status >= 400) {
                // With an empty error body the exception carries "Server error" and a null field,
                // e.g. a bare 404 becomes ApiException(404, "Server error", null).
                throw new ApiException(status, answer.optString("error", "Server error"),
                        answer.optString("field", null));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject parse(InputStream in) throws IOException {
        if (in == null) {
            return new JSONObject();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            stream.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8.name());
        try {
            // An empty reply parses as an empty object, so calls whose answer is unused still
            // succeed.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("The server's answer is not JSON", e);
        }
    }
}
