/*
 * Tests the two API key savers and the encrypted key-value store beneath them, using the app's
 * real storage. storeEncrypted and storePlain each wrap a saver in a callback that records its
 * outcome as a string in results. storePlain also clears results and returns the two derived-key
 * entries, ENCRIPTION then HMAC, so that runs can be compared.
 */
package com.server.auditor.ssh.client.domain.apikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeySaversTest {
    /**
     * These are entry names that a failed encrypted store must leave absent.
     */
    private static final String[] KEY_ENTRIES = {"6170695F73616C74", "6170695F686D61635F73616C74",
            "6170695F757365726E616D65", "6170695F617574686F72697A6174696F6E"};

    private final TermiusStorage storage = TermiusStorage.getInstance();
    private final EncryptedKeyValueStorage keys = storage.getEncryptedKeyValueStorage();
    private final List<String> results = new ArrayList<>();

    private void storeEncrypted(ApiKey key, String password) {
        new EncryptedKeySaver(keys, new EncryptedKeySaver.StorageCallback() {
            // Records whether both derived keys exist at the moment the callback runs;
            // "stored:truetrue" means both do.
            public void onKeyStored() { results.add("stored:" + keys.contains("HMAC") + keys.contains("ENCRIPTION")); }
            public void onKeyStoreError(String error) { results.add("error:" + error); }
        }).storeKey(key, "user@example.com", password, null);
    }

    /**
     * Clears results so each call's outcome stands alone. It reads the entries right after
     * storeKey returns.
     */
    private List<String> storePlain(ApiKey key, String password) {
        results.clear();
        new PlainKeySaver(keys, new PlainKeySaver.SaverCallback() {
            public void onKeyStored() { results.add("stored"); }
            public void onKeyStoreError(String error) { results.add("error:" + error); }
        }).storeKey(key, "user@example.com", password, null);
        // List.of throws on a null element, so this call fails if either entry is missing.
        return List.of(keys.get("ENCRIPTION"), keys.get("HMAC"));
    }

    @Test
    public void encryptedSaverStoresTheKeyAndBothDerivedKeys() {
        storeEncrypted(new ApiKey("server-name", "token", "c2FsdHNhbHQ=", "aG1hY3NhbHQ="), "master");
        assertEquals(List.of("stored:truetrue"), results);
        assertTrue(storage.isLoggedIn());
        assertEquals("user@example.com", storage.getApiKey().getUsername());
        assertEquals("token", storage.getApiKey().getKey());
    }

    @Test
    public void encryptedSaverReportsAMissingSaltAndDropsTheKeyEntries() {
        // A null second salt must produce exactly one error callback and remove every listed
        // entry.
        storeEncrypted(new ApiKey("u", "token", "c2FsdHNhbHQ=", null), "master");
        assertEquals(1, results.size());
        // "error:" is six characters long, so a length over 6 means the message itself is not
        // empty.
        assertTrue(results.get(0).startsWith("error:") && results.get(0).length() > 6);
        for (String entry : KEY_ENTRIES) {
            assertFalse(keys.contains(entry));
        }
        assertNull(storage.getApiKey());
    }

    @Test
    public void plainSaverMakesTheMissingSaltAndDerivesFromThePassword() {
        ApiKey key = new ApiKey("u", "token", null, null);
        List<String> first = storePlain(key, "master");
        assertEquals(List.of("stored"), results);
        assertNotNull(storage.getApiKey().getSalt());
        // The saver fills the new salt into the ApiKey object it was given, so the stored salt
        // equals key.getSalt().
        assertEquals(key.getSalt(), storage.getApiKey().getSalt());
        assertNotEquals(first.get(0), first.get(1));
        // The same password with the stored salt must give the same keys, and another password
        // different ones.
        assertEquals(first, storePlain(storage.getApiKey(), "master"));
        assertNotEquals(first, storePlain(storage.getApiKey(), "other"));
    }

    @Test
    public void storedValuesAreEncryptedAndReadBackByAFreshStorage() {
        Context context = RuntimeEnvironment.getApplication();
        keys.put("secret", "plain text value");
        EncryptedKeyValueStorage fresh = new EncryptedKeyValueStorage(context);
        assertEquals("plain text value", fresh.get("secret"));
        // Dumps the raw preferences file as text to check that the plain value doesn't appear in
        // it.
        String stored = String.valueOf(context.getSharedPreferences("encrypted_key_value_storage", 0).getAll());
        assertFalse(stored.contains("plain text value"));
        // A removal through one instance is seen through the other, so both read the same file.
        fresh.remove("secret");
        assertNull(keys.get("secret"));
    }
}
