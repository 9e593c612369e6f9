/*
 * Gson request body for a bulk sync. The JSON names here (host_set, sshconfig_set and so on) are
 * the same keys used by BulkModelFullData and DeleteSet, so the three classes must be kept in step
 * when a type is added. Only @Expose fields are written when Gson is set to require the
 * annotation.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.List;

/**
 * Body of a bulk sync request: the locally changed objects of every type, the deleted server ids
 * and the time of the last sync. A reference written "&lt;set&gt;/&lt;local id&gt;" points at an
 * object sent in the list of that name.
 */
public class BulkModel {

    /**
     * Sent as is_first_sync; the answer to a first sync carries all objects, not only the changed
     * ones.
     */
    @Expose
    @SerializedName("is_first_sync")
    private boolean mIsFirstSync;

    /**
     * Hosts built by HostBulkApiAdapter, each keyed by "local_id" or "id" depending on whether the
     * server already knows it.
     */
    @Expose
    @SerializedName("host_set")
    private List<HostBulk> mHosts;

    @Expose
    @SerializedName("sshconfig_set")
    private List<SshConfigBulk> mSshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    private List<TelnetConfigBulk> mTelnetConfigs;

    @Expose
    @SerializedName("snippet_set")
    private List<SnippetBulk> mSnippets;

    /**
     * SSH keys use the JSON name sshkeycrypt_set, not sshkey_set.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    private List<SshKeyBulk> mSshKeys;

    @Expose
    @SerializedName("group_set")
    private List<GroupBulk> mGroups;

    @Expose
    @SerializedName("tag_set")
    private List<Tag> mTags;

    /**
     * Tag links from TagHostBulkApiAdapter, which already leaves out links of hosts deleted on
     * this device.
     */
    @Expose
    @SerializedName("taghost_set")
    private List<TagHostBulk> mTagHosts;

    @Expose
    @SerializedName("pfrule_set")
    private List<RuleBulk> mRules;

    @Expose
    @SerializedName("identity_set")
    private List<IdentityBulk> mIdentities;

    /**
     * Server ids deleted on this device; the same DeleteSet type also comes back in the answer.
     */
    @Expose
    @SerializedName("delete_sets")
    private DeleteSet mDeleteSet;

    /**
     * Sync time as a string; the answer's "now" field is where the client receives the server's
     * time of a sync.
     */
    @Expose
    @SerializedName("last_synced")
    private String mLastSynced;

    /**
     * Stores every list as given, without copying it. A null argument stays null and is left out
     * of the JSON unless the Gson instance writes nulls.
     */
    public BulkModel(boolean isFirstSync, List<HostBulk> hosts, List<SshConfigBulk> sshConfigs,
                     List<TelnetConfigBulk> telnetConfigs, List<SnippetBulk> snippets, List<SshKeyBulk> sshKeys,
                     List<GroupBulk> groups, List<Tag> tags, List<TagHostBulk> tagHosts, List<RuleBulk> rules,
                     List<IdentityBulk> identities, DeleteSet deleteSet, String lastSynced) {
        mIsFirstSync = isFirstSync;
        mHosts = hosts;
        mSshConfigs = sshConfigs;
        mTelnetConfigs = telnetConfigs;
        mSnippets = snippets;
        mSshKeys = sshKeys;
        mGroups = groups;
        mTags = tags;
        mTagHosts = tagHosts;
        mRules = rules;
        mIdentities = identities;
        mDeleteSet = deleteSet;
        mLastSynced = lastSynced;
    }
}
