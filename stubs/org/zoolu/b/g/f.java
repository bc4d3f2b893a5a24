// Stand-in for the SIP library's SIP provider (obfuscated name org.zoolu.b.g.f): own code, one UDP socket per stack.
package org.zoolu.b.g;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.zoolu.b.a.b;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.h.h;

public class f {
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sip-timers");
        thread.setDaemon(true);
        return thread;
    });
    private static final long ANSWER_MEMORY_MS = 32000;
    private final String viaHost;
    private final int port;
    private final DatagramSocket socket;
    private final Map<c, g> listeners = new ConcurrentHashMap<>();
    private final Map<String, g> dialogs = new ConcurrentHashMap<>();
    private final Map<String, h> transactions = new ConcurrentHashMap<>();
    private final Map<String, e> answers = new HashMap<>();
    private volatile b proxy;
    private volatile boolean halted;

    /** Binds UDP port on the wildcard address; viaHost is only written into messages, never sent to. */
    public f(String viaHost, int port) {
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException ex) {
            throw new UncheckedIOException(ex);
        }
        this.viaHost = viaHost;
        this.port = socket.getLocalPort();
        Thread receiver = new Thread(this::receive, "sip-" + this.port);
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Sets the listener for out-of-dialog requests of that method, replacing any earlier one. */
    public void a(c methodId, g listener) {
        listeners.put(methodId, listener);
    }

    public void removeListener(c methodId, g listener) {
        listeners.remove(methodId, listener);
    }

    /** Sets the outbound proxy all requests go to; null clears it. */
    public void a(b proxy) {
        this.proxy = proxy;
    }

    public String b(String user) {
        return "sip:" + user + "@" + viaHost + ":" + port;
    }

    /** Hands every later request with that Call-ID to handler instead of the method listeners. */
    public void addDialog(String callId, g handler) {
        dialogs.put(callId, handler);
    }

    public void removeDialog(String callId) {
        dialogs.remove(callId);
    }

    public void addTransaction(String key, h transaction) {
        transactions.put(key, transaction);
    }

    public void removeTransaction(String key) {
        transactions.remove(key);
    }

    public m newVia() {
        return new m("Via", "SIP/2.0/UDP " + viaHost + ":" + port + ";branch=z9hG4bK" + org.zoolu.b.f.f.token());
    }

    /** Runs task on the shared timer thread after delayMs, unless this stack is halted by then. */
    public ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return TIMERS.schedule(() -> {
            if (!halted) {
                task.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Sends a response to its request's source, a request to the outbound proxy or else its request-URI. */
    public void sendMessage(e msg) {
        InetSocketAddress target;
        if (msg.isRequest()) {
            // A host name is resolved by a plain address lookup, with no NAPTR or SRV query as RFC
            // 3263 describes. Port 5060 is used when the URI has none.
            b next = proxy != null ? proxy : msg.requestUri();
            target = new InetSocketAddress(next.host(), next.port() > 0 ? next.port() : 5060);
        } else {
            // A response goes back to the request's source address, not to the top Via's sent-by,
            // received and rport values that RFC 3261 and RFC 3581 route by.
            target = msg.remote();
            synchronized (answers) {
                answers.replace(msg.transactionKey(), msg);
            }
        }
        byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (target != null && !halted) {
                socket.send(new DatagramPacket(data, data.length, target));
            }
        } catch (IOException | IllegalArgumentException ex) {
            // unreachable or unresolved destination: the client transaction times out
        }
    }

    /** Halts the stack: closes the socket, ends the receive thread and drops all timers. */
    public void a() {
        halted = true;
        socket.close();
        dropTransactions();
    }

    /** Drops the outbound proxy and the pending client transactions; socket and listeners stay. */
    public void disconnect() {
        proxy = null;
        dropTransactions();
    }

    private void dropTransactions() {
        for (h transaction : transactions.values()) {
            transaction.b();
        }
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!halted) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.isBlank()) {
                    handle(e.parse(text), (InetSocketAddress) packet.getSocketAddress());
                }
            } catch (IOException | RuntimeException ex) {
                // closed socket (halted), malformed packet or failing listener: go on with the next packet
            }
        }
    }

    private void handle(e msg, InetSocketAddress source) {
        msg.setRemote(source);
        // The ACK to a non-2xx final response has the INVITE's branch but method ACK, so its key
        // differs. It is not absorbed by the INVITE's server transaction as RFC 3261 does, and
        // reaches the dialog or ACK listener instead.
        String key = msg.transactionKey();
        if (!msg.isRequest()) {
            h transaction = transactions.get(key);
            if (transaction != null) {
                transaction.receive(msg);
            }
            return;
        }
        boolean repeat;
        e last;
        synchronized (answers) {
            repeat = answers.containsKey(key);
            last = answers.get(key);
            if (!repeat) {
                answers.put(key, null);
            }
        }
        if (repeat) {
            if (last != null) {
                sendMessage(last);
            }
            return;
        }
        schedule(() -> {
            synchronized (answers) {
                answers.remove(key);
            }
        }, ANSWER_MEMORY_MS);
        // Dialog routing looks only at Call-ID, whereas RFC 3261 identifies a dialog by Call-ID
        // plus both tags.
        g handler = dialogs.get(msg.E().a());
        if (handler == null) {
            handler = listeners.get(new c(msg.method()));
        }
        if (handler != null) {
            handler.a(this, msg);
        }
    }
}
