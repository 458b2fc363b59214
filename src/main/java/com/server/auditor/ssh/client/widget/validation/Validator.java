/*
 * Checks one value. TextValidator passes it the field's text, or null when there is none.
 */
package com.server.auditor.ssh.client.widget.validation;

public interface Validator<T> {
    boolean isValid(T toValidate);
}
