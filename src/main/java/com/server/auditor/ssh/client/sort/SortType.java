/*
 * Sort orders the sort menu offers, stored by constant name.
 */
package com.server.auditor.ssh.client.sort;

public enum SortType {
    ByName,
    ByDate
}
