/*
 * A second chat client that exchanges JSON frames with the server over a WebSocket. connect()
 * opens the socket in at most three attempts, waits for the handshake frame, sends user_connect,
 * and keeps the guid and id from user_connected. After that, send() stamps the guid on each
 * outgoing frame and await() takes out matching replies. Frames pile up in received on the
 * socket's own thread while await() consumes them under the same lock, so each frame is handed out
 * at most once. close() shuts the socket and waits for the close to finish.
 */
package ru.cynetra.chatvdvoem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/** A second user for the job tests: a plain WebSocket client of the stand-in server speaking ChatCore's protocol. */
final class Peer implements AutoCloseable {
    private static final String SERVER = "wss://server-one.example:9100";

    /**
     * Filled on the WebSocket's thread and drained by await(); both sides lock on this list.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private final WebSocketClient socket;
    /**
     * Set from user_connected and replaced by register(); whenever it is non-null, send() adds it
     * to the frame.
     */
    String guid;
    String uid;

    private Peer() {
        socket = new WebSocketClient(URI.create(SERVER)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject frame = new JSONObject(message);
                    synchronized (received) {
                        received.add(frame);
                    }
                } catch (JSONException e) {
                    // A frame that isn't JSON is thrown on the socket's thread instead of being
                    // stored, so no await() can ever match it.
                    throw new IllegalStateException(message, e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
    }

    // The stand-in's TLS channel now and then leaves a new connection unanswered: a bounded wait, then a fresh peer.
    static Peer connect() {
        Peer peer = new Peer();
        try {
            // Each try waits up to 10 seconds. A failed socket is closed as never-connected, and a
            // new Peer with a new socket is tried. After the third failure the test fails, so an
            // unanswering server costs about 30 seconds at most.
            for (int tries = 1; !peer.socket.connectBlocking(10, TimeUnit.SECONDS); tries++) {
                peer.socket.closeConnection(CloseFrame.NEVER_CONNECTED, "no answer");
                if (tries == 3) {
                    throw new AssertionError("Peer can't connect to " + SERVER);
                }
                peer = new Peer();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The server's handshake frame is awaited before user_connect is sent; client_time is the
        // local clock in milliseconds.
        peer.await("handshake");
        peer.send("user_connect", "app", "droid", "version", "test", "no_start_chat", 1,
                "client_time", System.currentTimeMillis());
        JSONObject connected = peer.await("user_connected");
        // optString yields empty strings, not null, if user_connected lacks these fields.
        peer.guid = connected.optString("guid");
        peer.uid = connected.optString("id");
        return peer;
    }

    /** Registers this user by phone, as the app's registration does; the guid stays. */
    void register() {
        // A new number with "+" in front; the confirmation code is then read back for that same
        // number.
        String phone = "+" + JobSupport.newPhone();
        send("user_register", "name", "Собеседник", "phone", phone, "pass", "secret1", "ruid", "registration");
        await("registration_stage2");
        send("user_confirm_code", "phone", phone, "code", JobSupport.server().lastCode(phone), "ruid", "confirm_code#reg");
        // The guid from code_response replaces the connection's guid for all later frames.
        guid = await("code_response").optString("guid");
    }

    /** Sends {"action": action, key: value, ...}; the guid is added unless given. */
    void send(String action, Object... keyValues) {
        try {
            JSONObject frame = new JSONObject().put("action", action);
            if (guid != null) {
                frame.put("guid", guid);
            }
            // Arguments are read as key, value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException on the last key, and a key that isn't a String throws
            // ClassCastException.
            for (int i = 0; i < keyValues.length; i += 2) {
                frame.put((String) keyValues[i], keyValues[i + 1]);
            }
            send(frame);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    void send(JSONObject frame) {
        socket.send(frame.toString());
    }

    /** The first frame received with this action (or error) that no earlier await took; waits for it. */
    JSONObject await(String action) {
        // A one-slot array lets the lambda pass its match out; the condition returns true once a
        // frame is taken.
        JSONObject[] found = new JSONObject[1];
        JobSupport.waitUntil("peer frame " + action, () -> {
            synchronized (received) {
                for (JSONObject frame : received) {
                    // A frame matches on its action field, or on its error field when it has no
                    // action, so an error reply named by that string is returned too.
                    if (action.equals(frame.optString("action", frame.optString("error", null)))) {
                        // The frame is removed just before returning, so the for-each loop never
                        // steps past the changed list.
                        received.remove(frame);
                        found[0] = frame;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Override
    public void close() {
        try {
            // closeBlocking waits for the close to complete; an interrupt while waiting becomes a
            // test failure.
            socket.closeBlocking();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
