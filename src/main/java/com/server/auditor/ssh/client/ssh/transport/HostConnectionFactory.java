/*
 * Creates telnet transports for one host, port and optional identity, and acts as the
 * ChannelProvider whose get() builds a new transport on each call.
 */
package com.server.auditor.ssh.client.ssh.transport;

import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.telnet.TelnetTransport;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

public class HostConnectionFactory implements ChannelProvider
{
	private String host;
	private String port;
	
	private String username;
	private String password;
	
	public HostConnectionFactory(String host, String port, Identity identity)
	{
		this.host = host;
		this.port = port;
		
		// A null identity leaves username and password null.
		if (identity != null)
		{
			username = identity.getUsername();
			password = identity.getPassword();
		}
	}
	
	public TerminalTransport createTransportConnection()
	{
		// The port string is parsed on each call, so a non-numeric port throws
		// NumberFormatException here, not in the constructor.
		TerminalTransport transport = new TelnetTransport(TransportType.Telnet, host, Integer.parseInt(port), username, password);
		
		return transport;
	}

	@Override
	public AbstractTransport get()
	{
		return createTransportConnection();
	}
}
