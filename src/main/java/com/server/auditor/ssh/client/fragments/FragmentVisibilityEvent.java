/*
 * Carries one final boolean, set at construction and never changed, from the poster to whoever
 * receives it.
 */
package com.server.auditor.ssh.client.fragments;

/**
 * Posted on the event bus when a full-screen fragment shows (false) or leaves (true); the main
 * activity locks or unlocks its drawer from it.
 */
public class FragmentVisibilityEvent {
    public final boolean visible;

    public FragmentVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
