/*
 * Lazily builds and caches one instance each of the content-provider database adapters, the sync
 * API and bulk adapters layered on them, and a few platform handles, all reached through the
 * application context captured when the singleton is constructed. Every DB adapter is built on the
 * shared resolver from getContentResolver. Every API or bulk adapter is built from the cached DB
 * adapter getters, so adapters for the same entity share one underlying DB adapter object. Nothing
 * is created until its getter is first called: each getter checks its field for null, fills it,
 * then returns it. No field is ever reset, so a cached object lives as long as the registry.
 */
package com.server.auditor.ssh.client.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDatesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LocalConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.encryption.MasterPasswordDialog;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TelnetConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkRemote;

import java.io.File;
import java.io.IOException;

public class AdapterRegistry {

    /**
     * Application context captured once in the constructor; the resolver, resources, preferences,
     * cache directory, package info and sync helper are all obtained through it.
     */
    private final Context context;

    /**
     * Default preferences of the application context, cached on the first getSharedPreferences
     * call.
     */
    private SharedPreferences sharedPreferences;

    private ContentResolver contentResolver;
    private Resources resources;

    /**
     * DB adapter caches; each stays null until its getter runs, and all of them wrap the same
     * resolver instance.
     */
    private HostsDBAdapter hostsDBAdapter;
    private SshKeyDBAdapter sshKeyDBAdapter;
    private SshConfigDBAdapter sshConfigDBAdapter;
    private TelnetConfigDBAdapter telnetConfigDBAdapter;
    private IdentityDBAdapter identityDBAdapter;
    private SnippetDBAdapter snippetDBAdapter;
    private GroupDBAdapter groupDBAdapter;
    private TagDBAdapter tagDBAdapter;

    /**
     * Shared by the port-forwarding API adapter and the rule bulk adapter.
     */
    private PFRulesDBAdapter pfRulesDBAdapter;

    private HistoryDBAdapter historyDBAdapter;
    private HistoryDatesDBAdapter historyDatesDBAdapter;

    /**
     * API adapter caches, each wrapping the matching cached DB adapter; the port-forwarding one
     * wraps both the hosts and the rules DB adapters.
     */
    private HostsApiAdapter hostsApiAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;
    private PFApiAdapter pfApiAdapter;
    private SshConfigApiAdapter sshConfigApiAdapter;
    private IdentityApiAdapter identityApiAdapter;
    private TelnetConfigApiAdapter telnetConfigApiAdapter;
    private SnippetApiAdapter snippetApiAdapter;
    private GroupApiAdapter groupApiAdapter;
    private TagApiAdapter tagApiAdapter;

    /**
     * Filled by getSyncCoordinator using whatever helper the first caller passes.
     */
    private HostManager syncCoordinator;
    private SyncServiceHelper syncServiceHelper;

    /**
     * Bulk adapters pair a DB adapter with a local and a remote bulk creator. This field has the
     * HostBulkApiAdapter type, while its getter returns it as the generic base type.
     */
    private HostBulkApiAdapter hostBulkApiAdapter;
    private BulkApiAdapter<SshKeyBulk, SshKeyDBModel> sshKeyBulkApiAdapter;
    private BulkApiAdapter<RuleBulk, RuleDBModel> ruleBulkApiAdapter;
    private BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> telnetConfigBulkApiAdapter;
    private BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> sshConfigBulkApiAdapter;
    private BulkApiAdapter<IdentityBulk, IdentityDBModel> identityBulkApiAdapter;
    private BulkApiAdapter<SnippetBulk, SnippetDBModel> snippetBulkApiAdapter;
    private BulkApiAdapter<GroupBulk, GroupDBModel> groupBulkApiAdapter;
    private BulkApiAdapter<Tag, TagDBModel> tagBulkApiAdapter;
    private BulkApiAdapter<TagHostBulk, TagHostDBModel> tagHostBulkApiAdapter;

    private TagHostDBAdapter tagHostDBAdapter;
    private ShortcutsTrainDBAdapter shortcutsTrainDBAdapter;
    private LocalConfigDBAdapter localConfigDBAdapter;

    private TagHostApiAdapter tagHostApiAdapter;

    /**
     * Device and app identifiers, cached on first successful lookup.
     */
    private String androidId;
    private String appVersion;

    /**
     * Single registry instance, created on the first getInstance call.
     */
    private static volatile AdapterRegistry instance;

    /**
     * Private, so getInstance is the only way to obtain a registry. The application context must
     * already be available here, because it is read once and kept for every later lookup.
     */
    private AdapterRegistry() {
        context = TermiusApplication.getAppContext();
    }

    /**
     * Creates the registry the first time it is called and returns that same object on every later
     * call.
     */
    public static AdapterRegistry getInstance() {
        if (instance == null) {
            instance = new AdapterRegistry();
        }

        return instance;
    }

