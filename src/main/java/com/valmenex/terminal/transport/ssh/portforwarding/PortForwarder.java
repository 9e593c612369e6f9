/*
 * Runs a minimal SOCKS5 proxy on a local port and carries each accepted connection over a new
 * direct-tcpip channel of the given SSH session. The constructor binds the socket and starts a
 * daemon accept thread, so the listener is live once construction returns. Each client then gets
 * its own thread running forward. stop closes the server socket, which makes the blocked accept
 * throw and the accept loop end.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Dynamic forwarding: a SOCKS5 (no authentication, CONNECT) listener on the local port whose
 * connections go out through direct-tcpip channels of the SSH session.
 */
public class PortForwarder implements Runnable {

    private final Session session;
    private final ServerSocket serverSocket;

    public PortForwarder(int localPort, Session session, String bindAddress) throws IOException {
        this.session = session;
        // Null or empty binds loopback only, "*" binds every interface, and anything else is
        // resolved as a host name or literal.
        String address = (bindAddress == null || bindAddress.isEmpty()) ? "127.0.0.1"
                : ("*".equals(bindAddress) ? "0.0.0.0" : bindAddress);
        serverSocket = new ServerSocket();
        // Set before bind so the port can be bound again while an earlier socket on it is still in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address), localPort));
        Thread thread = new Thread(this, "SocksForwarder-" + localPort);
        // A daemon thread, so a listener that is never stopped does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // Accept errors are swallowed; the loop ends only once the server socket reports closed.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        forward(socket);
                    }
                }).start();
            } catch (IOException e) {
                // The listener was closed by stop()
            }
        }
    }

    private void forward(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Greeting: version 5, the offered methods; "no authentication" is chosen.
            if (in.readUnsignedByte() != 5) {
                // Any version other than 5 throws and ends up closing the socket. Otherwise the
                // method count is read and that many method bytes are skipped unchecked, and the
                // reply 5, 0 selects no authentication.
                throw new IOException("Only SOCKS5 is supported");
            }
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            // Request: version, command (1 = CONNECT), reserved, address type, address, port.
            in.readUnsignedByte();
            // The version and reserved bytes around the command are read only to move past them.
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            // Type 3 is a length-prefixed domain name; type 4 is read as a 16-byte IPv6 address,
            // and every other type as 4 bytes of IPv4.
            if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] address = new byte[addressType == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            // The port is two bytes, big-endian, as readUnsignedShort reads it.
            int port = in.readUnsignedShort();
            // The whole request has been consumed before this check; reply code 7 means command
            // not supported, sent with a zero IPv4 bound address and port.
            if (command != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                socket.close();
                return;
            }
            // The reply goes first, so nothing the target sends can come before it; a channel that
            // fails to open closes the socket.
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            // Flushed so the success reply reaches the client before the channel starts writing to
            // the same stream.
            out.flush();
            // Every client connection opens its own channel on the one shared session.
            ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(host);
            channel.setPort(port);
            channel.setInputStream(in);
            channel.setOutputStream(out);
            // Waits at most 10000 ms for the channel to open; after that the channel holds both
            // socket streams, and forward returns without closing the socket.
            channel.connect(10000);
        } catch (Exception e) {
            // Any failure, including a bad version or a channel that will not open, only closes
            // the client socket.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
