/*
 * Handles the server's reply to a bulk sync request and always returns its HTTP code unchanged. It
 * acts only while a user is logged in. On 200 or 201 it saves the server's lastSync time to
 * SharedPreferences and merges each entity list into local storage. On 400 with an error body it
 * tries to parse a BulkBadRequest into the caller's Bundle; if that conversion throws, it falls
 * back to reading just the server's "now" time from the error body. Both paths write the same
 * preference key, "Last Synced Time for bulk".
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequestWithNow;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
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
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeGroups;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeIdentities;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeRule;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippets;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshConfigs;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshKeys;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTagHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTags;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTelnetConfigs;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

class BulkResponseHandler {

    /**
     * Receives the normalized server time string written by the success path and the error path.
     */
    private SharedPreferences mSharedPreferences;

    BulkResponseHandler(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    /**
     * Codes other than 200, 201 and 400 are only returned. When logged out, nothing is read,
     * stored or merged. The Bundle is written only on the 400 path, and only under the key
     * "bad_request_error_model".
     */
    int handleBulkResponse(String action, Response<BulkModelFullData> response, Bundle bundle) {
            int code = response.code();
            if (SessionStorage.getInstance().isLoggedIn()) {

                // SimpleDateFormat is not thread-safe, so a new instance is made on each call
                // rather than shared. Locale.US keeps the digits and separators fixed whatever the
                // device language.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                    handleBulkBody(action, response, simpleDateFormat);

                } else if (code == HttpURLConnection.HTTP_BAD_REQUEST && response.errorBody() != null) {
                    try {
                        // The converter comes from the shared Retrofit instance, so the error body
                        // is decoded the same way as normal responses.
                        Converter<ResponseBody, BulkBadRequest> errorConverter =
                                RetrofitHelper.getRetrofit().responseBodyConverter(BulkBadRequest.class,
                                        new Annotation[0]);

                        BulkBadRequest errorModel = errorConverter.convert(response.errorBody());
                        // If the converter returns null, the Bundle is left untouched and nothing
                        // falls back.
                        if (errorModel != null) {
                            bundle.putParcelable("bad_request_error_model", errorModel);
                        }
                    } catch (Exception e2) {
                        // A conversion failure is logged, and the fallback then tries to record
                        // the server time from the same error body; its own failures are logged as
                        // well.
                        Crashlytics.logException(e2);
                        try {
                            handleErrorBody(response, simpleDateFormat);
                        } catch (IOException | ParseException e3) {
                            Crashlytics.logException(e3);
                        }
                    }
                }
            }

            return code;
    }

    private void handleBulkBody(String action, Response<BulkModelFullData> response, SimpleDateFormat simpleDateFormat) {
        // A null body means nothing is stored and nothing is merged, even though the code was 200
        // or 201.
        BulkModelFullData bulkModel = response.body();
        if (bulkModel != null) {
            try {
                String now = bulkModel.lastSync;
                // The server sends date and time joined by 'T'; replacing it with a space matches
                // the pattern. parse reads from the start and ignores trailing fractional seconds
                // or a zone suffix. lastSync must be non-null, because only ParseException is
                // caught here.
                Date serverTime = simpleDateFormat.parse(now.replace('T', ' '));

                long nowTime = serverTime.getTime();
                serverTime.setTime(nowTime);

                AppLogger.log("Sync", String.format("Now: %s", now));

                SharedPreferences.Editor ed = mSharedPreferences.edit();
                // Formatting with the same formatter turns the parsed value back into the plain
                // "yyyy-MM-dd HH:mm:ss" text, which apply() saves asynchronously.
                ed.putString("Last Synced Time for bulk", simpleDateFormat.format(serverTime)).apply();
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }

            // The merge runs even when the timestamp failed to parse, so entity data is still
            // applied without the sync time being updated.
            mergeFromBulk(action, bulkModel);
        }
    }

    /**
     * This is the fallback used when the full 400 model cannot be converted. It throws IOException
     * or ParseException to handleBulkResponse, which logs them. A null mNow would throw a
     * NullPointerException that neither catch covers.
     */
    private void handleErrorBody(Response<BulkModelFullData> response, SimpleDateFormat simpleDateFormat) throws IOException, ParseException {
        Converter<ResponseBody, BulkBadRequestWithNow> errorConverter =
                RetrofitHelper.getRetrofit().responseBodyConverter(BulkBadRequestWithNow.class,
                        new Annotation[0]);
        BulkBadRequestWithNow errorModelWithNow = errorConverter.convert(response.errorBody());

        if (errorModelWithNow != null) {
            String nowBadRequest = errorModelWithNow.mNow;
            Date serverTimeBadRequest = simpleDateFormat.parse(nowBadRequest.replace('T', ' '));

            long nowTimeBadRequest = serverTimeBadRequest.getTime();
            serverTimeBadRequest.setTime(nowTimeBadRequest);

            AppLogger.log("Sync", String.format("Now: %s", nowBadRequest));

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("Last Synced Time for bulk", simpleDateFormat.format(serverTimeBadRequest)).apply();
        }
    }

    private void mergeFromBulk(String action, BulkModelFullData bulkModel) {

        List<SshKeyFullData> keys = bulkModel.sshKeys;
        List<IdentityFullData> identities = bulkModel.sshIdentities;
        List<SshConfigFullData> configs = bulkModel.sshConfigs;
        List<TelnetConfigFullData> telnetConfigs = bulkModel.telnetConfigs;
        List<GroupFullData> groups = bulkModel.groups;
        List<HostFullData> hosts = bulkModel.hosts;
        List<RuleFullData> rules = bulkModel.pfRules;
        List<TagFullData> tags = bulkModel.tags;
        List<TagHostFullData> tagHosts = bulkModel.tagHosts;
        List<SnippetFullData> snippets = bulkModel.snippets;
        DeleteSet deleteSet = bulkModel.deleteSet;

        // FirstMerge is chosen only for "action_get_first_bulk". Every other action string, known
        // or not, ends up as DefaultMerge; the else-if branch assigns the value that is already
        // set.
        SyncIntentService.MergeType mergeType = SyncIntentService.MergeType.DefaultMerge;
        if (action.equals("action_get_first_bulk"))
            mergeType = SyncIntentService.MergeType.FirstMerge;
        else if (action.equals("action_get_bulk") || action.equals("action_put_bulk"))
            mergeType = SyncIntentService.MergeType.DefaultMerge;

        // Keys and identities are merged only when identity sync is on, which matches
        // BulkModelCreator sending them empty when it is off.
        if (SyncServiceHelper.isIdentitySynced()) {
            BulkMergeSshKeys bulkkeyMerge = new BulkMergeSshKeys();
            bulkkeyMerge.merge(keys, deleteSet, mergeType);

            BulkMergeIdentities identityMerge = new BulkMergeIdentities();
            identityMerge.merge(identities, deleteSet, mergeType);
        }

        // The mergers run in a fixed order: snippets, SSH configs, telnet configs, groups, hosts,
        // rules, tags, tag-hosts. Each one receives the whole DeleteSet and the same merge type.
        BulkMergeSnippets snippetMerge = new BulkMergeSnippets();
        snippetMerge.merge(snippets, deleteSet, mergeType);
        BulkMergeSshConfigs configMerge = new BulkMergeSshConfigs();
        configMerge.merge(configs, deleteSet, mergeType);
        BulkMergeTelnetConfigs telnetConfigsMerge = new BulkMergeTelnetConfigs();
        telnetConfigsMerge.merge(telnetConfigs,deleteSet,mergeType);

        BulkMergeGroups groupMerge = new BulkMergeGroups();
        groupMerge.merge(groups, deleteSet, mergeType);
        BulkMergeHosts hostMerge = new BulkMergeHosts();
        hostMerge.merge(hosts, deleteSet, mergeType);

        BulkMergeRule ruleMerge = new BulkMergeRule();
        ruleMerge.merge(rules, deleteSet, mergeType);

        BulkMergeTags tagMerge = new BulkMergeTags();
        tagMerge.merge(tags, deleteSet, mergeType);
        BulkMergeTagHosts tagHostMerge = new BulkMergeTagHosts();
        tagHostMerge.merge(tagHosts, deleteSet, mergeType);
    }
}
