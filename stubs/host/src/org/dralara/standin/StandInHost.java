// The stand-in host: a small HTTPS server on localhost:443 that plays the campaign's web host
// (https://…/index.php?action=…) for runs and tests of the app. It stores what it is given and
// signs what it issues with its own P-256 key (host.p12, alias "authority"), whose public half is
// the app's campaign_authority_key setting. stubs/README.md lists its actions and their wire form.
package org.dralara.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class StandInHost {
    /** Parallel test runs of several working copies take turns on port 443 through this lock. */
    static final String LOCK = "/tmp/dralara-standin.lock";
    /**
     * Actions by name: the action query of /index.php, else the request path (for example
     * "/index.php/invite" or "/paper.json"). Each area registers its own in start().
     */
    static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();
    /** Every signed campaign event the host issued, oldest first; sync hands them to devices. */
    static final List<JSONObject> EVENTS = Collections.synchronizedList(new ArrayList<>());
    static final Properties SETTINGS = new Properties();
    static final SecureRandom RANDOM = new SecureRandom();
    static KeyPair authority;
    /** The authority's public key, base64url of its X.509 form. */
    static String key;

    private StandInHost() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in host: " + setting("endpoint"));
    }

    /**
     * Starts the host once per JVM. It first takes the cross-process lock and keeps it for the
     * JVM's life, so a second JVM waits here until the first one ends.
     */
    public static void start() throws Exception {
        Object gate = System.getProperties().computeIfAbsent("dralara.standin.gate",
                name -> new Object());
        synchronized (gate) {
            if (System.getProperties().get("dralara.standin.lock") != null) return;
            FileChannel lock = FileChannel.open(Paths.get(LOCK), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            lock.lock();
            try {
                serve();
            } catch (Exception failure) {
                lock.close();
                throw failure;
            }
            System.getProperties().put("dralara.standin.lock", lock);
        }
    }

    private static void serve() throws Exception {
        load();
        NetworkActions.register();
        AdminActions.register();
        FlyerActions.register();
        InvitationActions.register();
        ReleaseActions.register();
        SyncActions.register();
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StandInHost::handle);
        server.start();
    }

    /** The stub's own directory, with its settings and key stores. */
    private static Path home() {
        return Paths.get(System.getProperty("dralara.standin.home", "stubs/host"));
    }

    /**
     * State that tests change directly, one map of the name for the whole JVM: Robolectric's
     * sandboxes each load their own copy of these classes, and only the first copy started serves.
     */
    @SuppressWarnings("unchecked")
    static <V> Map<String, V> shared(String name) {
        return (Map<String, V>) System.getProperties().computeIfAbsent("dralara.standin." + name,
                property -> new ConcurrentHashMap<String, V>());
    }

    /** A setting of standin.properties, such as "admin.code". */
    public static String setting(String name) throws Exception {
        load();
        return SETTINGS.getProperty(name);
    }

    /** Loads the settings and the authority key once. */
    private static synchronized void load() throws Exception {
        if (authority != null) return;
        try (InputStream in = Files.newInputStream(home().resolve("standin.properties"))) {
            SETTINGS.load(in);
        }
        KeyStore store = store();
        authority = new KeyPair(store.getCertificate("authority").getPublicKey(),
                (PrivateKey) store.getKey("authority", password()));
        key = b64(authority.getPublic().getEncoded());
    }

    /** host.p12: the signing key "authority" and the TLS key "tls". */
    static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home().resolve("host.p12"))) {
            store.load(in, password());
        }
        return store;
    }

    private static char[] password() {
        return SETTINGS.getProperty("store.password").toCharArray();
    }

    /** A TLS context serving only the "tls" key of the store. */
    private static SSLContext tls() throws Exception {
        KeyStore store = store();
        KeyStore only = KeyStore.getInstance("PKCS12");
        only.load(null, null);
        only.setKeyEntry("tls", store.getKey("tls", password()), password(),
                store.getCertificateChain("tls"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(only, password());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                Request request = new Request(exchange);
                Action action = ACTIONS.get(request.name);
                reply = action == null ? Reply.error(404, "unknown-action") : action.run(request);
            } catch (Refusal refusal) {
                reply = Reply.error(refusal.status, refusal.getMessage());
            } catch (Exception malformed) {
                reply = Reply.error(400, "bad-request");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** An envelope {key, body, sig} of body signed by the authority with SHA256withECDSA. */
    public static JSONObject signed(JSONObject body) throws Exception {
        load();
        String text = body.toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(authority.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("key", key).put("body", text)
                .put("sig", b64(signer.sign()));
    }

    /**
     * A signed campaign announcement event around data, in the shape CharityAnnouncements checks
     * (its id is hash of the body).
     */
    static JSONObject event(JSONObject data) throws Exception {
        return signed(new JSONObject().put("type", "announcement")
                .put("group", "charity-announcements").put("round", 0).put("who", hash(key))
                .put("name", "خیریه").put("time", System.currentTimeMillis())
                .put("nonce", token()).put("data", data));
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Base64url SHA-256 of the UTF-8 text: 43 characters. */
    public static String hash(String text) throws Exception {
        return b64(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A fresh random 43-character token. */
    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return b64(bytes);
    }

    interface Action {
        Reply run(Request request) throws Exception;
    }

    static final class Request {
        final String method;
        final String name;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) query.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            String path = exchange.getRequestURI().getPath();
            name = "/index.php".equals(path) && query.containsKey("action")
                    ? query.get("action") : path;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > 4 * 1024 * 1024) throw new IOException("Body too large");
                    out.write(buffer, 0, n);
                }
            }
            body = out.toByteArray();
        }

        JSONObject json() throws Exception {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JSONObject object) {
            return new Reply(200, "application/json",
                    object.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code) {
            return new Reply(status, "application/json", ("{\"v\":1,\"error\":\"" + code + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A refused request: its status and a short error code. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }
}
