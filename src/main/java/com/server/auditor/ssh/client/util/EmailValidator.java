/*
 * Checks text against Android's built-in e-mail pattern.
 */
package com.server.auditor.ssh.client.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Tells whether a text is an e-mail address.
 */
public class EmailValidator {

    public static boolean isValidEmail(CharSequence email) {
        // isEmpty rejects both null and "" before the matcher runs, so null never reaches the
        // pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
