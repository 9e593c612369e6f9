/*
 * Exposes SFTP file operations over the ChannelSftp that the ChannelSession base class hands to
 * configureChannel. Every public operation first checks that this channel is set and connected. If
 * it is not, the operation returns null or false without contacting the server; otherwise it
 * delegates to JSch and lets SftpException reach the caller. The prompt and disconnect hooks are
 * empty, so no other state is set up or torn down here.
 */
package com.valmenex.terminal.transport.ssh.sftp;

import com.valmenex.terminal.transport.ssh.quality.ChannelConfig;
import com.valmenex.terminal.transport.ssh.session.ChannelSession;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.IOException;
import java.util.List;

public final class SftpTransport extends ChannelSession {

    /**
     * Null until configureChannel runs; this is the only state the operations read.
     */
    private ChannelSftp sftpChannel;

    public SftpTransport(String hostName, int port, String user, String password,
                         String privateKey, String publicKey, String passPhrase,
                         int keepaliveInterval, int keepaliveCounter, int interval) {
        super(hostName, port, user, password, privateKey, publicKey, passPhrase,
                keepaliveInterval, keepaliveCounter, interval, ChannelConfig.SFTP);
    }

    @Override
    protected void configureChannel(Channel channel, ChannelConfig act) {
        // The cast throws ClassCastException if the channel passed in is not a ChannelSftp.
        sftpChannel = (ChannelSftp) channel;
    }

    @Override
    protected void setPromptState(ChannelConfig act) {
        // Do nothing
    }

    @Override
    protected void beforeDisconnect() {
        // Do nothing
    }

    @Override
    protected void afterDisconnect() {
        // Do nothing
    }

    @Override
    protected void disconnectChannel(Session connection) throws IOException, JSchException { }

    /**
     * Returns the server's current working directory, or null when not connected.
     */
    public String buildConfig() throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            return sftpChannel.pwd();
        }
        return null;
    }

    /**
     * Returns the remote home directory rather than opening anything; null when not connected.
     */
    public String openSession() throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            return sftpChannel.getHome();
        }
        return null;
    }

    /**
     * Returns the directory the server actually moved to, so relative paths such as ".." come back
     * resolved.
     */
    public String changeDirectory(String path) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.cd(path);
            return sftpChannel.pwd();
        }
        return null;
    }

    /**
     * A null result means not connected; it does not mean an empty directory.
     */
    public List<ChannelSftp.LsEntry> listFiles(String path) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            return sftpChannel.ls(path);
        }
        return null;
    }

    /**
     * The caller decides whether the path is a directory. With a wrong flag, rm is sent for a
     * directory or rmdir for a file, and the server's refusal surfaces as SftpException.
     */
    public boolean delete(String path, boolean directory) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            if (directory) {
                sftpChannel.rmdir(path);
            } else {
                sftpChannel.rm(path);
            }
            return true;
        }
        return false;
    }

    public boolean makeDirectory(String path) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.mkdir(path);
            return true;
        }
        return false;
    }

    public boolean rename(String path, String rename) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.rename(path, rename);
            return true;
        }
        return false;
    }

    /**
     * A true result means JSch's get returned; transfer failures surface as SftpException instead.
     */
    public boolean download(String src, String local, SftpProgressMonitor progress) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.get(src, local, progress);
            return true;
        }
        return false;
    }

    /**
     * With directory true nothing is copied: only the remote directory is created, so a caller
     * uploading a tree must send each file itself.
     */
    public boolean upload(String local, boolean directory, String remote, SftpProgressMonitor progress) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            if (!directory) {
                sftpChannel.put(local, remote, progress);
            } else {
                sftpChannel.mkdir(remote);
            }
            return true;
        }
        return false;
    }

    /**
     * Permissions are a numeric mode, usually written in octal, e.g. 0755 for rwxr-xr-x; JSch
     * takes the mode before the path.
     */
    public boolean chmod(String path, int permissions) throws SftpException {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.chmod(permissions, path);
            return true;
        }
        return false;
    }
}
