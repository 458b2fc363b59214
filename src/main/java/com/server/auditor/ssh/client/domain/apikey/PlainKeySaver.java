package com.server.auditor.ssh.client.domain.apikey;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.ApiKeyProcessor;
import com.server.auditor.ssh.client.encryption.StoredKeysChecker;
import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Same flow as EncryptedKeySaver but uses processNewApiKey, and a failure leaves every stored
 * entry in place.
 */
public final class PlainKeySaver {
    private final EncryptedKeyValueStorage storage;
    private final SaverCallback callback;

    public PlainKeySaver(EncryptedKeyValueStorage encryptedKeyValueStorage, SaverCallback callback) {
        this.storage = encryptedKeyValueStorage;
        this.callback = callback;
    }

    /**
     * The continuation is unused; Unit returns immediately and the result comes only through
     * SaverCallback.
     */
    public final Object storeKey(ApiKey key, String username, String masterPassword, Continuation<? super Unit> continuation) {
        ApiKeyProcessor keyProcessor = new ApiKeyProcessor();
        key.setUsername(username);
        com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage.Companion.saveApiKey(storage, key);
        TermiusStorage.getInstance().clearUserData();
        TermiusStorage termiusStorage = TermiusStorage.getInstance();
        termiusStorage.setLoggedIn(true);
        final StoredKeysChecker encryption = new StoredKeysChecker(storage);
        com.server.auditor.ssh.client.encryption.callbacks.KeyStoredListener keyStoredCallback =
                new com.server.auditor.ssh.client.encryption.callbacks.KeyStoredListener() {
                    @Override
                    public final void onKeyStored() {
                        // Success is forwarded only when both registered key types are confirmed
                        // stored.
                        if (encryption.areKeysStored()) {
                            callback.onKeyStored();
                        }
                    }
                };
        ApiKeyProcessor.ErrorCallback errorCallback = new ApiKeyProcessor.ErrorCallback() {
            @Override
            public void onError(String message) {
                // Nothing saved earlier is removed here; only the message is passed on.
                callback.onKeyStoreError(message);
            }
        };
        encryption.addKeyType(StoredKeysChecker.KeyType.HMAC);
        encryption.addKeyType(StoredKeysChecker.KeyType.ENCRIPTION);
        keyProcessor.processNewApiKey(key, masterPassword, keyStoredCallback, errorCallback);
        return Unit.INSTANCE;
    }

    public interface SaverCallback {
        void onKeyStored();

        void onKeyStoreError(String error);
    }
}
