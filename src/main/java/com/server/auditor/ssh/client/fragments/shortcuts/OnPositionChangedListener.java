/*
 * A callback that receives an int position when a position change is reported.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

interface OnPositionChangedListener {
    void onPositionChanged(int position);
}
