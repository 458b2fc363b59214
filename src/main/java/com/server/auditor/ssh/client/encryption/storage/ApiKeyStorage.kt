package com.server.auditor.ssh.client.encryption.storage

import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey

/**
 * Keeps the four parts of the API key in the encrypted storage. The entry names are the four
 * that EncryptedKeySaver removes on failure, taken in that order for the key's parts in
 * ApiKey's order (username, authorization, salt, HMAC salt).
 */
class ApiKeyStorage {
    companion object {
        private const val ENTRY_1 = "6170695F73616C74"
        private const val ENTRY_2 = "6170695F686D61635F73616C74"
        private const val ENTRY_3 = "6170695F757365726E616D65"
        private const val ENTRY_4 = "6170695F617574686F72697A6174696F6E"

        @JvmStatic
        fun saveApiKey(storage: EncryptedKeyValueStorage, key: ApiKey) {
            putOrRemove(storage, ENTRY_1, key.username)
            putOrRemove(storage, ENTRY_2, key.key)
            putOrRemove(storage, ENTRY_3, key.salt)
            putOrRemove(storage, ENTRY_4, key.hmacSalt)
        }

        /** The stored key, or null when its username or authorization is missing. */
        @JvmStatic
        fun getApiKey(storage: EncryptedKeyValueStorage): ApiKey? {
            val username = storage.get(ENTRY_1) ?: return null
            val authorization = storage.get(ENTRY_2) ?: return null
            return ApiKey(username, authorization, storage.get(ENTRY_3), storage.get(ENTRY_4))
        }

        @JvmStatic
        fun removeApiKey(storage: EncryptedKeyValueStorage) {
            listOf(ENTRY_1, ENTRY_2, ENTRY_3, ENTRY_4).forEach { storage.remove(it) }
        }

        private fun putOrRemove(storage: EncryptedKeyValueStorage, name: String, value: String?) {
            if (value == null) storage.remove(name) else storage.put(name, value)
        }
    }
}
