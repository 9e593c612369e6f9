/*
 * Receives a new size in columns and rows, and byte data.
 */
package com.valmenex.terminal;

public interface TerminalCallback {
    void onResize(int columns, int rows);

    void onOutput(byte[] data);
}
