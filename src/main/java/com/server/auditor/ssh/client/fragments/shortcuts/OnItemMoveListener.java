/*
 * A callback that answers whether an item may move from one position to another.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

interface OnItemMoveListener {
    boolean canMove(int fromPosition, int toPosition);
}
