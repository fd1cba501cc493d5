/*
 * Stand-in for the backend's socket.io endpoint: Engine.IO 4 / Socket.IO 5 over HTTP long-polling
 * only (the handshake offers no upgrade), enough for io.socket:socket.io-client 2.x on the default
 * namespace: connect, events both ways, ping / pong.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class SocketIo {
    static final int PING_INTERVAL = 20000;
    private static final char SEPARATOR = '\u001e';

    /** One client: the packets waiting for its next poll. */
    public static class Client {
        final String sid = UUID.randomUUID().toString();
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean connected;
    }

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<Client, JsonArray>> listeners = new ConcurrentHashMap<>();
    /** Every event received, in order: name and arguments. */
    public final List<JsonArray> received = new ArrayList<>();

    SocketIo(StubServer server) {
    }

    /** Runs handler for each event of that name a client emits (its arguments after the name). */
    public void on(String event, BiConsumer<Client, JsonArray> handler) {
        listeners.put(event, handler);
    }

    /** Sends an event to every connected client but except (null: all). */
    public void emit(String event, Object data, Client except) {
        JsonArray packet = new JsonArray();
        packet.add(event);
        packet.add(new Gson().toJsonTree(data));
        for (Client c : clients.values()) {
            if (c != except && c.connected) c.outbox.add("42" + packet);
        }
    }

    void handle(HttpExchange ex, byte[] body) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new java.util.HashMap<>();
        StubServer.Request.parseForm(query, q);
        Client client = q.get("sid") == null ? null : clients.get(q.get("sid"));
        if (q.get("sid") == null) {
            client = new Client();
            clients.put(client.sid, client);
            text(ex, 200, "0{\"sid\":\"" + client.sid + "\",\"upgrades\":[],\"pingInterval\":" + PING_INTERVAL
                    + ",\"pingTimeout\":20000,\"maxPayload\":1000000}");
        } else if (client == null) {
            text(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
        } else if ("POST".equals(ex.getRequestMethod())) {
            for (String packet : new String(body, StandardCharsets.UTF_8).split(String.valueOf(SEPARATOR))) {
                receive(client, packet);
            }
            text(ex, 200, "ok");
        } else {
            List<String> out = new ArrayList<>();
            try {
                // A poll that gets nothing within PING_INTERVAL answers a ping, and a pong from
                // the client is never checked, so no session here times out, unlike Engine.IO,
                // which closes a session whose pong misses pingTimeout.
                String first = client.outbox.poll(PING_INTERVAL, TimeUnit.MILLISECONDS);
                out.add(first == null ? "2" : first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            client.outbox.drainTo(out);
            text(ex, 200, String.join(String.valueOf(SEPARATOR), out));
        }
    }

    private void receive(Client client, String packet) {
        if (packet.startsWith("40")) {
            client.connected = true;
            client.outbox.add("40{\"sid\":\"" + UUID.randomUUID() + "\"}");
        } else if (packet.startsWith("41") || packet.startsWith("1")) {
            clients.remove(client.sid);
            client.outbox.add("6");
        } else if (packet.startsWith("42")) {
            String json = packet.substring(2);
            int bracket = json.indexOf('[');
            // Any ack id before the bracket is dropped and no ack packet is ever sent back, unlike
            // Socket.IO, which hands the handler a callback that answers the client's ack.
            JsonArray args = JsonParser.parseString(json.substring(bracket)).getAsJsonArray();
            String event = args.remove(0).getAsString();
            JsonArray named = new JsonArray();
            named.add(event);
            named.addAll(args);
            synchronized (received) {
                received.add(named);
            }
            BiConsumer<Client, JsonArray> listener = listeners.get(event);
            if (listener != null) listener.accept(client, args);
        }
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
