/*
 * Immutable holder for a position and matching name and index arrays; the constructor stores the
 * arrays as given, and the getters return them without copying.
 */
package com.server.auditor.ssh.client.sftp;

public class SftpSelection {
    private int position;
    private String[] names;
    private int[] indices;

    public SftpSelection(int position, String[] names, int[] indices) {
        super();
        this.position = position;
        this.names = names;
        this.indices = indices;
    }

    public int getPosition() {
        return position;
    }

    public String[] getNames() {
        return names;
    }

    public int[] getIndices() {
        return indices;
    }
}
