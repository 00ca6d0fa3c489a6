/*
 * Exchanges the whole signed ledger with nearby phones over Bluetooth RFCOMM and records traffic
 * metrics in preferences. start opens the server socket, registers the discovery receiver and
 * launches two daemon threads. listen hands each accepted socket to its own thread, while seek
 * visits bonded and discovered devices every ROUND_MS and then restarts discovery. Both paths end
 * in exchange. The connections, connecting and found sets are shared across these threads. stop
 * closes everything, and a failed accept calls it by itself.
 */
package org.dralara.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bluetooth transport that exchanges ledger data with nearby phones: an RFCOMM server under
 * the app's own service UUID, and rounds that connect to the paired and discovered phones. One
 * exchange is one packet each way, a length-prefixed JSON array of all signed envelopes of the
 * ledger; the connecting side sends first. What arrives goes through Ledger.merge.
 */
final class Transport {
    static final UUID SERVICE = UUID.fromString("6f1d3c52-8a4e-4b7d-9c21-5e0a7b3d9f64");
    /** The largest packet read from a peer. */
    static final int MAX_PACKET = 16 << 20;
    /** Pause between two rounds of connections and discovery. */
    static final long ROUND_MS = 30_000L;

    /** Exchange connections opened with nearby phones. */
    final Set<BluetoothSocket> connections = ConcurrentHashMap.newKeySet();
    /** Nearby phones whose connection is being set up. */
    final Set<BluetoothDevice> connecting = ConcurrentHashMap.newKeySet();
    /**
     * Read and written by the caller, listener and seeker threads outside the lock, hence
     * volatile. Both loops check it on every pass.
     */
    volatile boolean running;
    volatile boolean scanning;
    private final Context context;
    private final Ledger ledger;
    /**
     * Filled by the receiver and drained by seek at the start of each round.
     */
    private final Set<BluetoothDevice> found = ConcurrentHashMap.newKeySet();
    private BluetoothAdapter adapter;
    private BluetoothServerSocket server;
    private Thread listener, seeker;

