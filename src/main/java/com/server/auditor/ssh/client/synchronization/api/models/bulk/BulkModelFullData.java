/*
 * Gson target for the answer to a bulk sync, with one public list per object type plus the
 * deletions and the server time. Every list starts empty, so a type the server leaves out of the
 * JSON reads as an empty list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a bulk sync: the server's time of this sync, the objects changed on the server (or
 * all of them on a first sync) and the server ids deleted there.
 */
public class BulkModelFullData {

    /**
     * Filled from the server's "now" key, under the field name lastSync.
     */
    @Expose
    @SerializedName("now")
    public String lastSync;

    /**
     * The initializer runs when Gson builds the object with the implicit no-arg constructor. An
     * absent key keeps this empty list; only an explicit JSON null makes it null.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<SshKeyFullData> sshKeys = new ArrayList<>();

    /**
     * The JSON name is identity_set, although the field is named sshIdentities.
     */
    @Expose
    @SerializedName("identity_set")
    public List<IdentityFullData> sshIdentities = new ArrayList<>();

    @Expose
    @SerializedName("sshconfig_set")
    public List<SshConfigFullData> sshConfigs = new ArrayList<>();

    @Expose
    @SerializedName("telnetconfig_set")
    public List<TelnetConfigFullData> telnetConfigs = new ArrayList<>();

    @Expose
    @SerializedName("group_set")
    public List<GroupFullData> groups = new ArrayList<>();

    @Expose
    @SerializedName("host_set")
    public List<HostFullData> hosts = new ArrayList<>();

    /**
     * Port-forwarding rules under pfrule_set, the same key as in the request.
     */
    @Expose
    @SerializedName("pfrule_set")
    public List<RuleFullData> pfRules = new ArrayList<>();

    @Expose
    @SerializedName("tag_set")
    public List<TagFullData> tags = new ArrayList<>();

    /**
     * Each link carries its tag and host as server references; see TagHostFullData.
     */
    @Expose
    @SerializedName("taghost_set")
    public List<TagHostFullData> tagHosts = new ArrayList<>();

    @Expose
    @SerializedName("snippet_set")
    public List<SnippetFullData> snippets = new ArrayList<>();

    /**
     * Starts as an empty DeleteSet, so a missing delete_sets key gives empty lists, not null.
     */
    @Expose
    @SerializedName("delete_sets")
    public DeleteSet deleteSet = new DeleteSet();
}
