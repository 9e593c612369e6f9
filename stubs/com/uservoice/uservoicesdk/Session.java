/*
 * Stand-in for the UserVoice Android SDK's Session (com.uservoice.uservoicesdk.Session), which
 * no registry serves: holds the Config given to UserVoice.init.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;

public class Session {

    private static final Session INSTANCE = new Session();

    private Config config;

    public static Session getInstance() {
        return INSTANCE;
    }

    public Config getConfig(Context context) {
        return config;
    }

    void setConfig(Config config) {
        this.config = config;
    }
}
