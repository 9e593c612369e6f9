/*
 * Sort key (size or name) combined with hiding or showing dot-files.
 */
package com.valmenex.terminal.transport.base.types;

public enum SortOrder {
    Size_hide, Size_show,
    Abc_hide, Abc_show
}
