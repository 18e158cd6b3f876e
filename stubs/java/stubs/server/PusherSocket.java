/*
 * Stand-in for Pusher's websocket service (ws://host:port/app/<key>?client=java-client&protocol=5&...),
 * speaking protocol 5 as pusher-java-client 1.8.2 does: connection_established with a socket id,
 * subscribe (private- channels checked against the HMAC the auth endpoint hands out), unsubscribe,
 * ping/pong, and events published to the subscribers of a channel.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class PusherSocket extends WebSocketServer {

    private final String key;
    private final String secret;
    private final Random random = new Random();
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    /** Set when the server socket could not be opened. */
    volatile Exception failure;

    PusherSocket(InetSocketAddress address, String key, String secret) {
        super(address);
        this.key = key;
        this.secret = secret;
    }

    /** "key:hex(HMAC-SHA256(secret, socketId:channel))", as Pusher expects in a private subscription. */
    String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder(key).append(':');
            for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the event to every connection subscribed to the channel; returns how many got it. */
    int publish(String channel, String event, String data) {
        int n = 0;
        for (Map.Entry<WebSocket, Set<String>> e : channels.entrySet()) {
            if (e.getValue().contains(channel)) {
                e.getKey().send(frame(event, channel, new JsonPrimitive(data)));
                n++;
            }
        }
        return n;
    }

    /** The socket ids of the open connections subscribed to the channel. */
    Set<String> subscribers(String channel) {
        Set<String> ids = new HashSet<>();
        for (Map.Entry<WebSocket, Set<String>> e : channels.entrySet()) {
            String id = socketIds.get(e.getKey());
            if (id != null && e.getValue().contains(channel)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String frame(String event, String channel, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) {
            o.addProperty("channel", channel);
        }
        o.add("data", data);
        return o.toString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.add("code", JsonNull.INSTANCE);
        return o;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String socketId = random.nextInt(1000000) + "." + random.nextInt(10000000);
        socketIds.put(conn, socketId);
        channels.put(conn, ConcurrentHashMap.<String>newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        conn.send(frame("pusher:connection_established", null, new JsonPrimitive(data.toString())));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = new JsonParser().parse(message).getAsJsonObject();
        String event = msg.get("event").getAsString();
        JsonElement d = msg.get("data");
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject()
                : d.isJsonPrimitive() ? new JsonParser().parse(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        Set<String> subscribed = channels.get(conn);
        if (event.equals("pusher:ping")) {
            conn.send(frame("pusher:pong", null, new JsonPrimitive("{}")));
        } else if (event.equals("pusher:subscribe")) {
            String channel = data.get("channel").getAsString();
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            if (channel.startsWith("private-") && !auth.equals(sign(socketIds.get(conn), channel))) {
                conn.send(frame("pusher:error", null, error("Invalid signature for channel " + channel)));
                return;
            }
            subscribed.add(channel);
            conn.send(frame("pusher_internal:subscription_succeeded", channel, new JsonPrimitive("{}")));
        } else if (event.equals("pusher:unsubscribe")) {
            subscribed.remove(data.get("channel").getAsString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        socketIds.remove(conn);
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
        }
        System.err.println("Pusher stand-in: " + ex);
    }
}
