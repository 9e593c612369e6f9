/*
 * Maps each channel kind to the type string used when opening it: shell, exec or sftp.
 */
package com.valmenex.terminal.transport.ssh.quality;

/**
 * Kind of JSch channel a ChannelSession opens.
 */
public enum ChannelConfig {
    Shell("shell"),
    Exec("exec"),
    SFTP("sftp");

    private final String channelType;

    ChannelConfig(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelType() {
        return channelType;
    }
}
