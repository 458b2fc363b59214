/*
 * Accepts an address only when it is non-null and wholly matches Android's email pattern.
 */
package com.server.auditor.ssh.client.utils;

import android.util.Patterns;

public final class EmailValidator {
    private EmailValidator() {
    }

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
