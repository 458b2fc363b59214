/*
 * Runs account work as tasks on one background thread, so a sync, a full reload, a logout and an
 * email verification never overlap and run in the order they were started. Each task's outcome is
 * packed into a Bundle with a success flag and, on failure, the exception message, then posted to
 * the main thread and handed with its result code to every receiver still alive. A sync uploads
 * the settings if an earlier upload failed, fetches the account and records a sync count and time.
 */
package com.server.auditor.ssh.client.synchronization;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.StoredKeysChecker;
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage;
import com.server.auditor.ssh.client.synchronization.api.ApiClient;
import com.server.auditor.ssh.client.synchronization.api.ApiException;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs sync, full reload and logout off the main thread and hands each result, on the main
 * thread, to the registered receivers.
 */
public class SyncServiceHelper {
    public static final int RESULT_SYNC = 1;
    public static final int RESULT_LOGOUT = 2;
    public static final int RESULT_VERIFY_EMAIL = 3;
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_ERROR = "error";

    private final TermiusStorage storage;
    private final SettingsAdapter settingsAdapter;
    private final SyncStateAdapter syncStateAdapter;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak references let a receiver such as an activity be collected without unregistering;
     * cleared entries are pruned on the next register and skipped on delivery.
     */
    private final List<WeakReference<SyncCallbackResultReceiver>> receivers = new ArrayList<>();

    public interface Task {
        void run() throws Exception;
    }

    public SyncServiceHelper(TermiusStorage storage, SettingsAdapter settingsAdapter, SyncStateAdapter syncStateAdapter) {
        this.storage = storage;
        this.settingsAdapter = settingsAdapter;
        this.syncStateAdapter = syncStateAdapter;
    }

    public void register(SyncCallbackResultReceiver receiver) {
        // Removing an existing entry for the same receiver keeps a second register from delivering
        // each result to it twice.
        receivers.removeIf(reference -> reference.get() == null || reference.get() == receiver);
        receivers.add(new WeakReference<>(receiver));
    }

    public void startSync() {
        execute(RESULT_SYNC, this::sync);
    }

    /** Drops the account data kept here, then syncs it all again. */
    public void startFullReload() {
        execute(RESULT_SYNC, () -> {
            storage.clearUserData();
            sync();
        });
    }

    /** Server logout, then the key, the account data and the logged-in flag are cleared. */
    public void startExperimentalLogout() {
        execute(RESULT_LOGOUT, () -> {
            try {
                ApiKey apiKey = storage.getApiKey();
                if (apiKey != null) {
                    ApiClient.post("logout", new JSONObject(), apiKey);
                }
            } finally {
                // These steps sit in finally, so a failed or unreachable server logout still
                // removes the key and account data locally; the failure is then reported with
                // EXTRA_SUCCESS false.
                ApiKeyStorage.removeApiKey(storage.getEncryptedKeyValueStorage());
                // Each key type listed in StoredKeysChecker.KeyType is removed from the encrypted
                // store under its enum name.
                for (StoredKeysChecker.KeyType type : StoredKeysChecker.KeyType.values()) {
                    storage.getEncryptedKeyValueStorage().remove(type.name());
                }
                storage.clearUserData();
                storage.setLoggedIn(false);
            }
        });
    }

    void execute(int resultCode, Task task) {
        executor.execute(() -> {
            Bundle result = new Bundle();
            try {
                task.run();
                result.putBoolean(EXTRA_SUCCESS, true);
            } catch (Exception e) {
                result.putBoolean(EXTRA_SUCCESS, false);
                // String.valueOf turns a null message into the text "null", so EXTRA_ERROR is
                // always present on failure.
                result.putString(EXTRA_ERROR, String.valueOf(e.getMessage()));
            }
            mainHandler.post(() -> deliver(resultCode, result));
        });
    }

    private void deliver(int resultCode, Bundle result) {
        // Iterating a copy lets a receiver register another one during its callback without a
        // ConcurrentModificationException.
        for (WeakReference<SyncCallbackResultReceiver> reference : new ArrayList<>(receivers)) {
            SyncCallbackResultReceiver receiver = reference.get();
            if (receiver != null) {
                receiver.onServiceCallback(resultCode, result);
            }
        }
    }

    private void sync() throws Exception {
        ApiKey apiKey = storage.getApiKey();
        if (apiKey == null) {
            throw new ApiException(401, "Not logged in", null);
        }
        setSyncing(true);
        try {
            String settingsTable = storage.getSettingsTableName();
            // Settings go up only when an earlier upload left the table marked; the mark is
            // cleared after the post returns, so a failed post keeps it for the next sync.
            if (syncStateAdapter.isTableUpdateFailed(settingsTable)) {
                ApiClient.post("settings", settingsAdapter.getSettings(), apiKey);
                syncStateAdapter.clearMark(settingsTable);
            }
            storage.setAccount(ApiClient.get("account", apiKey));
            // SYNC_COUNT rises by one per completed sync; the time is stored as text in the device
            // locale, medium date with short time.
            storage.getPreferences().edit()
                    .putInt(TermiusStorage.SYNC_COUNT, storage.getSyncCount() + 1)
                    .putString(TermiusStorage.LAST_SYNC_DATETIME,
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()))
                    .apply();
        } finally {
            setSyncing(false);
        }
    }

    private void setSyncing(boolean syncing) {
        storage.getPreferences().edit().putBoolean(TermiusStorage.SYNC_IN_PROGRESS, syncing).apply();
        // postValue rather than setValue, because this runs on the worker thread.
        storage.getIsSyncingLiveData().postValue(syncing);
    }
}
