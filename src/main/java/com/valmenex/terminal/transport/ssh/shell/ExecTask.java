/*
 * Runs one remote command on an exec channel, collects all of its output into one string and hands
 * that string to a callback. It is meant to run on its own thread: connect, read the output,
 * deliver the result, then disconnect and close the stream. JSch errors go to ExceptionReporter
 * and I/O errors are only printed; in both cases the callback is not called.
 */
package com.valmenex.terminal.transport.ssh.shell;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.util.StreamUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExecTask implements Runnable {

    private final ChannelExec channel;
    private final String command;
    private final OutputCallback callback;

    public ExecTask(ChannelExec channel, String command, final OutputCallback callback) {
        this.channel = channel;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void run() {
        channel.setCommand(command);

        try {
            // The stream is taken before connect() so that output the command writes right away is
            // not lost.
            InputStream inputStream = channel.getInputStream();

            channel.connect();

            String result = readStream(channel, inputStream);

            // The callback is optional; with null the output is simply dropped.
            if (callback != null) {
                callback.onOutput(result);
            }

            if (channel.isConnected()) {
                channel.disconnect();
            }

            StreamUtils.closeInputStream(inputStream);

        } catch (JSchException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two modes. If the channel has already closed, it drains only the bytes buffered at
     * that moment. Otherwise it keeps reading while the channel stays connected, and read() blocks
     * until data arrives.
     */
    private String readStream(Channel channel, InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        if (channel.isClosed()) {
            while (stream.available() > 0) {
                int result = stream.read(buffer);

                if (result != -1) {

                    // Bytes are collected and decoded once at the end with the platform charset,
                    // so a multibyte character split across reads stays whole.
                    builder.write(buffer, 0, result);
                }
            }

        } else {
            while (channel.isConnected()) {
                int result = stream.read(buffer);

                if (result != -1) {

                    builder.write(buffer, 0, result);
                }
            }
        }

        // Decodes the bytes with the platform default charset.
        return builder.toString();
    }

    /**
     * Receives the whole output at once, on the thread that ran the task.
     */
    public interface OutputCallback {
        public void onOutput(String result);
    }
}
