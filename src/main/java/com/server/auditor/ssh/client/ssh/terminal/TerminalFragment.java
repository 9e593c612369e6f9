/*
 * Shows one terminal session inside a pager page. The fragment is created with a session id and
 * looks the live TerminalSession up in SessionManager when it starts. It then builds an
 * SshTerminalSession from preferences and the matching used host, and attaches session, settings
 * and color scheme to the TerminalView and its scroller. A placeholder text shows until the
 * session connects; a SessionStartEvent from the event bus refreshes it. Bus registration lasts
 * from onCreateView to onDestroyView, and on view destruction a changed font size is written back
 * to the history record and the host's protocol config.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.screen.BitmapRenderer;
import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.view.SelectionListener;
import com.valmenex.terminal.view.TerminalScrollerView;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LocalConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.session.events.TerminalSessionEvent;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.analytics.events.SessionEvents;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.util.ScreenMetrics;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class TerminalFragment extends Fragment
{
	private TerminalView terminalView;
	private TextView emptyView;
	private TerminalScrollerView scrollerView;

	private SharedPreferences preferences;

	private Connection connection;
	private SshTerminalSession settings;

	private float screenDensity;

	private int sessionId;

	private TerminalSession session;

	/**
	 * The id is the only input, kept in the arguments bundle so it survives fragment re-creation;
	 * onCreate reads it back under the same key.
	 */
	public static TerminalFragment newInstance(int dbId)
	{
		AppLogger.info("TerminalFragment", "newInstance: " + Integer.toString(dbId));
		
		Bundle args = new Bundle();
		args.putInt("session_id_key", dbId);
		TerminalFragment fragment = new TerminalFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		AppLogger.info("TerminalFragment", "onCreate() " + this);
		super.onCreate(savedInstanceState);
		
		sessionId = getArguments().getInt("session_id_key");
		
		// The scaled density is used both by the TerminalView and to turn font sizes into pixels.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		screenDensity = new ScreenMetrics(getActivity()).getScaledDensity();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		AppLogger.info("TerminalFragment", "onCreateView():" + Integer.toString(sessionId) + " " + this);
		// Registered here and unregistered in onDestroyView, so bus events arrive only while the
		// view exists.
		EventBusHolder.getEventBus().register(this);
		// Inflated without attaching to a parent; the fragment framework adds the returned view to
		// the container.
		View view = inflater.inflate(R.layout.terminal_fragment, null, false);

		terminalView = (TerminalView) view.findViewById(R.id.terminalView);
		emptyView = (TextView) view.findViewById(R.id.emptyTerminalView);
		scrollerView = (TerminalScrollerView) view.findViewById(R.id.terminalScroller);
		
		terminalView.setOnCreateContextMenuListener(this);
		terminalView.setTerminalScrollerView(scrollerView);
		terminalView.setDensityScreen(screenDensity);
		// Pinch-to-zoom is on unless the preference turns it off.
		terminalView.setPinchIsEnabled(preferences.getBoolean("is_pinch_to_zoon_enabled", true));

		return view;
	}
	
	@Override
	public void onStart()
	{
		AppLogger.info("TerminalFragment", "onStart():" + Integer.toString(sessionId) + " " + this);
		super.onStart();
		
		// Looked up on every start rather than cached, so a restart picks up whatever the manager
		// currently holds for this id.
		session = SessionManager.getInstance().getSession(sessionId);
		// A missing session is logged together with the ids that do exist, with separate messages
		// for an unbound storage service and an unknown id. A TerminalSessionEvent for this id is
		// then posted instead of building the terminal.
		if (session == null)
		{
			if(SessionManager.getInstance().isServiceUnbound()) {
				Crashlytics.logException(new NullPointerException("Session Storage Service is null in SessionManager; " +
						Integer.toString(sessionId) + "; but available only " +
						SessionManager.getInstance().getSessionIds() + "\n" +
						SessionManager.getInstance().getLog()));
			} else {
				Crashlytics.logException(new NullPointerException("Terminal Session with current id is null. " +
						"Current id = " + Integer.toString(sessionId) + "; but available only " +
						SessionManager.getInstance().getSessionIds() + "\n" +
						SessionManager.getInstance().getSessionTitle()));
			}
			EventBusHolder.getEventBus().post(new TerminalSessionEvent(SessionType.Terminal, sessionId));
		}
		else
		{
			// setupTerminal must come first, because updateEmptyView reads the connection and
			// settings it assigns.
			setupTerminal();
			updateEmptyView();
		}
	}
	
	/**
	 * Requires session, connection and settings to be set. A connected session hides the
	 * placeholder; otherwise it shows the connecting-to text for the connection's address, in the
	 * display's default foreground color and at the unscaled font size.
	 */
	private void updateEmptyView()
	{
		if (session.isConnected())
		{
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getString(R.string.connecting_to, connection.getAddress()));

			ColorScheme colorScheme = session.getDisplay().saveState();
			emptyView.setTextColor(colorScheme.getDefaultForegroundColor(false));
			emptyView.setTextSize(settings.getFontSize());
		}
	}
	
	private void setupTerminal()
	{
		// The used host whose item id equals this session id becomes the connection. If none
		// matches, the field keeps its previous value, null on the first start.
		List<UsedHost> connections = SessionManager.getInstance().getUsedHosts();
		for(UsedHost usedHost : connections) {
			if (usedHost.getItemId() == sessionId) {
				connection = usedHost;
				break;
			}
		}
		
		// Passing the TerminalView makes the grid size come from the view rather than from the
		// display estimate.
		settings = new SshTerminalSession(preferences, getContext().getAssets(), connection, terminalView, screenDensity);
		
		// The scheme is applied to the session's display before the view is bound to the session.
		applyColorScheme(session.getDisplay(), settings.getColorScheme());
		
		terminalView.setAttachedView(true);
		terminalView.setSwipeDetectorTimerTick(settings.getSwipeTimer());
		terminalView.setTerminalSettings(settings.getTerminalSettings());
		// Replaces the font size computed inside SshTerminalSession with the fontSize field times
		// density; that field reflects any host or connection override.
		applyTerminalSettings(terminalView, settings.getTerminalSettings());
		
		terminalView.invalidate();
		terminalView.refreshView();
		
		// Binding the session comes only after all settings are in place on the view.
		terminalView.setTerminalSession(session);
		scrollerView.setTerminalSession(session);

		SessionEvents.trackFirstSessionStart(preferences, session, sessionId);
	}
	
	/**
	 * An empty name is only logged, not rejected. The scheme is replaced only when its name
	 * differs, ignoring case, from the display's current one, so an unchanged scheme is not
	 * reapplied.
	 */
	private void applyColorScheme(TerminalDisplay terminalDisplay, String colorSchemeName)
	{
		if (TextUtils.isEmpty(colorSchemeName))
		{
			AppLogger.error("TerminalFragment", "colorScheme == null!");
		}
		
		ColorScheme colorScheme = terminalDisplay.saveState();
		String currentColorSchemeName = colorScheme.getName();
		
		if (!currentColorSchemeName.equalsIgnoreCase(colorSchemeName))
		{
			terminalDisplay.setColorScheme(ColorSchemes.findByName(colorSchemeName));
		}
	}
	
	private void applyTerminalSettings(TerminalView terminalView, TerminalSettings terminalSettings)
	{
		// Example: fontSize 14 at density 2.0 gives 28; the cast truncates, so 14 at 1.5 gives 21.
		terminalSettings.setFontSize((int)(settings.getFontSize() * screenDensity));
		terminalView.setTerminalSettings(terminalSettings);

		session.setScrollback(settings.getFontSize());
	}

	@Override
	public void onStop()
	{
		AppLogger.info("TerminalFragment", "onStop(): " + Integer.toString(sessionId) + " " + this);
		super.onStop();
		// Marks the view detached while the fragment is stopped; setupTerminal sets it back on the
		// next start.
		terminalView.setAttachedView(false);
	}
	
	@Override
	public void onDestroyView()
	{
		AppLogger.info("TerminalFragment", "onDestroyView(): " + Integer.toString(sessionId) + " " + this);
		EventBusHolder.getEventBus().unregister(this);
		super.onDestroyView();

		// Rendering is reset to full screen once the view is torn down.
		terminalView.setRenderTarget(BitmapRenderer.RenderTarget.FULL_SCREEN);

		// Only a changed size is persisted. The session's current font size, held in scrollback,
		// is compared with the size this fragment applied. When they differ, it is written to the
		// history record found through this session id.
		if(session != null) {
			int scrollback = session.getFontSize();
			if (scrollback != settings.getFontSize()) {
				HistoryDBAdapter historyDBAdapter = AdapterRegistry.getInstance().getHistoryDBAdapter();
				HistoryDatesDBModel historyDatesDBModel = AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(sessionId);
				HistoryDBModel historyDBModel = historyDBAdapter.getItemByLocalId(historyDatesDBModel.getHistoryId());
				historyDBModel.setFontSize(scrollback);
				historyDBAdapter.editByLocalId(historyDatesDBModel.getHistoryId(), historyDBModel.toContentValues());

				// A host id that is null, zero or negative means no stored host, so only the
				// history record is updated.
				if (historyDatesDBModel.getHostId() != null && historyDatesDBModel.getHostId() > 0) {
					HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(historyDatesDBModel.getHostId());
					if (hostDBModel != null) {
						// The session's transport type decides which protocol config receives the
						// size. SSH goes through the API adapter's putItem, while local and telnet
						// configs are edited by local id in their database adapters. A host
						// without the matching config id is skipped.
						switch (session.getTransportType()) {
							case SSH:
								if (hostDBModel.getSshConfigId() != null) {
									SshConfigDBAdapter sshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
									SshConfigApiAdapter sshConfigApiAdapter = AdapterRegistry.getInstance().getSshConfigApiAdapter();
									SshRemoteConfigDBModel sshConfigDBModel = sshConfigDBAdapter.getItemByLocalId(hostDBModel.getSshConfigId());
									sshConfigDBModel.setFontSize(scrollback);
									sshConfigApiAdapter.putItem(sshConfigDBModel);
								}
								break;
							case Local:
								if (hostDBModel.getLocalConfigId() != null) {
									LocalConfigDBAdapter localConfigDBAdapter = AdapterRegistry.getInstance().getLocalConfigDBAdapter();
									LocalConfigDBModel localConfigDBModel = localConfigDBAdapter.getItemByLocalId(hostDBModel.getLocalConfigId());
									localConfigDBModel.setFontSize(scrollback);
									localConfigDBAdapter.editByLocalId(hostDBModel.getLocalConfigId(), localConfigDBModel.toContentValues());
								}
								break;
							case Telnet:
								if (hostDBModel.getTelnetConfigId() != null) {
									TelnetConfigDBAdapter telnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
									TelnetRemoteConfigDBModel telnetConfigDBModel = telnetConfigDBAdapter.getItemByLocalId(hostDBModel.getTelnetConfigId());
									telnetConfigDBModel.setFontSize(scrollback);
									telnetConfigDBAdapter.editByLocalId(hostDBModel.getTelnetConfigId(), telnetConfigDBModel.toContentValues());
								}
								break;
						}
					}
				}
			}
		}
	}

	public TerminalView getTerminalView()
	{
		return terminalView;
	}
	
	public Connection getConnection()
	{
		return connection;
	}
	
	public int getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Forwards to the TerminalView, so it can only be called after onCreateView has set that
	 * field.
	 */
	public void setTerminalStatusListener(SelectionListener listener)
	{
		terminalView.setOnTerminalStatusChangedListener(listener);
	}

	/**
	 * Only a terminal-type start for this fragment's own id refreshes the placeholder; events for
	 * other sessions are ignored.
	 */
	@Subscribe
	public void onSessionConnected(SessionStartEvent event)
	{
		if (event.type == SessionType.Terminal && event.localId == sessionId)
		{
			updateEmptyView();
		}
	}
}
