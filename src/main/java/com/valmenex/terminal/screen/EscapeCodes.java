/*
 * Holds fixed byte replies for the screen to send back; ScreenFactory chooses between the two
 * identification replies by terminal type.
 */
package com.valmenex.terminal.screen;

public class EscapeCodes {
    public static final byte[] DEVICE_OK_RESPONSE = new byte[] {0x1b, 0x5b, 0x30, 0x6e};
    protected static final byte[] VT100_ID_RESPONSE = new byte[] {0x1b, 0x5b, 0x3f, 0x31, 0x3b, 0x30, 0x63};
    protected static final byte[] VT102_ID_RESPONSE = new byte[] {0x1b, 0x5b, 0x3f, 0x31, 0x3b, 0x32, 0x63};
}
