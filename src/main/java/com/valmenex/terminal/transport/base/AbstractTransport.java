/*
 * Base of the transport types: it fixes a session category at construction, keeps a Properties map
 * that setProperty fills, and declares start, stop, connection state and log access for concrete
 * transports.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.sessiontype.SessionType;

import java.util.Properties;

public abstract class AbstractTransport {

    private SessionType category;

    private Properties properties;

    protected AbstractTransport(SessionType category) {
        this.category = category;
        properties = new Properties();
    }

    public SessionType getCategory() {
        return category;
    }

    /**
     * Properties is a Hashtable, so a null key or value throws NullPointerException.
     */
    public <T> void setProperty(String key, T value) {
        properties.put(key, value);
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract boolean isConnected();

    public abstract TransportLog getLog();

}
