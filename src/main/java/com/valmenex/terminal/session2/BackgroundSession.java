/*
 * Wraps a BackgroundTransport as a Background-type session. The constructor registers a callback
 * that turns the transport's open, close and error events into the base session's connected,
 * disconnected and error notifications. Its lifecycle hooks do nothing, and pump returns false.
 */
package com.valmenex.terminal.session2;

import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.events.listeners.DisconnectCallback;
import com.valmenex.terminal.transport.base.BackgroundTransport;

public class BackgroundSession extends Session2<BackgroundTransport> {
    
    private BackgroundTransport transport2; 
    private DisconnectCallback listener3;
    
    public BackgroundSession(BackgroundTransport custom) {
        super(SessionType.Background, custom);
        // The callback is kept in a field and handed to the transport, so transport events reach
        // the session through it.
        listener3 = (new DisconnectCallback()  {
            
            @Override
            public void onOpen() {
                notifyConnected();
            }
            
            @Override
            public void onClose() {
                notifyDisconnected();
            }
            
            @Override
            public void onError(Exception error) {
                notifyError(error);
            }
        });
        transport2 = custom;
        // Registering in the constructor means events that arrive before open are still relayed to
        // the session.
        transport2.setListener(listener3);
    }
    
    @Override
    protected void open() {
        // nothing to do
    }

    @Override
    protected boolean pump() throws Exception {
        return false;
    }
    
    @Override
    protected void onFailure(Exception e) {
        // A failure raised by the base session is reported the same way as a transport error:
        // through notifyError.
        notifyError(e);
    }

    @Override
    protected void prepare() throws Exception {
        // nothing to do
    }

    @Override
    protected void close() throws Exception {
        // nothing to do
    }
    
    /**
     * Returns the same transport instance the session was constructed with.
     */
    public BackgroundTransport getBackgroundTransport() {
        return transport2;
    }

}
