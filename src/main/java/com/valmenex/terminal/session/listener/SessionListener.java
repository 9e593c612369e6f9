package com.valmenex.terminal.session.listener;

/**
 * Receives session events
 */
public interface SessionListener {

    /**
     * Fires on session connection
     */
    void onConnected();

    /**
     * Fires on session disconnection
     */
    void onDisconnected();

    /**
     * Fires on session error
     *
     * @param e Exception
     */
    void onError(Exception e);

    /**
     * Ready cb
     */
    void onReady();
    
}
