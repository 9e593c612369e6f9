/*
 * Holds the server ids of deleted objects as Long lists, one per type, under the same JSON keys as
 * the object lists in BulkModel. The no-arg form starts with every list empty; the full
 * constructor replaces all ten lists at once.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Server ids of deleted objects, by type; sent with a bulk request and received with its answer.
 */
public class DeleteSet {

    /**
     * Server ids, not local ids; an object the server never knew has no id to put here.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<Long> sshKeys = new ArrayList<>();

    @Expose
    @SerializedName("taghost_set")
    public List<Long> tagHosts = new ArrayList<>();

    @Expose
    @SerializedName("identity_set")
    public List<Long> identities = new ArrayList<>();

    @Expose
    @SerializedName("host_set")
    public List<Long> hosts = new ArrayList<>();

    @Expose
    @SerializedName("sshconfig_set")
    public List<Long> sshConfigs = new ArrayList<>();

    @Expose
    @SerializedName("telnetconfig_set")
    public List<Long> telnetConfigs = new ArrayList<>();

    @Expose
    @SerializedName("snippet_set")
    public List<Long> snippets = new ArrayList<>();

    @Expose
    @SerializedName("pfrule_set")
    public List<Long> pfRules = new ArrayList<>();

    @Expose
    @SerializedName("group_set")
    public List<Long> groups = new ArrayList<>();

    @Expose
    @SerializedName("tag_set")
    public List<Long> tags = new ArrayList<>();

    /**
     * Used by Gson and by callers that fill lists one by one; every list is already an empty
     * ArrayList.
     */
    public DeleteSet() {
    }

    /**
     * Replaces every list with the one given, nulls included, so the empty-list defaults are lost
     * for null arguments. The argument order (keys, tag links, identities, hosts, SSH configs,
     * telnet configs, snippets, rules, groups, tags) follows no JSON order, so callers must match
     * it exactly.
     */
    public DeleteSet(List<Long> sshKeys, List<Long> tagHosts, List<Long> identities, List<Long> hosts,
                     List<Long> sshConfigs, List<Long> telnetConfigs, List<Long> snippets, List<Long> pfRules,
                     List<Long> groups, List<Long> tags) {
        this.sshKeys = sshKeys;
        this.tagHosts = tagHosts;
        this.identities = identities;
        this.hosts = hosts;
        this.sshConfigs = sshConfigs;
        this.telnetConfigs = telnetConfigs;
        this.snippets = snippets;
        this.pfRules = pfRules;
        this.groups = groups;
        this.tags = tags;
    }
}