    /** Found phones join the next round; the end of discovery ends the scan. */
    private final BroadcastReceiver discovery = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any other action reaching here is ACTION_DISCOVERY_FINISHED, the only other action
            // in the filter.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) found.add(device);
            } else scanning = false;
        }
    };

    Transport(Context context, Ledger ledger) {
        this.context = context.getApplicationContext();
        this.ledger = ledger;
    }

    /** Opens the server and starts the rounds; a running transport stays as it is. */
    synchronized void start() throws IOException {
        if (running) return;
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("بلوتوث روشن نیست.");
        server = adapter.listenUsingRfcommWithServiceRecord("dralara-ledger", SERVICE);
        // Set only after the server socket opened, so an exception from
        // listenUsingRfcommWithServiceRecord leaves the transport stopped and retryable.
        running = true;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(discovery, filter, Context.RECEIVER_EXPORTED);
        } else context.registerReceiver(discovery, filter);
        listener = daemon(this::listen, "bluetooth-listen");
        seeker = daemon(this::seek, "bluetooth-seek");
    }

    /** Closes the server and every connection and ends the rounds. */
    synchronized void stop() {
        if (!running) return;
        // Cleared first, so when closing the server makes accept fail, the stop() that listen then
        // calls returns at once.
        running = false;
        scanning = false;
        try {
            context.unregisterReceiver(discovery);
            // Both calls can throw once the Bluetooth permission is gone. The catch absorbs that
            // so the sockets below still close.
            adapter.cancelDiscovery();
        } catch (RuntimeException ignored) {
            // The radio went away with its permission.
        }
        close(server);
        for (BluetoothSocket socket : connections) close(socket);
        // The interrupt wakes the seeker from its round sleep so it returns at once.
        listener.interrupt();
        seeker.interrupt();
    }

    private static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Answers the phones that connect to this one: read their packet, then send ours. */
    private void listen() {
        while (running) {
            try {
                BluetoothSocket socket = server.accept();
                // Each accepted peer gets its own thread, so one slow exchange does not hold up
                // the next accept.
                daemon(() -> exchange(socket, socket.getRemoteDevice(), false), "bluetooth-peer");
            } catch (IOException | RuntimeException closed) {
                // The server is gone (the radio went off, or stop()): the transport ends with it,
                // so that the next start opens it again.
                stop();
                return;
            }
        }
    }

    /** Each round visits the paired phones and those found since, then discovers again. */
    private void seek() {
        while (running) {
            try {
                // Bonded devices come first and found ones after them. The LinkedHashSet keeps
                // that order and lists a device that is both only once.
                Set<BluetoothDevice> peers = new LinkedHashSet<>(adapter.getBondedDevices());
                peers.addAll(found);
                found.clear();
                for (BluetoothDevice device : peers) {
                    // Checked per device so stop takes effect between connections. connect blocks
                    // through the whole exchange, so devices are visited one after another.
                    if (running) connect(device);
                }
                // If startDiscovery returns false, scanning stays false, because no finished event
                // will come.
                scanning = running && adapter.startDiscovery();
            } catch (RuntimeException refused) {
                scanning = false;
            }
            try {
                // The sleep also paces failed rounds, so a lost permission retries after ROUND_MS
                // instead of spinning.
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private void connect(BluetoothDevice device) {
        connecting.add(device);
        BluetoothSocket socket = null;
        try {
            // A running discovery interferes with RFCOMM connection setup, so it is cancelled
            // before every connect. seek restarts it at the end of the round.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERVICE);
            socket.connect();
        } catch (IOException | RuntimeException unreachable) {
            close(socket);
            return;
        } finally {
            connecting.remove(device);
        }
        exchange(socket, device, true);
    }

    /**
     * One exchange over an open connection, counted in BluetoothMetrics. It succeeds when the
     * peer's packet merges; a packet with one invalid envelope is refused whole.
     */
    private void exchange(BluetoothSocket socket, BluetoothDevice peer, boolean sendFirst) {
        // Registered so stop can close the socket and unblock a read that is waiting on a silent
        // peer.
        connections.add(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The connecting side writes first and the accepting side reads first, so each read
            // meets a write already under way and neither side waits on the other.
            if (sendFirst) send(out);
            String received = receive(in);
            if (!sendFirst) send(out);
            int before, after;
            // Event counts are taken under the ledger lock before and after merge. 120 before and
            // 127 after give newRecords 7.
            synchronized (ledger) {
                before = ledger.events.size();
            }
            ledger.merge(received);
            synchronized (ledger) {
                after = ledger.events.size();
            }
            // Reached only after merge returned, so only peers whose packet merged are remembered
            // and counted.
            if (peer != null) rememberPeer(peer.getAddress());
            count("successfulExchanges", 1, "newRecords", after - before);
            if (after > before) {
                // Restricted to this app's package and sent only when the merge added events.
                context.sendBroadcast(new Intent("org.dralara.app.PEER_LEDGER_CHANGED")
                        .setPackage(context.getPackageName()));
            }
        } catch (Exception failed) {
            // A broken connection or a refused packet ends this exchange; the next round retries.
        } finally {
            connections.remove(socket);
            close(socket);
        }
    }

    private void send(DataOutputStream out) throws IOException {
        String envelopes;
        synchronized (ledger) {
            // Serialised under the ledger lock so a concurrent merge cannot change the events
            // while they are read.
            envelopes = new JSONArray(ledger.events.values()).toString();
        }
        byte[] packet = envelopes.getBytes(StandardCharsets.UTF_8);
        // The 4-byte length prefix is why the byte counters add 4 to the payload size.
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
        count("sentPackets", 1, "sentBytes", packet.length + 4);
    }

    private String receive(DataInputStream in) throws IOException {
        int length = in.readInt();
        // MAX_PACKET is 16 << 20 = 16,777,216 bytes. The prefix is checked before allocating, and
        // a negative length is refused as well.
        if (length < 0 || length > MAX_PACKET) throw new IOException("Packet too large");
        byte[] packet = new byte[length];
        // readFully blocks until all length bytes arrive and throws EOFException if the peer
        // closes early.
        in.readFully(packet);
        count("receivedPackets", 1, "receivedBytes", length + 4);
        return new String(packet, StandardCharsets.UTF_8);
    }

    /** Adds to two counters and stamps the transfer time. */
    private void count(String first, long add, String second, long more) {
        // The class lock serialises each read-then-write of the counters across peer threads, so
        // two exchanges finishing together do not lose an increment.
        synchronized (Transport.class) {
            SharedPreferences state = BluetoothMetrics.state(context);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor edit = state.edit()
                    .putLong(first, state.getLong(first, 0) + add)
                    .putLong(second, state.getLong(second, 0) + more)
                    .putLong("lastTransfer", now);
            if (first.equals("successfulExchanges")) edit.putLong("lastSuccessfulExchange", now);
            edit.apply();
        }
    }

    private void rememberPeer(String address) {
        synchronized (Transport.class) {
            SharedPreferences settings = context.getSharedPreferences("settings",
                    Context.MODE_PRIVATE);
            // A copy is edited because the set returned by getStringSet must not be modified.
            // Preferences are written only for a new address.
            Set<String> peers = new HashSet<>(settings.getStringSet("knownPeers",
                    Collections.emptySet()));
            if (peers.add(address)) settings.edit().putStringSet("knownPeers", peers).apply();
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** Open connections now. */
    int activeConnections() {
        int active = 0;
        for (BluetoothSocket socket : connections) {
            // Sockets still in the set but no longer connected are not counted.
            if (socket.isConnected()) active++;
        }
        return active;
    }

    int pendingConnections() {
        return connecting.size();
    }
}
