package com.server.auditor.ssh.client.encryption;

import android.util.Base64;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.callbacks.KeyStoredListener;
import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the encryption key and the HMAC key from the master password (PBKDF2 over the key's
 * salt and HMAC salt) and stores each in the app's encrypted storage under its key type.
 */
public class ApiKeyProcessor {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    public interface ErrorCallback {
        void onError(String message);
    }

    /** For a key that came with its salts: a missing salt is an error. */
    public void processApiKey(ApiKey key, String masterPassword, KeyStoredListener listener, ErrorCallback errorCallback) {
        if (isEmpty(key.getSalt()) || isEmpty(key.getHmacSalt())) {
            errorCallback.onError("The API key has no salt");
            return;
        }
        deriveAndStore(key, masterPassword, listener, errorCallback);
    }

    /** For a freshly made key: a missing salt is made here and kept with the key. */
    public void processNewApiKey(ApiKey key, String masterPassword, KeyStoredListener listener, ErrorCallback errorCallback) {
        try {
            if (isEmpty(key.getSalt())) {
                key.setSalt(newSalt());
            }
            if (isEmpty(key.getHmacSalt())) {
                key.setHmacSalt(newSalt());
            }
            ApiKeyStorage.saveApiKey(TermiusStorage.getInstance().getEncryptedKeyValueStorage(), key);
        } catch (RuntimeException e) {
            errorCallback.onError(String.valueOf(e.getMessage()));
            return;
        }
        deriveAndStore(key, masterPassword, listener, errorCallback);
    }

    private void deriveAndStore(ApiKey key, String masterPassword, KeyStoredListener listener, ErrorCallback errorCallback) {
        if (isEmpty(masterPassword)) {
            errorCallback.onError("The master password is empty");
            return;
        }
        EncryptedKeyValueStorage storage = TermiusStorage.getInstance().getEncryptedKeyValueStorage();
        // A previous key's derived keys must not count as this key's.
        for (StoredKeysChecker.KeyType type : StoredKeysChecker.KeyType.values()) {
            storage.remove(type.name());
        }
        try {
            storage.put(StoredKeysChecker.KeyType.ENCRIPTION.name(), derive(masterPassword, key.getSalt()));
            listener.onKeyStored();
            storage.put(StoredKeysChecker.KeyType.HMAC.name(), derive(masterPassword, key.getHmacSalt()));
            listener.onKeyStored();
        } catch (Exception e) {
            errorCallback.onError(String.valueOf(e.getMessage()));
        }
    }

    private static String derive(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), ITERATIONS, KEY_BITS);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.encodeToString(derived, Base64.NO_WRAP);
    }

    private static String newSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
