/*
 * Holds the column names shared by table schemas, cursor lookups and ContentValues keys, so a
 * reader and a writer match only while they use the same constant. Changing a value renames the
 * column for every caller at once, while existing databases keep the former name.
 */
package com.server.auditor.ssh.client.database;

public class Column {
    /**
     * Android's CursorAdapter requires a column named "_id", and the migration copies old row ids
     * into it.
     */
    public static final String ID = "_id";
    /**
     * Same value as TITLE, so both constants address one column.
     */
    public static final String TITLE_USERS_KEY = "title";

    public static final String TITLE = "title";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SSH_KEY_ID = "ssh_key_id";
    public static final String PORT = "port";
    public static final String CHARSET = "charset";
    /**
     * The value is spelled "color_schema", which differs from the constant's name, and only the
     * value reaches the database.
     */
    public static final String COLOR_SCHEME = "color_schema";
    public static final String FONT_SIZE = "font_size";
    public static final String ADDRESS = "address";
    public static final String OS_NAME = "host_os";
    /**
     * Migrated hosts copy this as an integer, while port forwarding copies it as a string.
     */
    public static final String ID_ON_SERVER = "id_on_server";
    public static final String IS_FORWARD_PORT = "is_forward_port";
    public static final String GROUP_ID = "group_id";
    public static final String HOST = "host";
    public static final String URI = "uri";

    public static final String GROUP_TITLE = "group_title";
    public static final String PARENT_GROUP_ID = "parent_group_id";


    /**
     * History columns; CREATED_AT receives an old connection's DATETIME text during migration.
     */
    public static final String URI_ID = "uri_id";
    public static final String COMMAND = "command";
    public static final String INTERACTION_DATE = "interaction_date";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String HISTORY_TYPE = "history_type";

    /**
     * Port forwarding columns are copied by name from the old cursor to the new row, so the old
     * and new tables must share these names.
     */
    public static final String HOST_ID = "host_id";
    public static final String LOCAL_PORT = "local_port";
    public static final String REMOTE_PORT = "remote_port";
    public static final String BOUND_ADDRESS = "bound_address";
    public static final String TYPE = "type";
    public static final String FORWARDING_HOST = "forwarding_host";
    public static final String RECENT_CONNECTION_DATE = "recent_connection_date";
    public static final String STATUS = "status";
    public static final String AUTO_FORWARD = "auto_forwarding";
    public static final String CONNECTION_STATUS = "connection_status";
    public static final String ERROR_MESSAGE = "error_message";

    /**
     * These three values are camelCase, unlike the snake_case values elsewhere, and must be
     * matched exactly.
     */
    public static final String PASS_PHRASE = "passPhrase";
    public static final String KEY_PRIVATE = "privateKey";
    public static final String KEY_PUBLIC = "publicKey";
    public static final String EXPRESSION = "expression";
    public static final String SSH_IDENTITY_ID = "ssh_identity_id";
    public static final String TELNET_IDENTITY_ID = "telnet_identity_id";
    public static final String TELNET_IDENTITY_TITLE = "telnet_identity_title";
    public static final String LOCAL_CONFIG_ID = "local_config_id";
    public static final String SSH_CONFIG_ID = "ssh_config_id";
    public static final String TELNET_CONFIG_ID = "telnet_config_id";
    public static final String USE_SSH_KEY = "use_ssh_key";

    public static final String IDENTITY_ID = "identity_id";
    public static final String START_UP_SNIPPET_ID = "start_up_snippet_id";
    public static final String STRICT_CHECK_HOST_KEY = "strict_check_host_key";

    public static final String HISTORY_ID = "history_id";
    public static final String DATETIME = "datetime";

    /**
     * The value reads "is_cursor_blink" although the constant is spelled differently; only the
     * value reaches the database.
     */
    public static final String IS_CUSROS_BLINK = "is_cursor_blink";
    public static final String SSH_IDENTITY_TITLE = "ssh_identity_title";
    public static final String SSH_IDENTITY_IS_VISIBLE = "ssh_identity_is_visible";
    public static final String TELNET_IDDENTITY_IS_VISIBLE = "telnet_identity_is_visible";

    public static final String START_UP_SNIPPET_TITLE = "start_up_snippet_title";
    public static final String START_UP_SNIPPET_EXPRESSION = "start_up_snippet_expression";

    public static final String HOST_TITLE = "host_title";
    public static final String ICON = "icon";
    public static final String IS_VISIBLE = "is_visible";

    public static final String SSH_KEY_TITLE = "ssh_key_title";

    public static final String KEEP_ALIVE_PACKAGES = "keep_alive_packages";
    public static final String TIMEOUT = "timeout";

    public static final String TAG_ID = "tag_id";

    public static final String LOCAL_SHELL_PATH = "local_shell_path";
    public static final String LOCAL_SHELL_ARGC = "local_shell_argc";

    public static final String SHORTCUT_1 = "shortcut_1";
    public static final String SHORTCUT_2 = "shortcut_2";
    public static final String SHORTCUT_3 = "shortcut_3";
    public static final String SHORTCUT_4 = "shortcut_4";
    public static final String SHORTCUT_ORDER = "shortcut_order";
}
