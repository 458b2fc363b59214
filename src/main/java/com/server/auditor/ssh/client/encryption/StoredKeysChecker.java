/*
 * A caller adds key types, then areKeysStored looks up each type's enum name as an entry in the
 * encrypted storage.
 */
package com.server.auditor.ssh.client.encryption;

import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tells whether a derived key is stored for every key type added to it.
 */
public class StoredKeysChecker {
    private final EncryptedKeyValueStorage storage;
    private final Set<KeyType> keyTypes = EnumSet.noneOf(KeyType.class);

    public StoredKeysChecker(EncryptedKeyValueStorage storage) {
        this.storage = storage;
    }

    public void addKeyType(KeyType keyType) {
        keyTypes.add(keyType);
    }

    /**
     * With no types added the answer is true; contains checks presence only, so an entry that
     * fails decryption still counts.
     */
    public boolean areKeysStored() {
        for (KeyType keyType : keyTypes) {
            if (!storage.contains(keyType.name())) {
                return false;
            }
        }
        return true;
    }

    public enum KeyType {
        /**
         * Renaming a constant changes its entry name in storage.
         */
        HMAC, ENCRIPTION
    }
}
