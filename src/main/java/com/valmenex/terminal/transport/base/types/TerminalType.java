/*
 * Terminal emulation types, each paired with the string sent to the remote host.
 */
package com.valmenex.terminal.transport.base.types;

public enum TerminalType {
    VANILLA("vanilla"),
    VT100("vt100"),
    XTERM("xterm"),
    XTERM256("xterm-256color");

    private String value;

    TerminalType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches case-insensitively, so "XTERM" gives XTERM; null or unrecognized text falls back to
     * VT100.
     */
    public static TerminalType fromValue(String value) {
        for (TerminalType type : TerminalType.values()) {
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        // default
        return VT100;
    }
}
