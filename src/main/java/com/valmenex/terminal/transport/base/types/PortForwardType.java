/*
 * Port forwarding directions: Local, Remote and Dynamic.
 */
package com.valmenex.terminal.transport.base.types;

public enum PortForwardType {
    Local, Remote, Dynamic
}
