/*
 * Fixed set of remote login shells, with unknown for any other.
 */
package com.valmenex.terminal.transport.ssh.quality;

/**
 * Login shell of the remote user; the order follows the alternatives in PlatformParser.
 */
public enum ShellType {
    bash, zsh, ksh, sh, unknown
}
