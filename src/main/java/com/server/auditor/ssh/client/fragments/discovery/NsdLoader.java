/*
 * Searches the local network by running one NsdHelper discovery per service type in turn: first
 * three built-in types, then any custom types read from the "dns_sd_services" preference. Each
 * type is searched for 3 s and then stopped, and after a 1 s gap the next type starts. When no
 * types remain, the caller's onDiscoveryStopped is called with an empty string. Every timed step
 * is posted on the supplied Handler with pendingToken, so stopFindingHosts can drop the whole
 * remaining sequence at once.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

@TargetApi(16)
public class NsdLoader {
    /**
     * Built-in types, searched first and in this order.
     */
    private static final Collection<String> DEFAULT_SERVICE_TYPES = new ArrayList<>();

    static {
        DEFAULT_SERVICE_TYPES.add("_ssh._tcp");
        DEFAULT_SERVICE_TYPES.add("_workstation._tcp");
        DEFAULT_SERVICE_TYPES.add("_telnet._tcp");
    }

    private final Handler handler;
    private final NsdHelper nsdHelper;
    /**
     * Parsed once in the constructor; a later change to the preference is not seen by this
     * instance.
     */
    private final Collection<String> customServiceTypes = new ArrayList<>();
    /**
     * Tag attached to every posted Runnable so that removeCallbacksAndMessages removes exactly
     * these and nothing else on the handler.
     */
    private final Object pendingToken = new Object();

    public NsdLoader(Context context, Handler handler) {
        this.handler = handler;
        nsdHelper = new NsdHelper(context, handler);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String customs = settings.getString("dns_sd_services",  null);
        customServiceTypes.addAll(parseServiceTypes(customs));
    }

    /**
     * Null gives an empty list. Otherwise all whitespace is removed, the text is split on commas,
     * and each entry gets a leading underscore and a "._tcp" suffix unless it already ends in
     * "._tcp" or "._udp". For example, " ftp, _http._udp" becomes "ftp,_http._udp", which yields
     * "_ftp._tcp" and "_http._udp".
     */
    private Collection<String> parseServiceTypes(String customs) {
        Collection<String> collection = new ArrayList<>();
        if (customs != null) {
            customs = customs.replaceAll("\\s", "");
            String[] customTypes = customs.split(",");
            for (String customType : customTypes) {
                if (!customType.startsWith("_")) {
                    customType = "_" + customType;
                }
                if (!customType.endsWith("._tcp") && !customType.endsWith("._udp")) {
                    customType = customType + "._tcp";
                }
                collection.add(customType);
            }
        }
        return collection;
    }

    /**
     * Builds a fresh deque on each call, with defaults before custom types. Duplicates are not
     * removed, so a type in both lists is searched twice. Below API 16 the call only logs, and the
     * listener is never called.
     */
    public void findLanHosts(final NsdManager.DiscoveryListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            Deque<String> services = new LinkedList<>();
            services.addAll(DEFAULT_SERVICE_TYPES);
            services.addAll(customServiceTypes);
            discoverNextType(listener, services);
        } else {
            AppLogger.debug("NsdLoader", "findLanHosts is unavailable because of low android API version");
        }
    }

    /**
     * pop needs a non-empty deque: findLanHosts always supplies the three defaults, and
     * scheduleDiscovery calls back here only when types is not empty.
     */
    private void discoverNextType(NsdManager.DiscoveryListener listener, Deque<String> types) {
        nsdHelper.startDiscovery(listener, types.pop());
        final int SERVICE_SEARCH_TIME_MILLIS = 3000;
        scheduleDiscovery(listener, types, SERVICE_SEARCH_TIME_MILLIS);
    }

    private void scheduleDiscovery(final NsdManager.DiscoveryListener listener,
                                   final Deque<String> types,
                                   int millis) {

        // postAtTime with uptimeMillis plus the delay acts like a delayed post, but it carries
        // pendingToken so the post can be cancelled.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                nsdHelper.stopDiscovery();
                if (!types.isEmpty()) {
                    final int BETWEEN_SEARCHES_DELAY_MILLIS = 1000;
                    scheduleNext(BETWEEN_SEARCHES_DELAY_MILLIS);
                } else {
                    // Marks the end of the whole sequence. NsdHelper's internal listener only logs
                    // per-type stops, so this is the only onDiscoveryStopped the caller receives.
                    listener.onDiscoveryStopped("");
                }

            }

            private void scheduleNext(int delay) {
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        // Starting the next type posts its own 3 s stop. With no custom types, a
                        // full run takes about 3+1+3+1+3 = 11 s.
                        discoverNextType(listener, types);
                    }
                }, pendingToken, SystemClock.uptimeMillis() + delay);
            }
        }, pendingToken, SystemClock.uptimeMillis() + millis);
    }

    /**
     * Cancels the current search and any pending handler posts for the remaining types.
     */
    public void stopFindingHosts() {
        // Removes both a pending stop and a pending next start, then stops the current search. On
        // this path the listener gets no onDiscoveryStopped.
        handler.removeCallbacksAndMessages(pendingToken);
        nsdHelper.stopDiscovery();
    }
}
