/*
 * Kinds of terminal transport: SSH, local, telnet and MOSH.
 */
package com.valmenex.terminal.transport.base.types;

public enum TransportType {
    SSH, Local, Telnet, MOSH
}
