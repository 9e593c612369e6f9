/*
 * Stand-in for the app's sync server (the account and terminal-data API that
 * synchronization/retrofit/SyncRestInterface calls): a plain HTTP server on 127.0.0.1 that keeps
 * its accounts and their objects in memory. It registers users (making their API key and salts),
 * checks the password hash the client sends, keeps every user's synced objects with server ids,
 * updated_at and deletions, answers changes since a time, and keeps mobile settings, devices,
 * the profile and the subscription. pro_mode stays false unless setProMode is called from Java
 * (a test's own call; no HTTP endpoint sets it).
 * Start by hand: java -cp <classes and gson> com.server.auditor.ssh.client.syncserver.SyncServer [port]
 * and run the app with -Dsync.server.url=http://127.0.0.1:<port>/
 */
package com.server.auditor.ssh.client.syncserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class SyncServer implements HttpHandler {

    /** Object sets in the order their references allow, with each set's resource path. */
    static final String[] SETS = {"sshkeycrypt_set", "identity_set", "snippet_set", "sshconfig_set",
            "telnetconfig_set", "group_set", "host_set", "pfrule_set", "tag_set", "taghost_set"};
    static final String[] URIS = {"/api/v2/terminal/ssh_key/", "/api/v3/terminal/identity/",
            "/api/v2/terminal/snippet/", "/api/v2/terminal/ssh/config/", "/api/v2/terminal/telnet/config/",
            "/api/v3/terminal/group/", "/api/v3/terminal/host/", "/api/v3/terminal/pf_rule/",
            "/api/v2/terminal/tag/", "/api/v2/terminal/taghost/"};
    /** "set.field" of each reference to the set it points at. */
    static final Map<String, String> REFS = new HashMap<>();

    static {
        String[] refs = {"identity_set.ssh_key", "sshkeycrypt_set", "sshconfig_set.identity", "identity_set",
                "sshconfig_set.startup_snippet", "snippet_set", "telnetconfig_set.identity", "identity_set",
                "group_set.ssh_config", "sshconfig_set", "group_set.telnet_config", "telnetconfig_set",
                "group_set.parent_group", "group_set", "host_set.ssh_config", "sshconfig_set",
                "host_set.telnet_config", "telnetconfig_set", "host_set.group", "group_set",
                "pfrule_set.host", "host_set", "taghost_set.tag", "tag_set", "taghost_set.host", "host_set"};
        for (int i = 0; i < refs.length; i += 2) {
            REFS.put(refs[i], refs[i + 1]);
        }
    }

    static class Item {
        long id;
        String set;
        JsonObject fields;
        String createdAt;
        String updatedAt;
        String deletedAt;
    }

    static class Account {
        long id;
        String username;
        String passwordHash;
        String key;
        String salt;
        String hmacSalt;
        boolean proMode;
        String proUntil;
        boolean emailConfirmed;
        String updatedAt;
        JsonObject settings;
        JsonObject subscription;
        final List<String> mails = new ArrayList<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<Long, Item> items = new LinkedHashMap<>();
    }

    /** A refused bulk request: the 400 answer names the object. */
    static class Conflict extends Exception {
        final String set;
        final Long localId;
        final Long id;

        Conflict(String message, String set, Long localId, Long id) {
            super(message);
            this.set = set;
            this.localId = localId;
            this.id = id;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final HttpServer http;
    private long nextId = 1;

    public SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("Sync server stand-in at " + server.getUrl());
    }

    public SyncServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL for the system property sync.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- Java-only calls for tests ----

    public synchronized void setProMode(String username, boolean proMode) {
        Account account = accounts.get(username);
        account.proMode = proMode;
        account.proUntil = proMode ? format(System.currentTimeMillis() + 365L * 24 * 3600 * 1000) : null;
        account.updatedAt = now();
    }

    /** The account as the server keeps it (null if there is none). */
    public synchronized JsonObject getAccount(String username) {
        Account account = accounts.get(username);
        if (account == null) {
            return null;
        }
        JsonObject result = profile(account);
        result.addProperty("username", account.username);
        result.addProperty("password_hash", account.passwordHash);
        result.addProperty("key", account.key);
        result.addProperty("salt", account.salt);
        result.addProperty("hmac_salt", account.hmacSalt);
        result.add("settings", account.settings);
        result.add("subscription", account.subscription);
        result.add("mails", gson.toJsonTree(account.mails));
        result.add("devices", gson.toJsonTree(account.devices));
        return result;
    }

    /** The live objects of one set, as the server answers them. */
    public synchronized List<JsonObject> getItems(String username, String set) {
        List<JsonObject> result = new ArrayList<>();
        for (Item item : accounts.get(username).items.values()) {
            if (item.set.equals(set) && item.deletedAt == null) {
                result.add(render(item, null));
            }
        }
        return result;
    }

    /** Takes the push messages queued for a device's push token. */
    public synchronized List<String> takePushes(String pushToken) {
        List<String> result = pushes.remove(pushToken);
        return result != null ? result : new ArrayList<String>();
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code;
        JsonElement answer;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> parameters = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            Object[] reply;
            synchronized (this) {
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        parameters, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(),
                        exchange.getRequestHeaders());
            }
            code = (Integer) reply[0];
            answer = (JsonElement) reply[1];
        } catch (RuntimeException e) {
            code = 500;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object[] route(String request, Map<String, String> parameters, JsonObject body, Headers headers) {
        String now = now();
        if (request.equals("GET /api/v1/check_username/")) {
            String username = parameters.get("username");
            JsonObject result = new JsonObject();
            result.addProperty("result", username != null && !username.isEmpty() && !accounts.containsKey(username));
            return reply(200, result);
        }
        if (request.equals("POST /api/v2/user/")) {
            return register(body, now);
        }
        if (request.equals("POST /api/v2/password_reset/")) {
            Account account = accounts.get(string(body, "username"));
            if (account == null) {
                return reply(400, error("No account with this email."));
            }
            // The reset mail is only recorded as "password_reset" in the account's mails, which
            // getAccount reports; no mail is sent.
            account.mails.add("password_reset");
            return reply(201, null);
        }
        if (request.equals("GET /api/v1/token/auth/")) {
            return login(headers, now);
        }
        Account account = authorize(headers);
        if (account == null) {
            return reply(401, error("Authentication credentials were not provided or are wrong."));
        }
        if (request.equals("GET /api/v1/account/profile/")) {
            return reply(200, profile(account));
        } else if (request.equals("GET /api/v2/account/email/confirm/")) {
            // The confirmation mail is only recorded in the account's mails; no request ever sets
            // emailConfirmed, so is_email_confirmed stays false.
            account.mails.add("email_confirm");
            return reply(200, null);
        } else if (request.equals("POST /api/v2/username/change/")) {
            String username = string(body, "username");
            if (username == null || !username.contains("@") || accounts.containsKey(username)) {
                return reply(400, error("This username can't be used."));
            }
            accounts.remove(account.username);
            account.username = username;
            account.updatedAt = now;
            accounts.put(username, account);
            return reply(201, null);
        } else if (request.equals("GET /api/v1/crypto/regenerate/")) {
            JsonObject spec = new JsonObject();
            spec.addProperty("salt", randomBase64(8));
            spec.addProperty("hmac_salt", randomBase64(8));
            return reply(200, spec);
        } else if (request.equals("POST /api/v3/user_change_password/")) {
            return changePassword(account, body, now);
        } else if (request.equals("POST /api/v3/terminal/bulk/")) {
            try {
                return reply(200, postBulk(account, body, headers, now));
            } catch (Conflict conflict) {
                JsonObject object = new JsonObject();
                object.addProperty("object_set", conflict.set);
                object.addProperty("local_id", conflict.localId);
                object.addProperty("id", conflict.id);
                JsonObject result = new JsonObject();
                result.addProperty("error", conflict.getMessage());
                result.add("object", object);
                return reply(400, result);
            }
        } else if (request.equals("GET /api/v3/terminal/bulk/")) {
            return reply(200, changes(account, since(parameters.get("last_synced__gte")), now,
                    new HashMap<Long, Long>(), new JsonObject()));
        } else if (request.equals("PUT /api/v2/setting/mobile/")) {
            JsonObject settings = new JsonObject();
            for (String name : new String[]{"color_scheme", "synchronize_key", "agent_forwarding"}) {
                settings.add(name, body.has(name) ? body.get(name) : JsonNull.INSTANCE);
            }
            settings.addProperty("created_at", account.settings != null ? account.settings.get("created_at").getAsString() : now);
            settings.addProperty("updated_at", now);
            account.settings = settings;
            return reply(200, settings);
        } else if (request.equals("GET /api/v2/setting/mobile/")) {
            return account.settings != null ? reply(200, account.settings) : reply(404, error("Not found."));
        } else if (request.equals("PUT /api/v2/mobile_device/current/")) {
            JsonObject device = device(account, headers);
            device.add("is_active", body.get("is_active"));
            return reply(200, device);
        } else if (request.equals("POST /api/v2/subscription/")) {
            // Any non-empty user_id_in_shop is taken as it is, and the purchase is not checked
            // with the store; pro_mode and valid_until do not change here, since only setProMode
            // sets them.
            String token = string(body, "user_id_in_shop");
            if (token == null || token.isEmpty()) {
                return reply(400, error("No purchase token."));
            }
            JsonObject subscription = new JsonObject();
            long id = nextId++;
            subscription.addProperty("id", id);
            subscription.addProperty("created_at", now);
            subscription.addProperty("update_at", now);
            subscription.addProperty("resource_uri", "/api/v2/subscription/" + id + "/");
            subscription.addProperty("subscription_id", string(body, "subscription_id"));
            subscription.addProperty("user_id_in_shop", token);
            subscription.addProperty("platform", string(body, "platform"));
            subscription.addProperty("package_name", string(body, "package_name"));
            account.subscription = subscription;
            return reply(201, null);
        } else if (request.equals("GET /api/v1/last_subscription/")) {
            if (account.subscription == null) {
                return reply(404, error("Not found."));
            }
            JsonObject subscription = account.subscription.deepCopy();
            subscription.addProperty("valid_until", account.proUntil);
            subscription.addProperty("now", now);
            return reply(200, subscription);
        }
        return reply(404, error("Not found."));
    }

    private Object[] register(JsonObject body, String now) {
        String username = string(body, "username");
        String password = string(body, "password1");
        JsonObject result = error("Registration failed.");
        JsonObject usernameError = new JsonObject();
        if (username == null || !username.contains("@")) {
            usernameError.addProperty("code", 1);
            usernameError.addProperty("message", "Enter a valid email address.");
        } else if (accounts.containsKey(username)) {
            usernameError.addProperty("code", 2);
            usernameError.addProperty("message", "A user with that username already exists.");
        } else if (password == null || password.isEmpty() || !password.equals(string(body, "password2"))) {
            result.getAsJsonObject("error").addProperty("message", "The two password fields didn't match.");
            return reply(400, result);
        } else {
            Account account = new Account();
            account.id = nextId++;
            account.username = username;
            account.passwordHash = password;
            account.key = randomHex(20);
            account.salt = randomBase64(8);
            account.hmacSalt = randomBase64(8);
            account.updatedAt = now;
            accounts.put(username, account);
            return reply(201, null);
        }
        result.getAsJsonObject("error").add("username", usernameError);
        return reply(400, result);
    }

    private Object[] login(Headers headers, String now) {
        String value = headers.getFirst("Authorization");
        if (value != null && value.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            Account account = colon < 0 ? null : accounts.get(pair.substring(0, colon));
            if (account != null && account.passwordHash.equals(pair.substring(colon + 1))) {
                JsonObject device = device(account, headers);
                if (headers.getFirst("X-SA-DEVICE-PUSH-TOKEN") != null) {
                    device.addProperty("push_token", headers.getFirst("X-SA-DEVICE-PUSH-TOKEN"));
                }
                device.addProperty("last_login", now);
                JsonObject key = new JsonObject();
                key.addProperty("key", account.key);
                key.addProperty("salt", account.salt);
                key.addProperty("hmac_salt", account.hmacSalt);
                return reply(200, key);
            }
        }
        return reply(401, error("Wrong username or password."));
    }

    private Account authorize(Headers headers) {
        String value = headers.getFirst("Authorization");
        if (value == null || !value.startsWith("ApiKey ")) {
            return null;
        }
        String pair = value.substring(7).trim();
        int colon = pair.lastIndexOf(':');
        Account account = colon < 0 ? null : accounts.get(pair.substring(0, colon));
        return account != null && account.key.equals(pair.substring(colon + 1)) ? account : null;
    }

    private JsonObject device(Account account, Headers headers) {
        String token = String.valueOf(headers.getFirst("X-SA-DEVICE-TOKEN"));
        JsonObject device = account.devices.get(token);
        if (device == null) {
            device = new JsonObject();
            account.devices.put(token, device);
        }
        device.addProperty("os_version", headers.getFirst("X-SA-DEVICE-OS-VERSION"));
        device.addProperty("type", headers.getFirst("X-SA-DEVICE-TYPE"));
        device.addProperty("app_version", headers.getFirst("X-SA-DEVICE-APP-VERSION"));
        return device;
    }

    private JsonObject profile(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.id);
        profile.addProperty("key_sha512", hex(digest("SHA-512", account.key.getBytes(StandardCharsets.UTF_8))));
        profile.addProperty("updated_at", account.updatedAt);
        profile.addProperty("pro_mode", account.proMode);
        profile.addProperty("is_email_confirmed", account.emailConfirmed);
        return profile;
    }

    /** Takes the new password hash and salts with every object re-encrypted under them. */
    private Object[] changePassword(Account account, JsonObject body, String now) {
        if (!account.passwordHash.equals(string(body, "old_password")) || string(body, "new_password") == null) {
            return reply(400, error("Wrong password."));
        }
        List<Item> changed = new ArrayList<>();
        List<JsonObject> objects = new ArrayList<>();
        JsonArray array = body.has("objects") && body.get("objects").isJsonArray() ? body.getAsJsonArray("objects") : new JsonArray();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            String uri = string(object, "resource_uri");
            Item item = object.has("id") ? account.items.get(object.get("id").getAsLong()) : null;
            if (item == null || item.deletedAt != null || uri == null || !uri.startsWith(URIS[indexOf(item.set)])) {
                return reply(400, error("Unknown object " + uri));
            }
            changed.add(item);
            objects.add(object);
        }
        for (int i = 0; i < changed.size(); i++) {
            Item item = changed.get(i);
            for (Map.Entry<String, JsonElement> field : objects.get(i).entrySet()) {
                String name = field.getKey();
                if (!name.equals("id") && !name.equals("resource_uri") && !name.equals("updated_at")
                        && !name.equals("created_at") && !REFS.containsKey(item.set + "." + name)) {
                    item.fields.add(name, field.getValue());
                }
            }
            item.updatedAt = now;
        }
        account.passwordHash = string(body, "new_password");
        account.salt = string(body, "salt");
        account.hmacSalt = string(body, "hmac_salt");
        account.updatedAt = now;
        return reply(200, null);
    }

    /**
     * Stores the sent objects (new ones, keyed by local_id, get server ids; the others are
     * found by id) and deletions at once or not at all, then answers the changes since
     * last_synced with the sent objects among them.
     */
    private JsonObject postBulk(Account account, JsonObject body, Headers headers, String now) throws Conflict {
        Map<String, Long> created = new HashMap<>();
        for (String set : SETS) {
            for (JsonObject object : objects(body, set)) {
                Long id = number(object.get("id"));
                if (id != null) {
                    Item item = account.items.get(id);
                    if (item == null || item.deletedAt != null || !item.set.equals(set)) {
                        throw new Conflict("The object was deleted or does not exist.", set, null, id);
                    }
                } else {
                    created.put(set + "/" + number(object.get("local_id")), nextId++);
                }
            }
        }
        List<Item> stored = new ArrayList<>();
        Map<Long, Long> localIds = new HashMap<>();
        for (String set : SETS) {
            for (JsonObject object : objects(body, set)) {
                Long localId = number(object.get("local_id"));
                Long id = number(object.get("id"));
                Item item = new Item();
                item.id = id != null ? id : created.get(set + "/" + localId);
                item.set = set;
                item.fields = new JsonObject();
                for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                    String name = field.getKey();
                    String target = REFS.get(set + "." + name);
                    if (target != null) {
                        Long ref = reference(account, field.getValue(), target, created);
                        if (ref == null && !field.getValue().isJsonNull()) {
                            throw new Conflict("Unknown " + name + " " + field.getValue(), set, localId, id);
                        }
                        item.fields.add(name, ref == null ? JsonNull.INSTANCE : new JsonPrimitive(ref));
                    } else if (!name.equals("id") && !name.equals("local_id") && !name.equals("updated_at")
                            && !name.equals("resource_uri") && !name.equals("created_at")) {
                        // Dates are kept and answered in ISO form, whichever form they were sent in.
                        item.fields.add(name, name.equals("interaction_date") && !field.getValue().isJsonNull()
                                ? new JsonPrimitive(field.getValue().getAsString().replace(' ', 'T')) : field.getValue());
                    }
                }
                if (id == null) {
                    localIds.put(item.id, localId);
                }
                stored.add(item);
            }
        }
        for (Item item : stored) {
            Item old = account.items.get(item.id);
            item.createdAt = old != null ? old.createdAt : now;
            item.updatedAt = now;
            account.items.put(item.id, item);
        }
        JsonObject deleteSets = body.has("delete_sets") && body.get("delete_sets").isJsonObject()
                ? body.getAsJsonObject("delete_sets") : new JsonObject();
        boolean deleted = false;
        for (String set : SETS) {
            for (JsonElement element : deleteSets.has(set) && deleteSets.get(set).isJsonArray()
                    ? deleteSets.getAsJsonArray(set) : new JsonArray()) {
                Item item = account.items.get(element.getAsLong());
                if (item != null && item.set.equals(set) && item.deletedAt == null) {
                    delete(account, item, now);
                    deleted = true;
                }
            }
        }
        if (!stored.isEmpty() || deleted) {
            String token = String.valueOf(headers.getFirst("X-SA-DEVICE-TOKEN"));
            for (Map.Entry<String, JsonObject> device : account.devices.entrySet()) {
                JsonElement pushToken = device.getValue().get("push_token");
                if (!device.getKey().equals(token) && pushToken != null && !pushToken.isJsonNull()) {
                    // A push for each of the account's other devices that has a push token is
                    // queued in memory for takePushes; nothing is sent to a push service.
                    if (!pushes.containsKey(pushToken.getAsString())) {
                        pushes.put(pushToken.getAsString(), new ArrayList<String>());
                    }
                    pushes.get(pushToken.getAsString()).add("Terminal data updated!");
                }
            }
        }
        return changes(account, since(string(body, "last_synced")), now, localIds, deleteSets);
    }

    /** Deletes an object; tag links and port rules of a deleted object go with it, other references are cleared. */
    private void delete(Account account, Item item, String now) {
        item.deletedAt = now;
        item.updatedAt = now;
        for (Item other : account.items.values()) {
            if (other.deletedAt != null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> field : new ArrayList<>(other.fields.entrySet())) {
                if (item.set.equals(REFS.get(other.set + "." + field.getKey())) && !field.getValue().isJsonNull()
                        && field.getValue().getAsLong() == item.id) {
                    if (other.set.equals("taghost_set") || other.set.equals("pfrule_set")) {
                        delete(account, other, now);
                        break;
                    }
                    other.fields.add(field.getKey(), JsonNull.INSTANCE);
                    other.updatedAt = now;
                }
            }
        }
    }

    /** A reference as sent: a server id, or "<set>/<local id>" of an object sent in the same request. */
    private Long reference(Account account, JsonElement value, String target, Map<String, Long> created) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        String text = value.getAsString();
        if (text.startsWith(target + "/")) {
            return created.get(text);
        }
        Long id = number(value);
        Item item = id != null ? account.items.get(id) : null;
        return item != null && item.deletedAt == null && item.set.equals(target) ? id : null;
    }

    /** All live objects changed since the time (all of them without one), and the ids deleted since then. */
    private JsonObject changes(Account account, String since, String now, Map<Long, Long> localIds, JsonObject sentDeletions) {
        JsonObject result = new JsonObject();
        result.addProperty("now", now);
        JsonObject deleteSets = new JsonObject();
        for (String set : SETS) {
            JsonArray objects = new JsonArray();
            Set<Long> deleted = new HashSet<>();
            if (sentDeletions.has(set) && sentDeletions.get(set).isJsonArray()) {
                for (JsonElement id : sentDeletions.getAsJsonArray(set)) {
                    deleted.add(id.getAsLong());
                }
            }
            for (Item item : account.items.values()) {
                if (!item.set.equals(set)) {
                    continue;
                }
                if (item.deletedAt == null && (since == null || item.updatedAt.compareTo(since) >= 0
                        || localIds.containsKey(item.id))) {
                    objects.add(render(item, localIds.get(item.id)));
                } else if (item.deletedAt != null && (item.deletedAt.equals(now)
                        || since != null && item.deletedAt.compareTo(since) >= 0)) {
                    deleted.add(item.id);
                }
            }
            result.add(set, objects);
            deleteSets.add(set, gson.toJsonTree(deleted));
        }
        result.add("delete_sets", deleteSets);
        return result;
    }

    private JsonObject render(Item item, Long localId) {
        JsonObject object = item.fields.deepCopy();
        for (Map.Entry<String, JsonElement> field : item.fields.entrySet()) {
            String target = REFS.get(item.set + "." + field.getKey());
            if (target != null && !field.getValue().isJsonNull()) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", field.getValue().getAsLong());
                ref.addProperty("resource_uri", URIS[indexOf(target)] + field.getValue().getAsLong() + "/");
                object.add(field.getKey(), ref);
            }
        }
        object.addProperty("id", item.id);
        object.addProperty("local_id", localId);
        object.addProperty("resource_uri", URIS[indexOf(item.set)] + item.id + "/");
        object.addProperty("created_at", item.createdAt);
        object.addProperty("updated_at", item.updatedAt);
        return object;
    }

    // ---- small helpers ----

    private static List<JsonObject> objects(JsonObject body, String set) {
        List<JsonObject> result = new ArrayList<>();
        if (body.has(set) && body.get(set).isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray(set)) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private static int indexOf(String set) {
        for (int i = 0; i < SETS.length; i++) {
            if (SETS[i].equals(set)) {
                return i;
            }
        }
        throw new IllegalArgumentException(set);
    }

    private static Long number(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return Long.parseLong(value.getAsString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** last_synced as the client sends it ("yyyy-MM-dd HH:mm:ss" or with a 'T'); empty means none. */
    private static String since(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim().replace(' ', 'T');
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 0);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static Object[] reply(int code, JsonElement body) {
        return new Object[]{code, body};
    }

    private String randomBase64(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static byte[] digest(String algorithm, byte[] value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(value);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte b : value) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
