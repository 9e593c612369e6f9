/*
 * Turns a value into the text shown for it in a label.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

public interface LabelFormatter<T> {
    String format(T value);
}
