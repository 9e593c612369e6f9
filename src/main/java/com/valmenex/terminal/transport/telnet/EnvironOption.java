package com.valmenex.terminal.transport.telnet;

import org.a.a.c.a.j;

public class EnvironOption extends j {
    public EnvironOption(boolean am, boolean rm, boolean au, boolean ru) {
        super(39, am, rm, au, ru);
    }
}
