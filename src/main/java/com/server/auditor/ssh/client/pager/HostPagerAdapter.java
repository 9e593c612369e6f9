/*
 * Serves a list of fragments to a view pager and names each page after the connection behind it.
 * getPageTitle casts the fragment at position 0 or 1 to SftpFileSystemFragment and reads its
 * ConnectResult. Until setFragments is called, the list is empty and the pager shows no pages.
 */
package com.server.auditor.ssh.client.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.server.auditor.ssh.client.transfer.ConnectResult;

import java.util.ArrayList;
import java.util.List;

public class HostPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = new ArrayList<>(2);

    public HostPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // LOCAL stays the title when the fragment has no ConnectResult and for any position past
        // 1.
        String title = "LOCAL";
        switch (position) {
            case 0:
                ConnectResult result = ((com.server.auditor.ssh.client.sftp.SftpFileSystemFragment)fragments.get(position)).getPresenter();
                if (result != null) {
                    // The connection's title wins when it is non-empty; otherwise its address is
                    // shown.
                    title = !TextUtils.isEmpty(result.getConnection().getTitle()) ? result.getConnection().getTitle() : result.getConnection().getAddress();
                }
                break;
            case 1:
                result = ((com.server.auditor.ssh.client.sftp.SftpFileSystemFragment)fragments.get(position)).getPresenter();
                if (result != null) {
                    title = !TextUtils.isEmpty(result.getConnection().getTitle()) ? result.getConnection().getTitle() : result.getConnection().getAddress();
                }
                break;
        }
        return title;
    }

    public void setFragments(List<Fragment> fragments) {
        // Keeps the caller's list itself, not a copy, so later changes to that list reach the
        // pager.
        this.fragments = fragments;
    }
}
