package com.valmenex.terminal.sessiontype;

/**
 * Session types
 */
public enum SessionType {

    /**
     * Terminal session
     */
    Terminal,

    /**
     * File system session
     */
    FileSystem,

    /**
     * Background session
     */
    Background

}
