/*
 * Single-method check of whether one form field value of type T is acceptable.
 */
package com.server.auditor.ssh.client.widget.validation;

/**
 * Checks one value of a form field.
 */
public interface Validator<T> {
    boolean isValid(T value);
}
