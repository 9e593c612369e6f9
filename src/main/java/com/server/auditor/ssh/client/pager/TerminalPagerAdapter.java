/*
 * Supplies the terminal side panel tabs to a view pager, using each tab both as the page fragment
 * and as the source of its title. The tab list is empty until setTabs is called, which stores the
 * caller's list rather than a copy.
 */
package com.server.auditor.ssh.client.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each tab is both a PanelView and a Fragment; getItem() casts it, so a PanelView that is not a Fragment
 * throws.
 */
public class TerminalPagerAdapter extends FragmentStatePagerAdapter {
    private List<PanelView> tabs = new ArrayList<>(2);

    public TerminalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are looked up through the application context by each tab's string resource id,
        // so they follow the app's current locale.
        return TermiusApplication.getTermiusAppContext().getResources().getString(tabs.get(position).getTitleRes());
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) tabs.get(position);
    }


    @Override
    public int getCount() {
        return tabs.size();
    }

    public void setTabs(List<PanelView> tabs) {
        this.tabs = tabs;
    }
}
