/*
 * Side-panel fragment that pages between a snippets list and a command history list, using the
 * activity's shared tab layout as its tab strip. Callers set the tags, connection type and both
 * click listeners before onCreate, which hands them to the two child fragments. Once its view
 * exists it listens on the event bus, and each session switch decides again whether the last tab
 * is usable. A switch in its layout stores the "key_sidepanel_command_execute" preference that
 * SnippetPanelFactory reads to decide whether a chosen snippet is sent with a trailing newline.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.pager.TerminalPagerAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SnippetClickListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SessionInfo;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CommandsFragment extends Fragment implements PanelView {

    /**
     * List order sets tab order: snippets first and history last, so the last tab that updateTabs
     * toggles is the history page.
     */
    private List<PanelView> panels;
    private ScrollableViewPager pager;
    private SnippetsFragment firstPanel;
    private HistoryFragment secondPanel;
    private TabLayout tabLayout;
    private PageChangeListener pageListener;
    private List<String> tags;
    private SnippetClickListener onSnippetSelected;
    private SnippetClickListener onSnippetLongPressed;
    private ConnectionType connectionType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Listeners and tags are copied into the children only here, so setters called after
        // onCreate do not reach them.
        panels = new ArrayList<>(2);
        firstPanel = new SnippetsFragment();
        firstPanel.setOnSnippetClickListener(onSnippetSelected);
        secondPanel = new HistoryFragment();
        secondPanel.setOnSnippetClickListener(onSnippetLongPressed);
        secondPanel.setHistory(tags);
        panels.add(firstPanel);
        panels.add(secondPanel);
        super.onCreate(savedInstanceState);
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with unregister in onDestroyView, so session events arrive only while this view
        // exists.
        EventBusHolder.getEventBus().register(this);
        AppLogger.d("ConmmandsFragment", "onCreateView()");
        View val = inflater.inflate(R.layout.commands_fragment, container, false);
        pager = (ScrollableViewPager) val.findViewById(R.id.commands_pager);
        TerminalPagerAdapter adapter = new TerminalPagerAdapter(getChildFragmentManager());
        adapter.setTabs(panels);
        pager.setAdapter(adapter);
        // The tab layout belongs to the activity, not to this fragment's layout;
        // setupWithViewPager builds one tab per adapter page.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);

        final SwitchCompat executionSwitcher = (SwitchCompat) val.findViewById(R.id.execution_switcher);
        final SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
        // Same key and default (true) as the check in SnippetPanelFactory.executeSnippet.
        executionSwitcher.setChecked(preferences.getBoolean("key_sidepanel_command_execute", true));
        executionSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean("key_sidepanel_command_execute", b).apply();
            }
        });
        // Runs after setupWithViewPager so the tab views it inspects already exist.
        updateTabs();
        return val;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pager != null) {
            // A fresh listener is added on each start and removed in onStop, so listeners do not
            // pile up across restarts.
            pageListener = new PageChangeListener();
            pager.addOnPageChangeListener(pageListener);
        }
        // The shared tab layout is visible only between onStart and onStop.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    // The last tab is only usable for SSH connections
    private void updateTabs(){
        // Relies on the TabLayout's first child holding the tab views; with fewer than two tabs or
        // a null connection type nothing changes.
        if(tabLayout.getChildCount() > 0){
            ViewGroup root = (ViewGroup)tabLayout.getChildAt(0);
            if(root.getChildCount() > 1) {
                View tab = root.getChildAt(root.getChildCount() - 1);
                if(connectionType != null) {
                    // Connection types other than ssh and telnet leave the tab as it was.
                    switch (connectionType) {
                        case ssh:
                            tab.setEnabled(true);
                            pager.unlockScroll();
                            break;
                        case telnet:
                            tab.setEnabled(false);
                            pager.lockScroll();
                            // Moving to the first page keeps the disabled history page from
                            // staying on screen.
                            pager.setCurrentItem(0, true);
                            break;
                    }
                }
            }
        }
    }

    @Subscribe
    public void onSessionSwitched(SessionInfo sessionInfo) {
        setConnectionType(sessionInfo.getConnection().getItem());
        updateTabs();
    }

    @Override
    public void onStop() {
        if(pager != null) {
            if(pageListener != null){
                pager.removeOnPageChangeListener(pageListener);
            }
        }
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }

    public void setOnSnippetSelected(SnippetClickListener onSnippetSelected) {
        this.onSnippetSelected = onSnippetSelected;
    }

    public void setOnSnippetLongPressed(SnippetClickListener onSnippetLongPressed) {
        this.onSnippetLongPressed = onSnippetLongPressed;
    }

    @Override
    public boolean dispatchAction(int direction) {
        // True only when a view exists and the pager can still move that way; on the last page,
        // for example, a positive direction gives false.
        return pager != null ? pager.canScrollHorizontally(direction) : false;
    }

    @Override
    public void refreshPanel() {
        // Only the history page is refreshed; the snippets page is left as it is.
        secondPanel.refresh();
    }

    @Override
    public int getTitleRes() {
        return R.string.snippets_title;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
    }

    /**
     * Refreshes the history page whenever any page is selected, so switching tabs shows the
     * current history.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            if(secondPanel != null){
                secondPanel.refresh();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }
    }
}
