/*
 * Result screen for AWS imports: supplies the single- and multiple-host title resources and
 * forwards the import counts to ImportNotifier.
 */
package com.server.auditor.ssh.client.iaas.aws;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.ImportNotifier;
import com.server.auditor.ssh.client.iaas.base.fragments.ImportResultBaseFragment;

public class AwsImportResultFragment extends ImportResultBaseFragment {

    @Override
    protected int getSingleHostTitle() {
        return R.string.aws_imported_one_host;
    }

    @Override
    protected int getMultipleHostsTitle() {
        return R.string.aws_imported_many_hosts;
    }

    @Override
    protected void reportImportResult(String filter, String errorFilter, int hostsCount, int successfulImportHostsCount, int failedHostsCount) {
        ImportNotifier.reportImportedHosts(filter, successfulImportHostsCount);
        ImportNotifier.reportFailedHosts(errorFilter, failedHostsCount);
        ImportNotifier.reportHostsCount(hostsCount);
        // Integer division truncates the percentage. For example, 7 successes out of 9 hosts gives
        // 700 / 9 = 77.
        ImportNotifier.reportSuccessRate(successfulImportHostsCount * 100 / hostsCount);
    }
}
