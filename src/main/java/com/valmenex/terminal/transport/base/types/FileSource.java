/*
 * Says whether a file listing comes from SFTP or local storage.
 */
package com.valmenex.terminal.transport.base.types;

public enum FileSource {
    SFTP, Local
}
