// A stand-in for the account server that can't be had: it keeps the accounts in memory and does the real work.
package com.server.auditor.ssh.client.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final String PREFIX = "/api/v1/";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final List<String> PLANS = Arrays.asList("free", "premium", "trial", "teacher",
            "student", "team_owner", "team_member", "team_trial");
    private static final List<String> ROUTES = Arrays.asList("POST login", "GET account",
            "POST verify_email", "POST username", "POST password", "POST two_factor/start",
            "POST two_factor/confirm", "POST two_factor/disable", "POST logout", "POST settings",
            "GET settings", "GET team/members", "GET team/groups", "GET team/public_keys");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private boolean refuse;

    private static final class Account {
        String username, password, token, salt, hmacSalt, settings;
        boolean emailVerified, hasTrial, syncLocked;
        String plan = "free";
        long planStart, planEnd;
        String teamName, teamOwner, teamManager;
        List<String> members = List.of(), groups = List.of();
        Map<String, String> publicKeys = Map.of();
        int verifyRequests;
        String pendingSecret, activeSecret, disableToken;
    }

    /** Any answer but 200. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Failure(int status, String message, String field) {
            super(message);
            this.status = status;
            this.body = field == null ? json("error", message) : json("error", message, "field", field);
        }
    }

    public ApiServer(File accountsJson) throws IOException {
        this(Files.readAllBytes(accountsJson.toPath()));
    }

    public ApiServer(InputStream accountsJson) throws IOException {
        this(accountsJson.readAllBytes());
    }

    private ApiServer(byte[] accountsJson) throws IOException {
        try {
            JSONArray list = new JSONArray(new String(accountsJson, StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Account a = new Account();
                a.username = item.getString("username");
                a.password = item.getString("password");
                a.emailVerified = item.optBoolean("email_verified", false);
                newKeys(a);
                if (accounts.put(a.username, a) != null) throw new IOException("Listed twice: " + a.username);
            }
        } catch (JSONException e) {
            throw new IOException("Bad accounts file: " + e.getMessage(), e);
        }
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("Already started");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", this::handle);
        s.start();
        server = s;
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("Not started");
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + PREFIX;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) throw new IllegalArgumentException("Usage: ApiServer <accounts.json> [port]");
        ApiServer s = new ApiServer(new File(args[0]));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(s.getBaseUrl());
    }

    // Test-only calls: no HTTP route reaches these.

    public synchronized void setPlan(String username, String plan, boolean hasTrial,
            long planStartMillis, long planEndMillis, boolean syncLocked) {
        if (!PLANS.contains(plan)) throw new IllegalArgumentException("Unknown plan: " + plan);
        Account a = find(username);
        a.plan = plan;
        a.hasTrial = hasTrial;
        a.planStart = planStartMillis;
        a.planEnd = planEndMillis;
        a.syncLocked = syncLocked;
    }

    public synchronized void setTeam(String username, String teamName, String ownerName, String managerName,
            List<String> memberNames, List<String> sharedGroupLabels, Map<String, String> memberPublicKeys) {
        Account a = find(username);
        a.teamName = teamName;
        a.teamOwner = ownerName;
        a.teamManager = managerName;
        a.members = memberNames == null ? List.of() : List.copyOf(memberNames);
        a.groups = sharedGroupLabels == null ? List.of() : List.copyOf(sharedGroupLabels);
        a.publicKeys = memberPublicKeys == null ? Map.of() : new LinkedHashMap<>(memberPublicKeys);
    }

    public synchronized void setEmailVerified(String username, boolean verified) {
        find(username).emailVerified = verified;
    }

    public synchronized void refuseAll(boolean refuse) {
        this.refuse = refuse;
    }

    public synchronized JSONObject getSettings(String username) {
        String settings = find(username).settings;
        return settings == null ? null : parse(settings);
    }

    public synchronized int getVerifyEmailRequests(String username) {
        return find(username).verifyRequests;
    }

    public synchronized String getTwoFactorSecret(String username) {
        Account a = find(username);
        return a.pendingSecret != null ? a.pendingSecret : a.activeSecret;
    }

    public static String totp(String base32Secret, long timeMillis) {
        byte[] counter = ByteBuffer.allocate(8).putLong(Math.floorDiv(timeMillis, 30_000L)).array();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(counter);
            int o = h[h.length - 1] & 0x0f;
            int code = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", code % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), text);
        } catch (Failure e) {
            status = e.status;
            body = e.body;
        } catch (RuntimeException e) {
            status = 500;
            body = json("error", "Server error");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject dispatch(String method, String path, String auth, String text) throws Failure {
        if (refuse) throw new Failure(500, "Server error", null);
        String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (route.endsWith("/")) route = route.substring(0, route.length() - 1);
        String key = method.toUpperCase(Locale.ROOT) + " " + route;
        if (!ROUTES.contains(key)) throw new Failure(404, "Not found", null);
        Account a = key.equals("POST login") ? null : authorise(auth);
        JSONObject in = new JSONObject();
        try {
            if (key.startsWith("POST ") && !text.trim().isEmpty()) in = new JSONObject(text);
        } catch (JSONException e) {
            throw new Failure(400, "Invalid JSON", null);
        }
        switch (key) {
            case "POST login":
                a = accounts.get(in.optString("username"));
                if (a == null || !a.password.equals(in.optString("password"))) {
                    throw new Failure(401, "Incorrect username or password", null);
                }
                if (a.token == null) a.token = hex(32);
                return credentials(a);
            case "GET account":
                return json("username", a.username, "email_verified", a.emailVerified,
                        "two_factor_enabled", a.activeSecret != null, "plan", a.plan, "has_trial", a.hasTrial,
                        "plan_start", a.planStart, "plan_end", a.planEnd, "sync_locked", a.syncLocked,
                        "team_name", a.teamName, "team_owner", a.teamOwner, "team_manager", a.teamManager);
            case "POST verify_email":
                a.verifyRequests++;
                return json();
            case "POST username":
                checkPassword(a, in, "password");
                String name = in.optString("username");
                Account other = accounts.get(name);
                if (other != null && other != a) throw new Failure(400, "This username is already taken", "username");
                int at = name.indexOf('@');
                if (at < 1 || at != name.lastIndexOf('@') || name.indexOf('.', at + 2) < 0 || name.endsWith(".")) {
                    throw new Failure(400, "Incorrect email format", "username");
                }
                accounts.remove(a.username);
                a.username = name;
                a.emailVerified = false;
                accounts.put(name, a);
                return json("username", name);
            case "POST password":
                checkPassword(a, in, null);
                String password = in.optString("new_password");
                if (password.isEmpty()) throw new Failure(400, "The new password can't be empty", "new_password");
                a.password = password;
                newKeys(a);
                return credentials(a);
            case "POST two_factor/start":
                checkPassword(a, in, null);
                if (a.activeSecret != null) {
                    a.disableToken = hex(16);
                    return json("token", a.disableToken);
                }
                StringBuilder secret = new StringBuilder();
                for (int i = 0; i < 16; i++) secret.append(BASE32.charAt(random.nextInt(32)));
                a.pendingSecret = secret.toString();
                return json("secret", a.pendingSecret);
            case "POST two_factor/confirm":
                if (!codeMatches(a.pendingSecret, in.optString("code"))) throw new Failure(400, "Invalid code", null);
                a.activeSecret = a.pendingSecret;
                a.pendingSecret = null;
                a.disableToken = null;
                return json("two_factor_enabled", true);
            case "POST two_factor/disable":
                if (a.disableToken == null || !a.disableToken.equals(in.optString("token"))
                        || !codeMatches(a.activeSecret, in.optString("code"))) {
                    throw new Failure(400, "Invalid code", null);
                }
                a.activeSecret = null;
                a.disableToken = null;
                return json("two_factor_enabled", false);
            case "POST logout":
                a.token = null;
                return json();
            case "POST settings":
                a.settings = in.toString();
                return json();
            case "GET settings":
                return a.settings == null ? json() : parse(a.settings);
            case "GET team/members":
                return objects(a.members, "username");
            case "GET team/groups":
                return objects(a.groups, "label");
            default: // GET team/public_keys
                JSONArray keys = new JSONArray();
                a.publicKeys.forEach((user, publicKey) -> keys.put(json("username", user, "public_key", publicKey)));
                return json("objects", keys);
        }
    }

    private Account authorise(String header) throws Failure {
        if (header != null && header.startsWith("ApiKey ")) {
            String key = header.substring("ApiKey ".length()).trim();
            int colon = key.lastIndexOf(':');
            Account a = colon < 0 ? null : accounts.get(key.substring(0, colon));
            if (a != null && a.token != null && a.token.equals(key.substring(colon + 1))) return a;
        }
        throw new Failure(401, "Invalid API key", null);
    }

    private static void checkPassword(Account a, JSONObject in, String field) throws Failure {
        String password = in.optString("password");
        if (password.isEmpty() || !password.equals(a.password)) throw new Failure(403, "Wrong password", field);
    }

    /** Whether the code matches the secret now or one 30 s step either side. */
    private static boolean codeMatches(String secret, String code) {
        if (secret == null) return false;
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + step * 30_000L).equals(code.trim())) return true;
        }
        return false;
    }

    private Account find(String username) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("No such account: " + username);
        return a;
    }

    private void newKeys(Account a) {
        a.token = hex(32);
        a.salt = Base64.getEncoder().encodeToString(bytes(16));
        a.hmacSalt = Base64.getEncoder().encodeToString(bytes(16));
    }

    private static JSONObject credentials(Account a) {
        return json("username", a.username, "token", a.token, "salt", a.salt, "hmac_salt", a.hmacSalt);
    }

    private byte[] bytes(int count) {
        byte[] b = new byte[count];
        random.nextBytes(b);
        return b;
    }

    private String hex(int count) {
        return String.format("%0" + count * 2 + "x", new BigInteger(1, bytes(count)));
    }

    private static byte[] base32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.replace("=", "").toUpperCase(Locale.ROOT).toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) throw new IllegalArgumentException("Not a base32 secret");
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static JSONObject objects(List<String> values, String name) {
        JSONArray list = new JSONArray();
        for (String value : values) list.put(json(name, value));
        return json("objects", list);
    }

    /** An object from name, value pairs; a null value is written as JSON null. */
    private static JSONObject json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        }
        return new JSONObject(map);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
