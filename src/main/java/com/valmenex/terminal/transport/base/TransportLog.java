/*
 * Keeps an in-memory list of level/text messages for a transport. Each message is echoed to
 * standard output and pushed to one optional listener as it arrives, and getText joins the texts
 * one per line, dropping the levels.
 */
package com.valmenex.terminal.transport.base;

import android.util.Pair;

import java.util.concurrent.CopyOnWriteArrayList;

public class TransportLog {

    protected MessageListener listener;

    /**
     * Copy-on-write lets getText iterate while another thread logs, at the cost of copying the
     * array on every add.
     */
    protected CopyOnWriteArrayList<Pair<Integer, String>> messages =
            new CopyOnWriteArrayList<Pair<Integer, String>>();

    public String getText() {
        StringBuilder result = new StringBuilder();
        for (Pair<Integer, String> message : messages) {
            result.append(message.second).append("\n");
        }
        return result.toString();
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void log(int level, String text) {
        Pair<Integer, String> pair = new Pair<Integer, String>(level, text);
        // The listener hears about the message before it is stored, so calling getText from inside
        // onMessage does not yet include it.
        if (listener != null) {
            listener.onMessage(pair);
        }
        messages.add(pair);
        System.out.println(String.format("Level: %d; Message: %s", level, text));
    }

    public void info(String text) {
        log(0, text);
    }

    public interface MessageListener {
        void onMessage(Pair<Integer, String> msg);
    }
}
