/*
 * Performs HTTPS GET and POST requests with a hard deadline, a cancellation token, a reply-size
 * cap and an optional check of the reached address. `exchange` does the work and the other entry
 * points wrap it, adding strict UTF-8 JSON decoding. A wrapping socket factory reports each new
 * socket to the token, so `cancel` can close it from another thread. A shared scheduler
 * disconnects the connection when the deadline passes. Each stage calls `check`, so cancellation
 * or an expired deadline surfaces as an IOException between stages and between read chunks.
 */
package org.dralara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * HTTPS requests bounded by a wall-clock deadline and a cancellation token. The token sees the
 * socket of the request in flight, so cancelling closes it.
 */
final class BoundedHttps {
    /** Largest JSON answer read. */
    static final int MAX_REPLY = 256 * 1024;
    /** Disconnects a request when its deadline passes, so a stalled read cannot outlast it. */
    private static final ScheduledExecutorService CUTOFF =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "bounded-https-cutoff");
                thread.setDaemon(true);
                return thread;
            });

    private BoundedHttps() {
    }

    /** POSTs body to the endpoint and returns the JSON answer. */
    static JSONObject post(NetworkConfig.Endpoint endpoint, byte[] body, long deadline,
            CancelToken token) throws Exception {
        return postPath(endpoint, "", body, deadline, token);
    }

    /** POSTs body to the endpoint URL plus path and returns the JSON answer. */
    static JSONObject postPath(NetworkConfig.Endpoint endpoint, String path, byte[] body,
            long deadline, CancelToken token) throws Exception {
        // The endpoint's expectedIps make the address check apply; `request` passes an empty list,
        // which skips it.
        return json(exchange(endpoint.url + path, body, MAX_REPLY, deadline, token,
                endpoint.expectedIps));
    }

    /** GETs url (body null) or POSTs the JSON body and returns the JSON answer. */
    static JSONObject request(String url, byte[] body, long deadline, CancelToken token)
            throws Exception {
        return json(exchange(url, body, MAX_REPLY, deadline, token, Collections.emptyList()));
    }

    /**
     * GETs url (body null) or POSTs the JSON body and returns at most max bytes of the answer.
     * Only status 200 counts; any other status throws Refused. When expectedIps is not empty the
     * connection must reach one of them. No redirects, caches or compression.
     */
    static byte[] exchange(String url, byte[] body, int max, long deadline, CancelToken token,
            List<String> expectedIps) throws Exception {
        URL target = new URL(url);
        // Anything other than https is refused before any network work.
        if (!"https".equals(target.getProtocol())) throw new IOException("HTTPS required");
        check(deadline, token);
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        // The connection's own factory is wrapped, so TLS setup is unchanged while every socket is
        // tracked.
        Sockets sockets = new Sockets(connection.getSSLSocketFactory(), token);
        connection.setSSLSocketFactory(sockets);
        // The delay is at least 1 ms; `check` has just thrown if the deadline had passed.
        ScheduledFuture<?> cutoff = CUTOFF.schedule(connection::disconnect,
                Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        try {
            long remaining = deadline - System.currentTimeMillis();
            // The timeouts are the remaining time capped at 5 s for connect and 8 s per read. With
            // 3000 ms left both are 3000; with 20000 ms left they are 5000 and 8000. Each is at
            // most 8000, so the int cast cannot overflow.
            connection.setConnectTimeout((int) Math.max(1L, Math.min(5_000L, remaining)));
            connection.setReadTimeout((int) Math.max(1L, Math.min(8_000L, remaining)));
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
            }
            connection.connect();
            // Sockets keeps the last socket created, which after connect is the one carrying this
            // request.
            InetAddress reached = sockets.socket == null ? null : sockets.socket.getInetAddress();
            // The address check runs before the body is written, so no body goes out over a route
            // to an unlisted address.
            if (!expectedIps.isEmpty()
                    && (reached == null || !expectedIps.contains(reached.getHostAddress())))
                throw new IOException("Route reached an unexpected address");
            if (body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            check(deadline, token);
            int status = connection.getResponseCode();
            if (status != 200) throw new Refused(status);
            String encoding = connection.getHeaderField("Content-Encoding");
            // Identity encoding was requested, so an answer that declares any other encoding is
            // refused.
            if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                throw new IOException("Compressed answer refused");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    check(deadline, token);
                    // Writing the check as n > max - size avoids adding to the size. With max
                    // 262144, 260000 bytes held and an 8192-byte chunk, the read fails.
                    if (n > max - out.size()) throw new IOException("Answer exceeds its bound");
                    out.write(buffer, 0, n);
                }
            }
            check(deadline, token);
            return out.toByteArray();
        } finally {
            // The token's socket is cleared only if it is still this request's, so a newer request
            // sharing the token keeps its own.
            cutoff.cancel(false);
            if (token.activeSocket == sockets.socket) token.activeSocket = null;
            connection.disconnect();
        }
    }

    /** Strict UTF-8 JSON object: malformed bytes are refused, not replaced. */
    static JSONObject json(byte[] bytes) throws Exception {
        // The REPORT actions make bad byte sequences throw instead of becoming replacement
        // characters.
        return new JSONObject(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString());
    }

    private static void check(long deadline, CancelToken token) throws IOException {
        // Cancellation and thread interruption are checked before the deadline, so a cancelled
        // request reports cancellation even when it is also late.
        if (token.cancelled || Thread.currentThread().isInterrupted())
            throw new IOException("Request cancelled");
        if (System.currentTimeMillis() >= deadline) throw new IOException("Request deadline passed");
    }

    /** A status other than 200. */
    static final class Refused extends IOException {
        final int status;

        Refused(int status) {
            super("Host refused the request (" + status + ")");
            this.status = status;
        }
    }

    /**
     * Both fields are volatile because the request thread writes them and any other thread may
     * call cancel.
     */
    static final class CancelToken {
        volatile boolean cancelled;
        volatile Socket activeSocket;

        CancelToken() {
        }

        /** Marks the token cancelled and closes the open connection. */
        void cancel() {
            // The flag is set before the socket is read, while track stores the socket before
            // reading the flag. Whichever side runs second sees the other's write, so a socket
            // created during a cancel is still closed.
            cancelled = true;
            Socket socket = activeSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }
        }

        /** Like cancel, but closes the connection without blocking the caller. */
        void cancelAsync() {
            // The flag is set on the caller's thread, so the next `check` fails at once; only the
            // possibly blocking close moves to a daemon thread.
            cancelled = true;
            Thread closer = new Thread(this::cancel, "bounded-https-cancel");
            closer.setDaemon(true);
            closer.start();
        }
    }

    /** Hands every socket the connection opens to the token, and keeps the last one. */
    private static final class Sockets extends SSLSocketFactory {
        final SSLSocketFactory base;
        final CancelToken token;
        volatile Socket socket;

        Sockets(SSLSocketFactory base, CancelToken token) {
            this.base = base;
            this.token = token;
        }

        private Socket track(Socket created) throws IOException {
            // The socket is stored on the factory for the address check and on the token for
            // cancellation.
            socket = created;
            token.activeSocket = created;
            // A token cancelled before creation closes the new socket at once and aborts the
            // connect.
            if (token.cancelled) {
                created.close();
                throw new IOException("Request cancelled");
            }
            return created;
        }

        /**
         * Every overload routes its socket through track, whichever form HttpsURLConnection uses.
         */
        @Override public Socket createSocket() throws IOException {
            return track(base.createSocket());
        }

        @Override public Socket createSocket(Socket plain, String host, int port, boolean close)
                throws IOException {
            return track(base.createSocket(plain, host, port, close));
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return track(base.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress local,
                int localPort) throws IOException {
            return track(base.createSocket(host, port, local, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return track(base.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local,
                int localPort) throws IOException {
            return track(base.createSocket(host, port, local, localPort));
        }

        @Override public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }
    }
}
