/*
 * Declares the three hooks a reporter calls: plain exceptions, labelled exceptions, and
 * action/label records.
 */
package com.valmenex.terminal.logging;

public interface ExceptionCallback {
    void logException(Throwable e);

    void logExceptionWithLabel(Throwable e, String label);

    void logAction(String action, String label);
}
