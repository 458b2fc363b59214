/*
 * Each put seals the value with AES-GCM under a fresh random IV and saves the IV followed by the
 * ciphertext as Base64 text; get reverses this, while remove and contains work on the raw entries.
 * The AES key is read from a file in the app's files directory and made there on first use, so
 * every instance in the process shares it.
 */
package com.server.auditor.ssh.client.encryption.keyring;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's store for secrets: a private SharedPreferences file whose values are AES-GCM
 * encrypted with a key made once and kept in the app's private files.
 */
public class EncryptedKeyValueStorage {
    private static final String PREFERENCES_NAME = "encrypted_key_value_storage";
    private static final String KEY_FILE = "key_value_storage.key";
    /**
     * GCM's 12-byte IV; get relies on the same length to split the IV from the ciphertext.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecretKey secretKey;
    private final SecureRandom random = new SecureRandom();

    public EncryptedKeyValueStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        secretKey = loadOrCreateKey(new File(context.getFilesDir(), KEY_FILE));
    }

    /**
     * Static and synchronized so two instances built at once can't both write a different key
     * file; a 256-bit key gives a 32-byte file.
     */
    private static synchronized SecretKey loadOrCreateKey(File file) {
        try {
            if (!file.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(generator.generateKey().getEncoded());
                }
            }
            return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        } catch (IOException | GeneralSecurityException e) {
            // Failing here makes the constructor throw, since no value could be read or written
            // without the key.
            throw new IllegalStateException("The storage key could not be made or read", e);
        }
    }

    public void put(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM needs an IV that is never reused with the same key, so each put draws a new one.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: 12-byte IV, then the ciphertext plus the 16-byte tag from the 128-bit tag
            // length; for example "abc" gives 12 + 3 + 16 = 31 bytes, or 44 Base64 characters.
            byte[] stored = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            preferences.edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The value could not be encrypted", e);
        }
    }

    /**
     * Returns null when the key is absent or its value can't be decrypted with this key.
     */
    public String get(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
