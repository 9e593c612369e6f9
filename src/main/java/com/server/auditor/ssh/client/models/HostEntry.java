/*
 * Holds a named host address with an optional note and an enabled flag, where the note and flag
 * are set through setters after construction.
 */
package com.server.auditor.ssh.client.models;

public class HostEntry {
    private String name;
    private String note = null;

    private String address;
    /**
     * This boxed flag starts at false, and setEnabled accepts null, which isEnabled then returns.
     */
    private Boolean enabled = false;


    public HostEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getAddress() {
        return address;
    }

    public Boolean isEnabled() {  return enabled; }

    public void setNote(String note) {
        this.note = note;
    }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
