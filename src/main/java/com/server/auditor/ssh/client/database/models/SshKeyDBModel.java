/*
 * Immutable value holding one SSH key's label, private key, public key and passphrase, which can
 * travel between Android components as a Parcelable.
 */
package com.server.auditor.ssh.client.database.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parsed SSH key: its label, the private key text, the public key line and the passphrase.
 */
public class SshKeyDBModel implements Parcelable {
    private final String label;
    private final String privateKey;
    private final String publicKey;
    private final String passphrase;

    public SshKeyDBModel(String label, String privateKey, String publicKey, String passphrase) {
        this.label = label;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.passphrase = passphrase;
    }

    protected SshKeyDBModel(Parcel in) {
        // Reads the four strings in the order writeToParcel writes them; changing either order
        // alone swaps fields when unparceled.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(privateKey);
        dest.writeString(publicKey);
        dest.writeString(passphrase);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Android uses this creator to rebuild single models and arrays of them from a Parcel.
     */
    public static final Creator<SshKeyDBModel> CREATOR = new Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };
}
