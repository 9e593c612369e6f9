/*
 * Selectable item that also carries a PFRuleViewItem, a ConnectionProperties value and an active
 * flag.
 */
package com.server.auditor.ssh.client.models.holders;

import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

public class PortForwardingRuleItem extends SelectableConnectionItem {

    public PFRuleViewItem rule;
    public ConnectionProperties activeProperties;
    public boolean active;
}
