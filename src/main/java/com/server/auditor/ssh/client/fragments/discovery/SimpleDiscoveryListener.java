/*
 * A base DiscoveryListener that logs each lifecycle and lost-service callback and leaves
 * onServiceFound abstract, so a subclass has to implement only that method and may override the
 * rest. Used with NsdLoader, it receives found and lost services on the handler thread.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.server.auditor.ssh.client.util.logging.AppLogger;

@TargetApi(16)
public abstract class SimpleDiscoveryListener implements NsdManager.DiscoveryListener {
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        AppLogger.debug("SimpleDiscoveryListener", "onStartDiscoveryFailed() called with: " + "serviceType = [" + serviceType + "], errorCode = [" + errorCode + "]");
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        AppLogger.debug("SimpleDiscoveryListener", "onStopDiscoveryFailed() called with: " + "serviceType = [" + serviceType + "], errorCode = [" + errorCode + "]");

    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        AppLogger.debug("SimpleDiscoveryListener", "onDiscoveryStarted() called with: " + "serviceType = [" + serviceType + "]");
    }

    /**
     * When used with NsdLoader, this is called once with an empty service type after every type
     * has been searched, or not at all if stopFindingHosts cancels the run.
     */
    @Override
    public void onDiscoveryStopped(String serviceType) {
        AppLogger.debug("SimpleDiscoveryListener", "onDiscoveryStopped() called with: " + "serviceType = [" + serviceType + "]");
    }

    /**
     * NsdHelper forwards lost services here unresolved; by default they are only logged.
     */
    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        AppLogger.debug("SimpleDiscoveryListener", "onServiceLost() called with: " + "serviceInfo = [" + serviceInfo + "]");
    }
}
