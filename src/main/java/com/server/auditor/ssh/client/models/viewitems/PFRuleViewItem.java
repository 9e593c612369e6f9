/*
 * Holds one port-forwarding rule as a list item built on Host. The full constructor stores the
 * rule's id, both hosts and ports, forward type and active flag, and getDescription passes the
 * five endpoint values to PFRulesDBAdapter to build the display text. Parceling goes only through
 * Host, so an item rebuilt from a Parcel has ruleId -1, active false, null hosts and forward type,
 * and ports of 0.
 */
package com.server.auditor.ssh.client.models.viewitems;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class PFRuleViewItem extends Host {

    public static final Parcelable.Creator<PFRuleViewItem> CREATOR = new Parcelable.Creator<PFRuleViewItem>() {
        @Override
        public PFRuleViewItem createFromParcel(Parcel in) {
            return new PFRuleViewItem(in);
        }

        @Override
        public PFRuleViewItem[] newArray(int size) {
            return new PFRuleViewItem[size];
        }
    };

    private long ruleId = -1;
    private boolean checked = false;
    private String localHost;

    private final boolean active;
    private String remoteHost;
    private int localPort;
    private String forwardType;
    private int remotePort;

    public PFRuleViewItem(Parcel in) {
        // active is final, so this constructor must assign it; nothing rule-specific is read from
        // the Parcel, so false is used.
        super(in);
        active = false;
    }

    public PFRuleViewItem(String label, SshProperties sshProperties, String tags, long ruleId, String localHost, String remoteHost, int localPort, String forwardType, int remotePort, boolean active) {
        // Passes an empty string and three nulls for the other Host constructor arguments, so only
        // the label, SSH properties and tags come from the rule.
        super("", label, sshProperties, null, null, null, tags);

        this.ruleId = ruleId;
        this.localHost = localHost;
        this.remoteHost = remoteHost;
        this.localPort = localPort;
        this.forwardType = forwardType;
        this.remotePort = remotePort;
        this.active = active;
    }

    public long getRuleId() {
        return ruleId;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getLocalHost() {
        return localHost;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return PFRulesDBAdapter.makeDescriptionString(localHost, remoteHost, localPort, forwardType, remotePort);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only Host's data; the rule fields are left out, which matches the Parcel
        // constructor reading back only through super.
        super.writeToParcel(dest, flags);
    }

}
