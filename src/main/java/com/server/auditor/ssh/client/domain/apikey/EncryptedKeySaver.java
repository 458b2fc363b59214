/*
 * Saves an API key for a user, clears local user data, marks the session as logged in and then
 * hands the key and master password to ApiKeyProcessor.processApiKey. The result comes back
 * through StorageCallback. Success is forwarded only once a StoredKeysChecker, set to watch the
 * HMAC and encryption key types, reports them stored. On failure, four storage entries are removed
 * before the message is passed on. The Continuation is not used, and the method returns
 * Unit.INSTANCE as soon as processing has been started.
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

public final class EncryptedKeySaver {
    private final EncryptedKeyValueStorage storage;
    private final StorageCallback callback;

    public EncryptedKeySaver(EncryptedKeyValueStorage encryptedKeyValueStorage, StorageCallback callback) {
        this.storage = encryptedKeyValueStorage;
        this.callback = callback;
    }

    public final Object storeKey(ApiKey key, String username, String masterPassword, Continuation<? super Unit> continuation) {
        ApiKeyProcessor keyProcessor = new ApiKeyProcessor();
        // The username is set on the key before saveApiKey, so the saved record already carries
        // it.
        key.setUsername(username);
        ApiKeyStorage.Companion.saveApiKey(storage, key);
        TermiusStorage.getInstance().clearUserData();
        TermiusStorage.getInstance().setLoggedIn(true);
        final StoredKeysChecker keysChecker = new StoredKeysChecker(storage);
        KeyStoredListener keyStoredCallback =
                new KeyStoredListener() {
                    @Override
                    public final void onKeyStored() {
                        // A store notification that arrives before every registered key type is
                        // present is ignored, so StorageCallback.onKeyStored is reached only when
                        // the checker sees all of them.
                        if (keysChecker.areKeysStored()) {
                            callback.onKeyStored();
                        }
                    }
                };
        ApiKeyProcessor.ErrorCallback errorCallback = new ApiKeyProcessor.ErrorCallback() {
            @Override
            public void onError(String message) {
                // Drop the entries stored so far before reporting the failure
                storage.remove("6170695F73616C74");
                storage.remove("6170695F686D61635F73616C74");
                storage.remove("6170695F757365726E616D65");
                storage.remove("6170695F617574686F72697A6174696F6E");
                // The error is reported only after the removals, so the receiver already sees
                // storage without those entries.
                callback.onKeyStoreError(message);
            }
        };
        // Key types are registered before processApiKey starts, so the checker knows what to wait
        // for by the time the first onKeyStored arrives.
        keysChecker.addKeyType(StoredKeysChecker.KeyType.HMAC);
        keysChecker.addKeyType(StoredKeysChecker.KeyType.ENCRIPTION);
        keyProcessor.processApiKey(key, masterPassword, keyStoredCallback, errorCallback);
        return Unit.INSTANCE;
    }

    public interface StorageCallback {
        void onKeyStored();

        void onKeyStoreError(String error);
    }
}
