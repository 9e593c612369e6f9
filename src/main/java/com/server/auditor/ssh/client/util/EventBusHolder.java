/*
 * Holds one EventBus instance, created at class load, which getEventBus returns on every call.
 */
package com.server.auditor.ssh.client.util;

public class EventBusHolder {

    private static org.greenrobot.eventbus.EventBus eventBus = new org.greenrobot.eventbus.EventBus();

    public static org.greenrobot.eventbus.EventBus getEventBus(){
        return eventBus;
    }

}
