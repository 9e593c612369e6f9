/*
 * Handler for telnet option 39, the NEW-ENVIRON code that TelnetNegotiator also uses; the four
 * flags are passed straight to SimpleOptionHandler.
 */
package com.valmenex.terminal.transport.telnet;

import org.apache.commons.net.telnet.SimpleOptionHandler;

public class EnvironOption extends SimpleOptionHandler {
    public EnvironOption(boolean am, boolean rm, boolean au, boolean ru) {
        super(39, am, rm, au, ru);
    }
}
