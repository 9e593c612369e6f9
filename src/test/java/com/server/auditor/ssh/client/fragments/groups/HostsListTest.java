package com.server.auditor.ssh.client.fragments.groups;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.holders.ListItemViews;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: the hosts list with its groups, breadcrumb, search and sort; a tap connects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostsListTest {

    private MainScreen screen;

    /** Groups Prod > Web; hosts zulu (no group, saved first), alpha in Prod, a host without alias in Web. */
    @Before
    public void storeHostsAndStart() {
        MainScreen.freshProcess();
        GroupDBAdapter groups = AdapterRegistry.getInstance().getGroupDBAdapter();
        long prod = groups.add(new GroupDBModel("Prod"));
        GroupDBModel web = new GroupDBModel("Web");
        web.setParentGroupId(prod);
        long webId = groups.add(web);
        HostManager hosts = AdapterRegistry.getInstance().getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper());
        hosts.saveHost(new Host("10.0.0.26", "zulu", new SshProperties(), null, null, null));
        hosts.saveHost(new Host("10.0.0.1", "alpha", new SshProperties(), null, null, groups.getItemByLocalId(prod)));
        hosts.saveHost(new Host("db.example", "", new SshProperties(), null, null, groups.getItemByLocalId(webId)));
        screen = MainScreen.start();
    }

    @After
    public void closeSessions() {
        SessionManager.getInstance().closeAllSessions();
    }

    private List<String> breadcrumb() {
        LinearLayout path = (LinearLayout) screen.content().getView().findViewById(R.id.path_items_lin_lay);
        List<String> texts = new ArrayList<>();
        for (int i = 0; path.getParent() != null && i < path.getChildCount(); i++) {
            texts.add(((TextView) path.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void groupsOpenWithABreadcrumbAndBackOrTheRootHeaderLeaveThem() {
        // Groups come first; the top level lists every host, nested ones too.
        assertEquals(Arrays.asList("Prod", "alpha", "db.example", "zulu"), screen.rows());
        assertTrue(breadcrumb().isEmpty());

        screen.tap("Prod");
        assertEquals(Arrays.asList("Web", "alpha", "db.example"), screen.rows());
        screen.tap("Web");
        assertEquals(Arrays.asList("db.example"), screen.rows());
        assertEquals(Arrays.asList(screen.activity.getString(R.string.all_hosts), "❯", "Prod", "❯", "Web"), breadcrumb());

        screen.activity.onBackPressed();
        screen.frames();
        assertEquals(Arrays.asList("Web", "alpha", "db.example"), screen.rows());
        LinearLayout path = (LinearLayout) screen.content().getView().findViewById(R.id.path_items_lin_lay);
        path.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Prod", "alpha", "db.example", "zulu"), screen.rows());
        assertTrue(breadcrumb().isEmpty());
    }

    @Test
    public void searchFiltersByAliasOrAddressAndSortByDateKeepsTheSavingOrder() {
        MenuItem search = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("10.0.0", false);
        assertEquals(Arrays.asList("alpha", "zulu"), screen.rows());
        ((SearchView) search.getActionView()).setQuery("pr", false);
        assertEquals(Arrays.asList("Prod"), screen.rows());
        ((SearchView) search.getActionView()).setQuery("", false);
        search.collapseActionView();
        assertEquals(4, screen.rows().size());

        screen.menu(R.id.sort_type_by_date);
        assertEquals(Arrays.asList("Prod", "zulu", "alpha", "db.example"), screen.rows());
        assertEquals("ByDate", AdapterRegistry.getInstance().getSharedPreferences().getString("hosts_sort_type", null));
        screen.menu(R.id.sort_type_by_name);
        assertEquals(Arrays.asList("Prod", "alpha", "db.example", "zulu"), screen.rows());
    }

    @Test
    public void aTapOnAHostConnectsAndItsRowShowsTheOpenSession() {
        screen.tap("zulu");
        assertEquals(1, SessionManager.getInstance().getUsedHosts().size());
        assertEquals(1, AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemList(null).size());
        ListItemViews row = (ListItemViews) screen.row("zulu").getTag();
        assertEquals(View.VISIBLE, row.badge.getVisibility());
        assertEquals("1", row.badge.getText().toString());
        assertEquals(screen.activity.getString(R.string.active), row.description.getText().toString());
        assertFalse(((ListItemViews) screen.row("alpha").getTag()).badge.getVisibility() == View.VISIBLE);
    }
}
