/*
 * Builds the per-session terminal configuration on top of the inherited connection settings. It
 * reads font, colors, back-buffer size, emulation, color scheme, backspace mode and
 * agent-forwarding flag from preferences, and fills a TerminalSettings object with them. It also
 * works out the terminal's pixel size and character grid, from a live TerminalView when one is
 * given or else from the display size divided by the measured glyph size. Last, a stored host, or
 * failing that the connection itself, may override the color scheme and font-size fields. All work
 * happens in the constructor; the getters only return results.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;

public class SshTerminalSession extends com.server.auditor.ssh.client.ssh.settings.ConnectionSettings
{
	private final TerminalSettings terminalSettings = new TerminalSettings();
	private int terminalWidth = 480;
	private int terminalHeight = 640;
	private int columns = 80;
	private int rows = 20;
	
	private int backBufferSize;
	
	private String colorScheme;
	
	private int fontSize;
	
	private final int swipeTimer;
	
	private final String emulation;
	private final boolean hostOsPermission;
	
	private final boolean useSshAgentForwarding;
	
	public SshTerminalSession(SharedPreferences preferences,
							  AssetManager assets,
							  Connection connection,
							  TerminalView terminalView,
							  float scale)
	{
		// super must run first, so the inherited keep-alive, timeout and compression fields are
		// parsed before anything here.
		super(preferences);
		
		// Loads the font file named by the preference from the app assets, defaulting to the
		// bundled Source Code Pro Medium, and wraps it in a normal-style typeface.
		terminalSettings.setTypeface(Typeface.create(Typeface.createFromAsset(assets,
				preferences.getString("fontTerminal","fonts/SourceCodePro-Medium.ttf")), Typeface.NORMAL));

		swipeTimer = preferences.getInt("swipe_timer_serverauditor", 2);

		String fontSizeString = preferences.getString("fontSize", "12");
		String sizeBackBufferString = preferences.getString("sizeBackBuffer", "1000");

		int colorFont = preferences.getInt("colorFont", Color.BLACK);
		int colorBack = preferences.getInt("colorBack", Color.WHITE);
		int colorCursor = preferences.getInt("colorCursor", Color.argb(50, 0, 255, 0));
		int colorSelection = preferences.getInt("colorSelection", Color.argb(100, 0, 0, 0));
		
		// A non-numeric preference falls back to a back buffer of 1000; the fallback parses a
		// literal, so it cannot throw.
		try
		{
			backBufferSize = Integer.parseInt(sizeBackBufferString);
		}
		catch(NumberFormatException nfe)
		{
			backBufferSize = Integer.parseInt("1000");
		}
		
		try
		{
			fontSize = Integer.parseInt(fontSizeString);
		}
		catch(NumberFormatException nfe)
		{
			fontSize = Integer.parseInt("12");
		}
		
		/* min fontSize = 2*/
		/* max fontSize = 72*/
		if (fontSize > 72 || fontSize < 2)
		{
			// Sizes outside 2..72 reset to 12. A preference of "100" with scale 2.0 gives a
			// rendered size of (int)(12*2.0)=24 and fontSize 12, while a valid 14 gives 28. The
			// TerminalSettings size is scaled; the fontSize field keeps the unscaled value.
			terminalSettings.setFontSize((int)(12f * scale));
			fontSize = 12;
		}
		else
		{
			terminalSettings.setFontSize((int)(fontSize*scale));
		}
		
		// A per-connection font size replaces the rendered size unless it is null or -1. It does
		// not change the fontSize field at this point.
		if (connection != null && connection.getFontSize() != null && connection.getFontSize() != -1)
		{
			terminalSettings.setFontSize((int) (connection.getFontSize() * scale));
		}
		
		terminalSettings.setBackgroundColor(colorBack);
		terminalSettings.setForegroundColor(colorFont);
		terminalSettings.setCursorColor(colorCursor);
		terminalSettings.setSelectionColor(colorSelection);
		
		hostOsPermission = preferences.getBoolean("host_os_permission", true);
		emulation = preferences.getString("emulationkey", "xterm");

		colorScheme = preferences.getString("color_scheme_settings", ColorSchemes.fallbackName());

		useSshAgentForwarding = preferences.getBoolean("use_ssh_agent_forwarding", false);

		// Only the exact stored value "Default (Delete)" selects Delete; any other string selects
		// Ctrl-H.
		if (preferences.getString("backspace_key", "Default (Delete)").equals("Default (Delete)"))
		{
			terminalSettings.setBackspaceMode(TerminalSettings.BackspaceMode.Delete);
		}
		else
		{
			terminalSettings.setBackspaceMode(TerminalSettings.BackspaceMode.CtrlH);
		}

		// With a view the grid is taken straight from it; otherwise it is estimated for the whole
		// display.
		if(terminalView != null) {
			terminalWidth = terminalView.getWidth();
			terminalHeight = terminalView.getHeight();
			columns = terminalView.getColumns();
			rows = terminalView.getRows();
		} else {
			// The array has one slot, because the measured string is the single character "X"; its
			// advance width is taken as the cell width.
			final float[] w = new float["X".length()];
			final Display display = ((WindowManager) TermiusApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			final Paint paint = new Paint();
			// The paint uses the already scaled font size and the chosen typeface, so the estimate
			// matches what the terminal renders.
			paint.setTextSize(terminalSettings.getFontSize());
			paint.setTypeface(terminalSettings.getTypeface());

			paint.getTextWidths("X", w);
			int charWidth = (int) w[0];
			// Cell height spans the font's top to bottom metrics. Example: a 1080x1920 display
			// with 27x48 cells gives 1080/27=40 columns and 1920/48=40 rows.
			int charHeight = paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;

			Point size = new Point();
			display.getSize(size);
			terminalWidth = size.x;
			terminalHeight = size.y;

			columns = terminalWidth / charWidth;
			rows = terminalHeight / charHeight;
		}
		
		// Only a connection with a local id is looked up as a stored host.
		com.server.auditor.ssh.client.models.Host applicationHost = null;
		if (connection != null && connection.getLocalId() != null)
		{
			applicationHost = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(connection.getLocalId());
		}
		
		if (applicationHost != null)
		{
			// For SSH and local connections the group SSH properties are attached, then
			// applyProperties is called with the telnet type. For telnet the telnet properties are
			// attached and ssh is passed. Any other type leaves the host as loaded.
			switch(connection.getItem())
			{
				case local: /*fall*/
				case ssh:
				{
					GroupSshPropertiesResolver.attachSshProperties(applicationHost);
					applicationHost.applyProperties(ConnectionType.telnet, null);
					break;
				}
				
				case telnet:
				{
					GroupTelnetPropertiesResolver.attachTelnetProperties(applicationHost);
					applicationHost.applyProperties(ConnectionType.ssh, null);
					break;
				}
				
				default:
				{
					break;
				}
			}

			// Host values take precedence over preferences: a non-empty scheme name and any
			// non-null font size replace the preference-derived fields. The TerminalSettings font
			// size set earlier is not touched here.
			if (!TextUtils.isEmpty(applicationHost.getColorScheme()))
			{
				colorScheme = applicationHost.getColorScheme();
			}
			
			if (applicationHost.getFontSize() != null)
			{
				fontSize = applicationHost.getFontSize();
			}
		}
		else if (connection != null)
		{
			// Without a stored host, the connection's own scheme and font size override the
			// preferences in the same way.
			if (!TextUtils.isEmpty(connection.getColorScheme()))
			{
				colorScheme = connection.getColorScheme();
			}
			
			if (connection.getFontSize() != null)
			{
				fontSize = connection.getFontSize();
			}
		}
	}
	
	public int getBackBufferSize()
	{
		return backBufferSize;
	}
	
	public TerminalSettings getTerminalSettings()
	{
		return terminalSettings;
	}
	
	public boolean isHostOsPermission()
	{
		return hostOsPermission;
	}
	
	public String getEmulation()
	{
		return emulation;
	}
	
	public String getColorScheme()
	{
		return colorScheme;
	}
	
	public int getFontSize()
	{
		return fontSize;
	}
	
	public boolean isUseSshAgentForwarding()
	{
		return useSshAgentForwarding;
	}

	public int getTerminalWidth() {
		return terminalWidth;
	}

	public int getTerminalHeight() {
		return terminalHeight;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getSwipeTimer() {
		return swipeTimer;
	}
}
