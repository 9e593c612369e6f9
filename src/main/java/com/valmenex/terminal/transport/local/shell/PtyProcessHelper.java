/*
 * Binds native helpers from the "localshell" library that run a subprocess on a pseudo-terminal
 * and control it: window size, UTF-8 mode, waiting, closing, and hanging up its process group. The
 * library loads when the class is first initialized, so a missing library fails there with
 * UnsatisfiedLinkError.
 */
package com.valmenex.terminal.transport.local.shell;

import java.io.FileDescriptor;

public final class PtyProcessHelper {
    static {
        System.loadLibrary("localshell");
    }

    public static native FileDescriptor createSubprocess(String cmd, String[] args, String[] envVars, int[] processId);
    public static native void setPtyWindowSize(FileDescriptor fd, int row, int col, int xpixel, int ypixel);
    public static native void setPtyUTF8Mode(FileDescriptor fd, boolean utf8Mode);
    public static native int waitFor(int processId);
    public static native void close(FileDescriptor fd);
    public static native void hangupProcessGroup(int processId);
}
