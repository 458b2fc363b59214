/*
 * Told each time ApiKeyProcessor stores one derived key.
 */
package com.server.auditor.ssh.client.encryption.callbacks;

public interface KeyStoredListener {
    void onKeyStored();
}
