/*
 * Process-wide store for account state: flags and the server's account JSON live in the default
 * preferences, the API key is read from the encrypted storage, and two LiveData objects publish
 * the account and the syncing state. The account LiveData is loaded from preferences at
 * construction and later updated with postValue by setAccount and clearUserData, while the flags
 * are read from preferences on each call.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state: the default preferences (also read by SettingsPresenter and
 * SshKeyChooserActivity) and the encrypted storage that holds the API key.
 */
public class TermiusStorage {
    /**
     * Preference key names; values are saved under these strings, so changing one loses what was
     * stored under the old name.
     */
    public static final String LOGGED_IN = "logged_in";
    public static final String ACCOUNT_DATA = "account_data";
    public static final String TWO_FACTOR_ENABLED = "settings_two_factor_enabled";
    public static final String EMAIL_VERIFIED = "email_verified";
    public static final String SYNC_IN_PROGRESS = "sync_in_progress";
    public static final String LAST_SYNC_DATETIME = "last_sync_datetime";
    public static final String SYNC_COUNT = "sync_count";
    public static final String LOCAL_PASSWORD_ENABLED = "local_password_enabled";
    public static final String BIOMETRIC_ENABLED = "biometric_enabled";
    public static final String COLOR_SCHEME = "color_scheme";
    public static final String API_BASE_URL = "api_base_url";
    private static final String SETTINGS_TABLE = "settings";

    private static TermiusStorage instance;

    private final SharedPreferences preferences;
    private final EncryptedKeyValueStorage encryptedKeyValueStorage;
    private final InsensitiveKeyValueRepository insensitiveKeyValueRepository;
    /**
     * Starts as false, not null, so observers see a defined syncing state before any sync reports.
     */
    private final MutableLiveData<Boolean> isSyncingLiveData = new MutableLiveData<>(false);
    private final MutableLiveData<JSONObject> accountLiveData = new MutableLiveData<>();

    private TermiusStorage(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        encryptedKeyValueStorage = new EncryptedKeyValueStorage(context);
        insensitiveKeyValueRepository = new InsensitiveKeyValueRepository(preferences);
        // setValue here requires construction on the main thread, which
        // TermiusApplication.onCreate provides; it makes the account saved by an earlier run
        // visible before any sync.
        accountLiveData.setValue(readAccount());
    }

    public static synchronized void init(Context context) {
        instance = new TermiusStorage(context);
    }

    public static synchronized TermiusStorage getInstance() {
        // This lazy path needs TermiusApplication.onCreate to have set the app context already.
        if (instance == null) {
            init(TermiusApplication.getAppContext());
        }
        return instance;
    }

    public EncryptedKeyValueStorage getEncryptedKeyValueStorage() {
        return encryptedKeyValueStorage;
    }

    public InsensitiveKeyValueRepository getInsensitiveKeyValueRepository() {
        return insensitiveKeyValueRepository;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    public ApiKey getApiKey() {
        return ApiKeyStorage.getApiKey(encryptedKeyValueStorage);
    }

    /** Drops the account data the server sent and the sync date; the stored key stays. */
    public void clearUserData() {
        // The logged-in, local password and biometric flags are kept; only server-sent data and
        // the sync counters go.
        preferences.edit().remove(ACCOUNT_DATA).remove(LAST_SYNC_DATETIME).remove(SYNC_COUNT)
                .remove(TWO_FACTOR_ENABLED).remove(EMAIL_VERIFIED).apply();
        // postValue is applied later on the main thread, so getAccount can still return the old
        // account right after this call.
        accountLiveData.postValue(null);
    }

    /** The account as the last sync brought it, or null before the first sync. */
    public JSONObject getAccount() {
        return accountLiveData.getValue();
    }

    public LiveData<JSONObject> getAccountLiveData() {
        return accountLiveData;
    }

    public void setAccount(JSONObject account) {
        // The two flags are copied out of the JSON, with optBoolean giving false when a field is
        // missing, so isTwoFactorEnabled and isEmailVerified work without parsing; account must
        // not be null.
        preferences.edit().putString(ACCOUNT_DATA, account.toString())
                .putBoolean(TWO_FACTOR_ENABLED, account.optBoolean("two_factor_enabled"))
                .putBoolean(EMAIL_VERIFIED, account.optBoolean("email_verified")).apply();
        accountLiveData.postValue(account);
    }

    private JSONObject readAccount() {
        String stored = preferences.getString(ACCOUNT_DATA, null);
        try {
            // Stored text that no longer parses is treated as no account rather than failing the
            // constructor.
            return stored == null ? null : new JSONObject(stored);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isTwoFactorEnabled() {
        return preferences.getBoolean(TWO_FACTOR_ENABLED, false);
    }

    public void setTwoFactorEnabled(boolean enabled) {
        preferences.edit().putBoolean(TWO_FACTOR_ENABLED, enabled).apply();
    }

    public boolean isEmailVerified() {
        return preferences.getBoolean(EMAIL_VERIFIED, false);
    }

    public boolean isLocalPasswordEnabled() {
        return preferences.getBoolean(LOCAL_PASSWORD_ENABLED, false);
    }

    public boolean isBiometricEnabled() {
        return preferences.getBoolean(BIOMETRIC_ENABLED, false);
    }

    public boolean isAccountSetUp() {
        // Needs both the flag and a key whose username and authorization decrypt; each call reads
        // and decrypts the stored entries.
        return isLoggedIn() && getApiKey() != null;
    }

    public int getSyncCount() {
        return preferences.getInt(SYNC_COUNT, 0);
    }

    public String getSettingsTableName() {
        return SETTINGS_TABLE;
    }

    public int getColorScheme() {
        return preferences.getInt(COLOR_SCHEME, 0);
    }

    /**
     * Same object as getSyncStateLiveData; this getter is the writable view for code that reports
     * syncing.
     */
    public MutableLiveData<Boolean> getIsSyncingLiveData() {
        return isSyncingLiveData;
    }

    public LiveData<Boolean> getSyncStateLiveData() {
        return isSyncingLiveData;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
