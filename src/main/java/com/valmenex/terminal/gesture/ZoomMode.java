package com.valmenex.terminal.gesture;

/**
 * Zoom state machine states
 */
enum ZoomMode {
    /**
     * No zoom in progress
     */
    NONE,
    /**
     * Zoom in progress
     */
    ZOOM
}
