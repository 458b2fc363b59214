package com.server.auditor.ssh.client.keymanager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Parses a private key file (PEM or OpenSSH, encrypted or not) into a key model.
 */
public class SshKeyFactory {

    /** Throws when the file holds no valid key or the passphrase does not open it. */
    public SshKeyDBModel createFromFile(String path, String passphrase) throws JSchException, IOException {
        File file = new File(path);
        KeyPair keyPair = KeyPair.load(new JSch(), path);
        try {
            if (keyPair.isEncrypted() && !keyPair.decrypt(passphrase)) {
                throw new JSchException("Wrong passphrase");
            }
            ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
            keyPair.writePublicKey(publicKey, file.getName());
            String privateKey = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new SshKeyDBModel(file.getName(), privateKey,
                    publicKey.toString(StandardCharsets.UTF_8.name()).trim(), passphrase);
        } finally {
            keyPair.dispose();
        }
    }
}
