/*
 * Reads four connection-tuning integers from SharedPreferences, once, in the constructor, and
 * exposes them through plain getters: keep-alive interval, keep-alive max count, connection
 * timeout and compression level. Each is stored as a string preference and parsed. A field's
 * initial value serves both as the fallback for a missing key and as the value kept when parsing
 * fails.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.SharedPreferences;

public class ConnectionSettings
{
	//region settings fields
	/*
	 *  "keep_alive_interval", 60
	 */
	private int keepAliveInterval = 60;
	
	/*
	 *  "keep_alive_max_count", 1
	 */
	private int keepAliveMaxCount = 1;
	
	/*
	 *  "ssh_connection_timeout", 60
	 */
	private int connectionTimeout = 60;
	
	/*
	 *  "compression_level_new", 0
	 */
	private int compressionLevel = 0;
	
	//endregion
	
	public ConnectionSettings(SharedPreferences preferences)
	{
		// Field initializers have already run before this body, so each default passed here is the
		// field's initial value, e.g. "60" for a missing interval key.
		String keepAliveIntervalPref = preferences.getString("keep_alive_interval", String.valueOf(keepAliveInterval));
		String keepAliveMaxCountPref = preferences.getString("keep_alive_max_count", String.valueOf(keepAliveMaxCount));
		String connectionTimeoutPref = preferences.getString("ssh_connection_timeout", String.valueOf(connectionTimeout));
		String compressionLevelPref = preferences.getString("compression_level_new", String.valueOf(compressionLevel));
		
		// Each parse is guarded separately, so one malformed preference such as "abc" leaves only
		// that field at its default while the others still load.
		try
		{
			compressionLevel = Integer.parseInt(compressionLevelPref);
		}
		catch(NumberFormatException nfe)
		{
			// stay with default
		}
		
		try
		{
			keepAliveInterval = Integer.parseInt(keepAliveIntervalPref);
		}
		catch(NumberFormatException nfe)
		{
			// stay with default
		}

		try
		{
			keepAliveMaxCount = Integer.parseInt(keepAliveMaxCountPref);
		}
		catch(NumberFormatException nfe)
		{
			// stay with default
		}
		
		try
		{
			connectionTimeout = Integer.parseInt(connectionTimeoutPref);
		}
		catch(NumberFormatException nfe)
		{
			// stay with default
		}
	}

	public int getKeepAliveInterval()
	{
		return keepAliveInterval;
	}
	
	public int getKeepAliveMaxCount()
	{
		return keepAliveMaxCount;
	}
	
	public int getCompressionLevel()
	{
		return compressionLevel;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
}
