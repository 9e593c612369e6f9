/*
 * Wraps Android's NsdManager so that one DNS-SD service type is searched at a time. startDiscovery
 * stores the caller's listener, sets the discovering flag and registers a single internal
 * DiscoveryListener. Each found service is passed to resolveService, and only resolved services
 * reach the caller. Resolved and lost services are posted through the Handler given at
 * construction, so the caller's callbacks run on that handler's thread and not on NsdManager's
 * callback thread. Failed resolves are retried until stopDiscovery clears the flag.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import com.server.auditor.ssh.client.util.logging.AppLogger;

@TargetApi(16)
class NsdHelper {

    /**
     * Obtained once in the constructor; every discover, stop and resolve call goes through this
     * instance.
     */
    private final NsdManager nsdManager;
    /**
     * Replaced on each startDiscovery and read on the handler thread at delivery time.
     * stopDiscovery does not clear it, so a post that is already queued still reaches the last
     * listener that was set.
     */
    private NsdManager.DiscoveryListener userListener;

    /**
     * True between startDiscovery and stopDiscovery; resolve retries happen only while it is set.
     */
    private volatile boolean discovering;

    /**
     * The same listener object is passed to every discoverServices and stopServiceDiscovery call,
     * which is how stopDiscovery unregisters the running search without being told its type.
     */
    private final NsdManager.DiscoveryListener discoveryListener;

    NsdHelper(Context context, final Handler handler) {
        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                AppLogger.debug("NsdHelper", "Service discovery started");
            }

            // When the network service is discovered, you'll want to
            // pass it to resolveService to obtain
            // all of the service details you need.
            @Override
            public void onServiceFound(final NsdServiceInfo info) {
                AppLogger.debug("NsdHelper", "Service discovery success" + info);
                // A found service is reported to the caller only after resolution fills in its
                // host and port.
                nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        AppLogger.error("NsdHelper", "Resolve failed " + errorCode);
                        // Retry after a short pause, only while discovery is still running
                        if (!discovering) {
                            return;
                        }
                        try {
                            // Blocks the callback thread for 50 ms, then retries.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The flag is checked again after the pause because stopDiscovery may have
                        // run during the sleep; the retry reuses this same ResolveListener.
                        if (discovering) {
                            nsdManager.resolveService(serviceInfo, this);
                        }
                    }

                    @Override
                    public void onServiceResolved(final NsdServiceInfo info) {
                        AppLogger.info("NsdHelper", "Resolve Succeeded. " + info);

                        // The post moves delivery onto the handler's thread. userListener is read
                        // only when the Runnable runs, so it sees whichever listener is current at
                        // that moment.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (userListener != null) {
                                    userListener.onServiceFound(info);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceLost(final NsdServiceInfo serviceInfo) {
                AppLogger.error("NsdHelper", "service lost" + serviceInfo);
                // A lost service is forwarded unresolved, as NsdManager reported it, on the same
                // handler thread as found services.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userListener != null) {
                            userListener.onServiceLost(serviceInfo);
                        }
                    }
                });
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                AppLogger.info("NsdHelper", "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                AppLogger.error("NsdHelper", "Discovery failed: Error code:" + errorCode);
                // Unregisters the shared listener after a failed start; any exception from that
                // call is printed and dropped.
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                AppLogger.error("NsdHelper", "Discovery failed: Error code:" + errorCode);
                // Uses the same recovery as a failed start: one more stop attempt, with any
                // exception printed and dropped.
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The listener and flag are set before discoverServices so that callbacks from the new search
     * already see them. Any exception from discoverServices is swallowed, and the caller gets no
     * signal.
     */
    void startDiscovery(NsdManager.DiscoveryListener callback, String serviceType) {
        userListener = callback;
        discovering = true;
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {

        }
    }

    /**
     * Clearing the flag first stops pending resolve retries. Exceptions from stopServiceDiscovery
     * are swallowed, so repeated calls do not throw.
     */
    void stopDiscovery() {
        discovering = false;
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception e) {

        }
    }
}
