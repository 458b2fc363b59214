/*
 * Wraps the account server's endpoints as blocking methods that post or get JSON with the stored
 * API key and turn the answer into an ApiKey, a string or a JSON array. Callers pass one of those
 * methods to call, which runs it on a cached thread pool, so several requests may run at once, and
 * posts the value or the exception back to the main thread through Result. Email verification goes
 * instead through the sync service helper's single worker and reaches its registered receivers as
 * RESULT_VERIFY_EMAIL.
 */
package com.server.auditor.ssh.client.synchronization;

import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.ApiClient;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The account calls to the server. The plain methods block; call them through {@link #call}.
 */
public class AccountManager {
    private final SyncServiceHelper syncServiceHelper;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Result<T> {
        void onSuccess(T value);

        void onError(Exception e);
    }

    public AccountManager(SyncServiceHelper syncServiceHelper) {
        this.syncServiceHelper = syncServiceHelper;
    }

    /** Runs the call off the main thread and hands its outcome back on the main thread. */
    public <T> void call(Callable<T> call, Result<T> result) {
        // Every thrown Exception reaches onError, including a JSONException from a missing answer
        // field; IOException means a network failure or a non-JSON answer, and ApiException an
        // error status.
        executor.execute(() -> {
            try {
                T value = call.call();
                mainHandler.post(() -> result.onSuccess(value));
            } catch (Exception e) {
                mainHandler.post(() -> result.onError(e));
            }
        });
    }

    /** The result reaches the sync service helper's receivers. */
    public void requestVerifyEmail() {
        syncServiceHelper.execute(SyncServiceHelper.RESULT_VERIFY_EMAIL,
                () -> ApiClient.post("verify_email", new JSONObject(), apiKey()));
    }

    public ApiKey login(String username, String password) throws Exception {
        // Login passes no API key, so the request carries no Authorization header.
        return toApiKey(ApiClient.post("login",
                new JSONObject().put("username", username).put("password", password), null));
    }

    public ApiKey changePassword(String password, String newPassword) throws Exception {
        return toApiKey(ApiClient.post("password",
                new JSONObject().put("password", password).put("new_password", newPassword), apiKey()));
    }

    public String changeUsername(String username, String password) throws Exception {
        return ApiClient.post("username",
                new JSONObject().put("username", username).put("password", password), apiKey()).getString("username");
    }

    /** Holds "secret" when 2FA is off (to enable it), or "token" when it is on (to disable it). */
    public JSONObject startTwoFactor(String password) throws Exception {
        return ApiClient.post("two_factor/start", new JSONObject().put("password", password), apiKey());
    }

    public void confirmTwoFactor(String code) throws Exception {
        ApiClient.post("two_factor/confirm", new JSONObject().put("code", code), apiKey());
    }

    public void disableTwoFactor(String token, String code) throws Exception {
        ApiClient.post("two_factor/disable", new JSONObject().put("token", token).put("code", code), apiKey());
    }

    public JSONArray getTeamMembers() throws Exception {
        return ApiClient.get("team/members", apiKey()).getJSONArray("objects");
    }

    public JSONArray getSharedGroups() throws Exception {
        return ApiClient.get("team/groups", apiKey()).getJSONArray("objects");
    }

    /**
     * Read from storage on each call, so a key stored after this object was made is picked up;
     * when none is stored this is null and requests go out without an Authorization header.
     */
    private static ApiKey apiKey() {
        return TermiusStorage.getInstance().getApiKey();
    }

    private static ApiKey toApiKey(JSONObject json) throws Exception {
        // Both salts are optional in the answer and become null when absent; username and token
        // are required, and a missing one throws JSONException.
        return new ApiKey(json.getString("username"), json.getString("token"),
                json.optString("salt", null), json.optString("hmac_salt", null));
    }
}
