/*
 * copy draws highlighted text with handles; paste draws only a cursor.
 */
package com.valmenex.terminal.selection;

enum SelectionMode {
  copy, paste,
}
