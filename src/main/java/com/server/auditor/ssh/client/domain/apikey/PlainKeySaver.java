/*
 * Follows the same steps as the encrypted saver: it sets the username, saves the key, clears user
 * data and sets the logged-in flag. It then calls processNewApiKey instead of processApiKey. On
 * error, the message goes straight to SaverCallback and nothing is removed from storage. Success
 * is gated by a StoredKeysChecker watching the HMAC and encryption key types. The Continuation is
 * unused, and Unit.INSTANCE is returned once processing has been started.
 */
package com.server.auditor.ssh.client.domain.apikey;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.ApiKeyProcessor;
import com.server.auditor.ssh.client.encryption.StoredKeysChecker;
import com.server.auditor.ssh.client.encryption.callbacks.KeyStoredListener;
import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class PlainKeySaver {
    private final EncryptedKeyValueStorage storage;
    private final SaverCallback callback;

    public PlainKeySaver(EncryptedKeyValueStorage encryptedKeyValueStorage, SaverCallback callback) {
        this.storage = encryptedKeyValueStorage;
        this.callback = callback;
    }

    public final Object storeKey(ApiKey key, String username, String masterPassword, Continuation<? super Unit> continuation) {
        ApiKeyProcessor keyProcessor = new ApiKeyProcessor();
        key.setUsername(username);
        ApiKeyStorage.Companion.saveApiKey(storage, key);
        TermiusStorage.getInstance().clearUserData();
        TermiusStorage.getInstance().setLoggedIn(true);
        final StoredKeysChecker keysChecker = new StoredKeysChecker(storage);
        KeyStoredListener keyStoredCallback =
                new KeyStoredListener() {
                    @Override
                    public final void onKeyStored() {
                        // Calls to the listener that come before all registered key types are
                        // stored are dropped, so SaverCallback sees at most the completed state.
                        if (keysChecker.areKeysStored()) {
                            callback.onKeyStored();
                        }
                    }
                };
        ApiKeyProcessor.ErrorCallback errorCallback = new ApiKeyProcessor.ErrorCallback() {
            @Override
            public void onError(String message) {
                // Unlike EncryptedKeySaver, nothing saved so far is removed here, so the key saved
                // by saveApiKey stays in storage after a failure.
                callback.onKeyStoreError(message);
            }
        };
        // Registration happens before processNewApiKey runs, so an early onKeyStored call is
        // checked against both types.
        keysChecker.addKeyType(StoredKeysChecker.KeyType.HMAC);
        keysChecker.addKeyType(StoredKeysChecker.KeyType.ENCRIPTION);
        keyProcessor.processNewApiKey(key, masterPassword, keyStoredCallback, errorCallback);
        return Unit.INSTANCE;
    }

    public interface SaverCallback {
        void onKeyStored();

        void onKeyStoreError(String error);
    }
}
