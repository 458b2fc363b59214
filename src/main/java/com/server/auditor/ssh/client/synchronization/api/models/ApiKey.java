package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * The account's API key: the username and authorization token the server checks, and the two
 * salts the master password is stretched with.
 */
public class ApiKey {
    private String username;
    private String key;
    private String salt;
    private String hmacSalt;

    public ApiKey(String username, String key, String salt, String hmacSalt) {
        this.username = username;
        this.key = key;
        this.salt = salt;
        this.hmacSalt = hmacSalt;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getHmacSalt() {
        return hmacSalt;
    }

    public void setHmacSalt(String hmacSalt) {
        this.hmacSalt = hmacSalt;
    }
}
