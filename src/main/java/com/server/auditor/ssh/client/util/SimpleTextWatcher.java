/*
 * Gives TextWatcher empty before and after callbacks, so subclasses need only implement
 * onTextChanged.
 */
package com.server.auditor.ssh.client.util;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
