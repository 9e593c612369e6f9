/*
 * Holder passed from an import form to the result screen: a label, an address and tag titles, each
 * set once in the constructor.
 */
package com.server.auditor.ssh.client.iaas.base;

import java.util.List;

/**
 * A host found at a cloud provider: its label, address and the tags it is to get.
 */
public class ImportedHost {

    private final String label;
    private final String address;
    /**
     * Tag titles. The list is kept as passed, not copied.
     */
    private final List<String> tags;

    public ImportedHost(String label, String address, List<String> tags) {
        this.label = label;
        this.address = address;
        this.tags = tags;
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getTags() {
        return tags;
    }
}
