/*
 * Checks the hosts list against a fixed set of stored groups and hosts. It covers what each level
 * lists, the breadcrumb that tracks the open group, search by alias or address, sorting by name or
 * by last use, and connecting with a tap. The @Before method stores everything and starts the
 * screen, so each test begins at the top level. The @After method closes any session a test opened
 * so it does not carry into the next test.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.content.ContentValues;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.connections.ConnectionsFragment;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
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
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The hosts list with its groups, breadcrumb, search and sort; a tap connects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostsListTest {

    /**
     * Replaced by storeHostsAndStart before every test.
     */
    private MainScreen screen;

    /** Groups Prod > Web; hosts zulu (the test ssh host, no group, saved first), alpha in Prod, one without alias in Web. */
    @Before
    public void storeHostsAndStart() {
        MainScreen.freshProcess();
        GroupDBAdapter groups = AdapterRegistry.getInstance().getGroupDBAdapter();
        long prod = groups.add(new GroupDBModel("Prod"));
        GroupDBModel web = new GroupDBModel("Web");
        web.setParentGroupId(prod);
        long webId = groups.add(web);
        // Hosts are saved through the host manager from the registry, whose saveHost returns the
        // new local id used below to edit dates.
        HostManager hosts = AdapterRegistry.getInstance().getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper());
        // This host points at the SSH server named by the ssh.host, ssh.port, ssh.user and
        // ssh.password system properties, with fallbacks for host and port, so the tap test can
        // really connect.
        long zulu = hosts.saveHost(new Host(System.getProperty("ssh.host", "127.0.0.1"), "zulu", new SshProperties(
                Integer.valueOf(System.getProperty("ssh.port", "2222")), null, null, null,
                new Identity(System.getProperty("ssh.user"), System.getProperty("ssh.password"), null, false)), null, null, null));
        hosts.saveHost(new Host("10.0.0.1", "alpha", new SshProperties(), null, null, groups.getItemByLocalId(prod)));
        // The empty alias makes the list show this host by its address.
        long db = hosts.saveHost(new Host("db.example", "", new SshProperties(), null, null, groups.getItemByLocalId(webId)));
        // Saved in the same second or not: older interaction dates for zulu and db.example.
        ContentValues older = new ContentValues();
        // Explicit interaction dates make alpha, which keeps its save-time date, the latest used,
        // followed by zulu and then db.example; the sort-by-date test depends on this order.
        older.put("interaction_date", "2020-01-01 10:00:00");
        AdapterRegistry.getInstance().getHostsDBAdapter().editByLocalId(zulu, older);
        older.put("interaction_date", "2019-01-01 10:00:00");
        AdapterRegistry.getInstance().getHostsDBAdapter().editByLocalId(db, older);
        screen = MainScreen.start();
    }

    @After
    public void closeSessions() {
        SessionManager.getInstance().closeAllSessions();
    }

    /**
     * Returns the header text of every breadcrumb child in order, separators included, or an empty
     * list when the bar is absent.
     */
    private List<String> breadcrumb() {
        // The bar is taken off the screen at the top level.
        LinearLayout path = (LinearLayout) screen.content().getView().findViewById(R.id.path_items_lin_lay);
        List<String> texts = new ArrayList<>();
        for (int i = 0; path != null && i < path.getChildCount(); i++) {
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
        // Inside Prod the list shows Web and every host beneath Prod, including the one stored in
        // Web.
        assertEquals(Arrays.asList("Web", "alpha", "db.example"), screen.rows());
        screen.tap("Web");
        assertEquals(Arrays.asList("db.example"), screen.rows());
        // The breadcrumb starts with the all-hosts entry, and a separator child comes before each
        // level.
        assertEquals(Arrays.asList(screen.activity.getString(R.string.all_hosts), "❯", "Prod", "❯", "Web"), breadcrumb());

        screen.activity.onBackPressed();
        screen.frames();
        assertEquals(Arrays.asList("Web", "alpha", "db.example"), screen.rows());
        LinearLayout path = (LinearLayout) screen.content().getView().findViewById(R.id.path_items_lin_lay);
        // Clicking the first breadcrumb child, the all-hosts entry, returns straight to the top
        // level from any depth.
        path.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Prod", "alpha", "db.example", "zulu"), screen.rows());
        assertTrue(breadcrumb().isEmpty());
    }

    @Test
    public void searchFiltersByAliasOrAddressAndSortByDatePutsTheLatestUsedFirst() {
        MenuItem search = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("10.0", false);
        // Search matches addresses: only alpha's address contains this query.
        assertEquals(Arrays.asList("alpha"), screen.rows());
        ((SearchView) search.getActionView()).setQuery("pr", false);
        // Groups are matched by title as well, regardless of case, since the lowercase query finds
        // Prod.
        assertEquals(Arrays.asList("Prod"), screen.rows());
        ((SearchView) search.getActionView()).setQuery("", false);
        search.collapseActionView();
        // Clearing the query and collapsing the search brings back all four rows.
        assertEquals(4, screen.rows().size());

        screen.menu(R.id.sort_type_by_date);
        // The sort choice is kept in shared preferences under hosts_sort_type.
        assertEquals("ByDate", AdapterRegistry.getInstance().getSharedPreferences().getString("hosts_sort_type", null));
        // With date sorting, groups still come first, then hosts from the latest to the oldest
        // interaction.
        assertEquals(Arrays.asList("Prod", "alpha", "zulu", "db.example"), screen.rows());
        screen.menu(R.id.sort_type_by_name);
        assertEquals(Arrays.asList("Prod", "alpha", "db.example", "zulu"), screen.rows());
    }

    @Test
    public void aTapOnAHostConnectsAndItsRowShowsTheOpenSession() throws Exception {
        screen.tap("zulu");
        // Connecting runs in the background, so the test polls for up to 20 seconds until
        // SessionManager reports one used host.
        UiSupport.await("the session", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManager.getInstance().getUsedHosts().size() == 1;
            }
        });
        screen.frames();
        // The connection also wrote one history date row.
        assertEquals(1, AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemList(null).size());
        // Each row's tag holds its ListItemViews. Zulu's badge shows the session count and its
        // description reads active, while alpha shows no badge.
        ListItemViews row = (ListItemViews) screen.row("zulu").getTag();
        assertEquals(View.VISIBLE, row.badge.getVisibility());
        assertEquals("1", row.badge.getText().toString());
        assertEquals(screen.activity.getString(R.string.active), row.description.getText().toString());
        assertFalse(((ListItemViews) screen.row("alpha").getTag()).badge.getVisibility() == View.VISIBLE);

        // The drawer counts it on the terminals entry.
        screen.tapNavigation();
        ListView drawer = screen.drawerList();
        int at = 0;
        // Scans the drawer's items for the ConnectionsFragment; its child view is found by
        // subtracting the first visible position, which works only while that entry is on screen.
        while (!(drawer.getItemAtPosition(at) instanceof ConnectionsFragment)) {
            at++;
        }
        View entry = drawer.getChildAt(at - drawer.getFirstVisiblePosition());
        assertEquals("1", ((TextView) entry.findViewById(R.id.special_items_number)).getText().toString());
        // A second tap closes the drawer again before the row's badge is used.
        screen.tapNavigation();

        // The badge's menu lists the open session and closes it.
        row.badge.performClick();
        UiSupport.tapPopupRow(screen.activity.getString(R.string.close_connection));
        assertTrue(SessionManager.getInstance().getUsedHosts().isEmpty());
    }
}
