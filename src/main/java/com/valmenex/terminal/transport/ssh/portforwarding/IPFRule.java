/*
 * Describes one port-forwarding rule as a Parcelable, giving its id, type string, bound address,
 * host and two ports.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import android.os.Parcelable;

public interface IPFRule extends Parcelable {

    public abstract int getId();

    public abstract String getBoundAddress();

    public abstract String getHost();

    public abstract int getLocalPort();

    public abstract int getRemotePort();

    public abstract String getType();
}
