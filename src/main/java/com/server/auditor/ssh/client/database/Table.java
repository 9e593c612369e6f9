/*
 * Names the SQLite tables; the SSH, TELNET and LOCAL nested classes group the per-protocol tables
 * so that names like CONFIG can repeat.
 */
package com.server.auditor.ssh.client.database;

public class Table {

    public static final String HOSTS = "hosts";
    /**
     * The value is group_t rather than group, which is a reserved SQL keyword and would need
     * quoting.
     */
    public static final String GROUP = "group_t";
    public static final String PARENT_GROUP = "parent_group";
    public static final String HISTORY = "history";
    public static final String PORT_FORWARDING = "port_forwarding";
    public static final String HISTORY_DATES = "history_dates";
    public static final String TAG = "tags";
    public static final String TAG_HOST = "tag_host";
    public static final String SNIPPET = "snippet";
    public static final String IDENTITY = "identity";
    public static final String SHORTCUT_TRAINS = "shortcut_trains";
    public static final String USERS_ADDITIONAL_KEYS = "users_keys";

    public static final class SSH {
        public static final String CONFIG = "ssh_config";
        public static final String KEY = "ssh_key";
        /**
         * This is a separate table from IDENTITY above.
         */
        public static final String IDENTITY = "ssh_identity";
    }

    public static final class TELNET {
        public static final String CONFIG = "telnet_config";
    }

    public static final class LOCAL {
        public static final String CONFIG = "local_config";
    }


}