    /**
     * The resolver every DB adapter here is built on; it is also used for the device identifier
     * lookup.
     */
    public ContentResolver getContentResolver() {
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }

        return contentResolver;
    }

    public Resources getResources() {
        if (resources == null) {
            resources = context.getResources();
        }

        return resources;
    }

    /**
     * Like the other DB adapter getters, this builds the adapter over the shared resolver on first
     * use. The hosts API adapter, the port-forwarding adapter, and the host and tag-host bulk
     * adapters all reuse this one instance.
     */
    public HostsDBAdapter getHostsDBAdapter() {
        if (hostsDBAdapter == null) {
            hostsDBAdapter = new HostsDBAdapter(getContentResolver());
        }

        return hostsDBAdapter;
    }

    /**
     * Created on demand by getPFApiAdapter and getRuleBulkAdapter as well as by direct callers.
     */
    public PFRulesDBAdapter getPFRulesDBAdapter() {
        if (pfRulesDBAdapter == null) {
            pfRulesDBAdapter = new PFRulesDBAdapter(getContentResolver());
        }

        return pfRulesDBAdapter;
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        if (sshKeyDBAdapter == null) {
            sshKeyDBAdapter = new SshKeyDBAdapter(getContentResolver());
        }

        return sshKeyDBAdapter;
    }

    /**
     * The sync keys and salts kept by SessionStorage are read from and committed to this
     * preferences instance.
     */
    public SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return sharedPreferences;
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        if (sshConfigDBAdapter == null) {
            sshConfigDBAdapter = new SshConfigDBAdapter(getContentResolver());
        }

        return sshConfigDBAdapter;
    }

    public LocalConfigDBAdapter getLocalConfigDBAdapter() {
        if (localConfigDBAdapter == null) {
            localConfigDBAdapter = new LocalConfigDBAdapter(getContentResolver());
        }

        return localConfigDBAdapter;
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        if (telnetConfigDBAdapter == null) {
            telnetConfigDBAdapter = new TelnetConfigDBAdapter(getContentResolver());
        }

        return telnetConfigDBAdapter;
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        if (identityDBAdapter == null) {
            identityDBAdapter = new IdentityDBAdapter(getContentResolver());
        }

        return identityDBAdapter;
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        if (snippetDBAdapter == null) {
            snippetDBAdapter = new SnippetDBAdapter(getContentResolver());
        }

        return snippetDBAdapter;
    }

    public GroupDBAdapter getGroupDBAdapter() {
        if (groupDBAdapter == null) {
            groupDBAdapter = new GroupDBAdapter(getContentResolver());
        }

        return groupDBAdapter;
    }

    /**
     * Only the helper from the first call is used. Later calls return the existing coordinator
     * unchanged, even when a different helper is passed. getSyncServiceHelper is not consulted, so
     * callers must supply the helper themselves.
     */
    public HostManager getSyncCoordinator(SyncServiceHelper helper) {
        if (syncCoordinator == null) {
            syncCoordinator = new HostManager(helper);
        }

        return syncCoordinator;
    }

    /**
     * Not cached: a new File for the same path in the app cache directory is built on every call.
     */
    public File getKnownHostsFile() {
        File knownHosts;
        File cacheDir = this.context.getCacheDir();
        knownHosts = new File(cacheDir, "known_hosts.txt");
        // Creates the file empty only when it is absent. If creation throws, the stack trace is
        // printed and the File is still returned, so the path may not exist on disk.
        if (!knownHosts.exists()) {
            try {
                knownHosts.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return knownHosts;
    }

    /**
     * Not cached: every call wraps the given context, which may be an activity rather than the
     * application context, in a new MasterPasswordDialog.
     */
    public MasterPasswordDialog getContextHelper(Context aActivity){
        return new MasterPasswordDialog(aActivity);
    }

    /**
     * Built from the application context and cached; this instance is independent of the helper
     * passed to getSyncCoordinator.
     */
    public SyncServiceHelper getSyncServiceHelper() {
        if (syncServiceHelper == null) {
            syncServiceHelper = new SyncServiceHelper(context);
        }
        return syncServiceHelper;
    }

    /**
     * Wraps the same hosts DB adapter instance that the host bulk adapter and the port-forwarding
     * adapter use.
     */
    public HostsApiAdapter getHostsApiAdapter() {
        if (hostsApiAdapter == null) {
            hostsApiAdapter = new HostsApiAdapter(getHostsDBAdapter());
        }

        return hostsApiAdapter;
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        if (sshKeyApiAdapter == null) {
            sshKeyApiAdapter = new SshKeyApiAdapter(getSshKeyDBAdapter());
        }

        return sshKeyApiAdapter;
    }

    /**
     * Needs both the hosts and the rules DB adapters, so the first call here creates both of them
     * if they do not exist yet.
     */
    public PFApiAdapter getPFApiAdapter() {
        if (pfApiAdapter == null) {
            pfApiAdapter = new PFApiAdapter(getHostsDBAdapter(), getPFRulesDBAdapter());
        }

        return pfApiAdapter;
    }

    public SshConfigApiAdapter getSshConfigApiAdapter() {
        if (sshConfigApiAdapter == null) {
            sshConfigApiAdapter = new SshConfigApiAdapter(getSshConfigDBAdapter());
        }
        return sshConfigApiAdapter;
    }

    public IdentityApiAdapter getIdentityApiAdapter() {
        if (identityApiAdapter == null) {
            identityApiAdapter = new IdentityApiAdapter(getIdentityDBAdapter());
        }

       return identityApiAdapter;
    }

    public TelnetConfigApiAdapter getTelnetConfigApiAdapter() {
        if (telnetConfigApiAdapter == null) {
            telnetConfigApiAdapter = new TelnetConfigApiAdapter(getTelnetConfigDBAdapter());
        }

        return telnetConfigApiAdapter;
    }

    public SnippetApiAdapter getSnippetApiAdapter() {
        if (snippetApiAdapter == null) {
            snippetApiAdapter = new SnippetApiAdapter(getSnippetDBAdapter());
        }
        return snippetApiAdapter;
    }

    public GroupApiAdapter getGroupApiAdapter() {
        if (groupApiAdapter == null) {
            groupApiAdapter = new GroupApiAdapter(getGroupDBAdapter());
        }
        return groupApiAdapter;
    }

    /**
     * The history and history-date adapters are separate cached objects built over the same
     * resolver.
     */
    public HistoryDBAdapter getHistoryDBAdapter() {
        if (historyDBAdapter == null) {
            historyDBAdapter = new HistoryDBAdapter(getContentResolver());
        }

        return historyDBAdapter;
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        if (shortcutsTrainDBAdapter == null) {
            shortcutsTrainDBAdapter = new ShortcutsTrainDBAdapter(getContentResolver());
        }

        return shortcutsTrainDBAdapter;
    }

    public HistoryDatesDBAdapter getHistoryDatesDBAdapter() {
        if (historyDatesDBAdapter == null) {
            historyDatesDBAdapter = new HistoryDatesDBAdapter(getContentResolver());
        }

        return historyDatesDBAdapter;
    }

    /**
     * Pairs the group DB adapter with the local and remote bulk creators. The snippet, identity,
     * SSH config, telnet config, rule, key and tag bulk getters below follow the same shape for
     * their own entity.
     */
    public BulkApiAdapter<GroupBulk, GroupDBModel> getGroupBulkAdapter() {
        if (groupBulkApiAdapter == null) {
            groupBulkApiAdapter = new BulkApiAdapter<GroupBulk, GroupDBModel>(
                    getGroupDBAdapter(),
                    GroupBulkLocal.BULK_CREATOR,
                    GroupBulkRemote.BULK_CREATOR);
        }
        return groupBulkApiAdapter;
    }

    public BulkApiAdapter<SnippetBulk, SnippetDBModel> getSnippetBulkAdapter() {
        if (snippetBulkApiAdapter == null) {
            snippetBulkApiAdapter = new BulkApiAdapter<SnippetBulk, SnippetDBModel>(
                    getSnippetDBAdapter(),
                    SnippetBulkLocal.BULK_CREATOR,
                    SnippetBulkRemote.BULK_CREATOR);
        }
        return snippetBulkApiAdapter;
    }

    public BulkApiAdapter<IdentityBulk, IdentityDBModel> getIdentityBulkAdapter() {
        if (identityBulkApiAdapter == null) {
            identityBulkApiAdapter = new BulkApiAdapter<IdentityBulk, IdentityDBModel>(
                    getIdentityDBAdapter(),
                    IdentityBulkLocal.BULK_CREATOR,
                    IdentityBulkRemote.BULK_CREATOR);
        }
        return identityBulkApiAdapter;
    }

    public BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> getSshConfigBulkAdapter() {
        if (sshConfigBulkApiAdapter == null) {
            sshConfigBulkApiAdapter = new BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel>(
                    getSshConfigDBAdapter(),
                    SshConfigBulkLocal.BULK_CREATOR,
                    SshConfigBulkRemote.BULK_CREATOR);
        }
        return sshConfigBulkApiAdapter;
    }

    public BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> getTelnetConfigBulkAdapter() {
        if (telnetConfigBulkApiAdapter == null) {
            telnetConfigBulkApiAdapter = new BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel>(
                    getTelnetConfigDBAdapter(),
                    TelnetConfigBulkLocal.BULK_CREATOR,
                    TelnetConfigBulkRemote.BULK_CREATOR);
        }
        return telnetConfigBulkApiAdapter;
    }

    /**
     * The rule bulk adapter reuses the same rules DB adapter that the port-forwarding API adapter
     * wraps.
     */
    public BulkApiAdapter<RuleBulk, RuleDBModel> getRuleBulkAdapter() {
        if (ruleBulkApiAdapter == null) {
            ruleBulkApiAdapter = new BulkApiAdapter<RuleBulk, RuleDBModel>(
                    getPFRulesDBAdapter(),
                    RuleBulkLocal.BULK_CREATOR,
                    RuleBulkRemote.BULK_CREATOR);
        }
        return ruleBulkApiAdapter;
    }


    public BulkApiAdapter<SshKeyBulk, SshKeyDBModel> getSshKeyBulkAdapter() {
        if (sshKeyBulkApiAdapter == null) {
            sshKeyBulkApiAdapter = new BulkApiAdapter<SshKeyBulk, SshKeyDBModel>(
                    getSshKeyDBAdapter(),
                    SshKeyBulkLocal.BULK_CREATOR,
                    SshKeyBulkRemote.BULK_CREATOR);
        }
        return sshKeyBulkApiAdapter;
    }


    /**
     * Built as HostBulkApiAdapter but returned as the generic bulk type. Any behaviour that
     * subclass overrides still applies to callers that see only the base type.
     */
    public BulkApiAdapter<HostBulk, HostDBModel> getHostBulkAdapter() {
        if (hostBulkApiAdapter == null) {
            hostBulkApiAdapter = new HostBulkApiAdapter(
                    getHostsDBAdapter(),
                    HostBulkLocal.BULK_CREATOR,
                    HostBulkRemote.BULK_CREATOR);
        }
        return hostBulkApiAdapter;
    }

    public BulkApiAdapter<Tag, TagDBModel> getTagBulkAdapter() {
        if (tagBulkApiAdapter == null) {
            tagBulkApiAdapter = new BulkApiAdapter<Tag, TagDBModel>(
                    getTagDBAdapter(),
                    TagBulkLocal.BULK_CREATOR,
                    TagBulkRemote.BULK_CREATOR);
        }

        return tagBulkApiAdapter;
    }

    /**
     * Built as TagHostBulkApiAdapter with both the tag-host and hosts DB adapters. Calling this
     * therefore also creates the hosts adapter; the field is declared with the base type.
     */
    public BulkApiAdapter<TagHostBulk, TagHostDBModel> getTagHostBulkAdapter() {
        if (tagHostBulkApiAdapter == null) {
            tagHostBulkApiAdapter = new TagHostBulkApiAdapter(
                    getTagHostDBAdapter(),
                    getHostsDBAdapter(),
                    TagHostBulkLocal.BULK_CREATOR,
                    TagHostBulkRemote.BULK_CREATOR);
        }

        return tagHostBulkApiAdapter;
    }

    /**
     * Shares the tag DB adapter with getTagBulkAdapter; the DB getter is declared further down,
     * which is fine because it creates the adapter on demand.
     */
    public TagApiAdapter getTagApiAdapter() {
        if (tagApiAdapter == null) {
            tagApiAdapter = new TagApiAdapter(getTagDBAdapter());
        }

        return tagApiAdapter;
    }

    /**
     * Shares the tag-host DB adapter with getTagHostBulkAdapter.
     */
    public TagHostApiAdapter getTagHostApiAdapter() {
        if (tagHostApiAdapter == null) {
            tagHostApiAdapter = new TagHostApiAdapter(getTagHostDBAdapter());
        }

        return tagHostApiAdapter;
    }

    public TagDBAdapter getTagDBAdapter() {
        if (tagDBAdapter == null) {
            tagDBAdapter = new TagDBAdapter(getContentResolver());
        }

        return tagDBAdapter;
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        if (tagHostDBAdapter == null) {
            tagHostDBAdapter = new TagHostDBAdapter(getContentResolver());
        }

        return tagHostDBAdapter;
    }

    /**
     * Reads the device identifier through the shared resolver. A null result is not cached, so the
     * lookup repeats on the next call.
     */
    public String getAndroidId() {
        if (androidId == null) {
            androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    /**
     * Looks up this package's version name once and caches it; a null versionName is not cached,
     * so the lookup runs again on the next call.
     */
    public String getAppVersion() {
        if (appVersion == null) {
            PackageInfo packageInfo = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                // Flag 0 requests no optional package data; versionName is part of the basic
                // PackageInfo.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersion = packageInfo.versionName;
        }

        return appVersion;
    }
}
