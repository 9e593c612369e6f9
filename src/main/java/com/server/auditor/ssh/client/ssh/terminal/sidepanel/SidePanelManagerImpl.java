/*
 * Implements CommandPanel for the terminal drawer. It builds panels by type through small
 * factories, installs a toolbar-driven drawer toggle when attached, and on tablets pins the side
 * panel to a fixed width. Callers set the session id and connection, and the panels share them:
 * the SFTP factory reads the connection, and each drawer opening posts both as a SessionInfo
 * event. attachTo stores the side panel container, so it must run before release can have any
 * effect. context must be an AppCompatActivity, because setupToolbar casts it.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.CommandPanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets.SnippetPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.quickcommands.QuickCommandsFactory;
import com.server.auditor.ssh.client.ssh.terminal.sftp.SftpFactory;

public class SidePanelManagerImpl
        implements CommandPanel {

    private Context context = null;

    /**
     * Boxed and unset until setSessionId is called; getSessionId and each drawer opening unbox it,
     * which throws if it is still null.
     */
    private Integer sessionId;
    private Connection connection;

    private View.OnClickListener navigationClickListener = null;
    private DrawerLayout.DrawerListener drawerListener = null;

    private DrawerLayout drawerLayout = null;
    private ViewGroup sidePanel = null;

    public SidePanelManagerImpl(Context context,
                                View.OnClickListener navigationClickListener,
                                DrawerLayout drawerLayout,
                                DrawerLayout.DrawerListener drawerListener) {
        this.context = context;
        this.navigationClickListener = navigationClickListener;
        this.drawerListener = drawerListener;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public PanelView createPanel(PanelType type) {
        PanelView panel = null;
        // Any type other than the three handled here returns null, and a null type makes the
        // switch throw.
        switch (type) {
            case Snippets:
                panel = new SnippetPanelFactory().createPanel(this);
                break;
            case Sftp:
                panel = new SftpFactory().createPanel(this);
                break;
            case QC:
                panel = new QuickCommandsFactory().createPanel(this);
                break;
        }

        return panel;
    }

    private DrawerLayout.DrawerListener createDrawerListener(View viewRoot) {
        // Building the toggle also calls setupToolbar, which installs the toolbar as the
        // activity's action bar; both description string ids are 0.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle((Activity) context, drawerLayout,
                setupToolbar(viewRoot), 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each drawer event is passed on to the listener given in the constructor, so that
                // listener must be non-null.
                drawerListener.onDrawerOpened(drawerView);
                // Posts the current session id and connection each time the drawer opens.
                EventBusHolder.getEventBus().post(new SessionInfo(sessionId, connection));
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerListener.onDrawerClosed(view);

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                drawerListener.onDrawerStateChanged(newState);
            }
        };

        // With the drawer indicator off, toolbar navigation clicks go to navigationClickListener
        // instead of toggling the drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setToolbarNavigationClickListener(navigationClickListener);
        return mDrawerToggle;
    }

    @Override
    public void attachTo(ViewGroup drawerContainer, View viewRoot) {
        // Replaces any drawer listener set earlier on the layout, then keeps the container so
        // release can size it.
        drawerLayout.setDrawerListener(createDrawerListener(viewRoot));
        sidePanel = drawerContainer;
        release();
    }

    @Override
    public void release() {
        //for tablets set panel permanent
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            if (sidePanel != null) {
                // On phones nothing changes. For example, a 320 px dimension with a left edge of 0
                // gives width 320, and setRight moves the right edge to 320 at once.
                int width = (int) context.getResources().getDimension(R.dimen.side_panel_width);
                ViewGroup.LayoutParams params = sidePanel.getLayoutParams();
                params.width = width;
                drawerLayout.updateViewLayout(sidePanel, params);
                sidePanel.setRight(width + sidePanel.getLeft());
            }
        }
    }

    public View.OnClickListener getNavigationClickListener() {
        return navigationClickListener;
    }

    private Toolbar setupToolbar(View viewRoot) {
        if(!context.getResources().getBoolean(R.bool.isTablet)){
            // On phones the tab layout in the root view is hidden; tablets keep it.
            viewRoot.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) viewRoot.findViewById(R.id.toolbar);
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            // Up navigation is turned on here; SidePanelFragment turns it off again on tablets.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        return toolbar;
    }

    @Override
    public PanelType getType() {
        // Always Snippets, so that is the panel SidePanelFragment shows on initPanel or when given
        // a null type.
        return PanelType.Snippets;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
