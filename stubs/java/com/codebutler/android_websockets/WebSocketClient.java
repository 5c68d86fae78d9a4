package com.codebutler.android_websockets;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for com.codebutler.android_websockets.WebSocketClient (android-websockets, not served),
 * handed on to org.java-websocket:Java-WebSocket. ws and wss; wss uses the JVM's default
 * SSLContext, so a trustStore given by -Djavax.net.ssl.trustStore is honoured.
 * The listener is called on the socket's own thread, once per connection for its end: onError
 * when the connection fails, else onDisconnect (also after disconnect(); the listener set at
 * that moment is the one told).
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message, WebSocketClient client);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    private volatile Listener listener;
    private Connection socket;
    private boolean destroyed;

    public WebSocketClient(URI uri, Listener listener, String deviceName, String version) {
        this.uri = uri;
        this.listener = listener;
        headers.put("User-Agent", deviceName);
        headers.put("X-App-Version", version);
    }

    public URI getUri() {
        return uri;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the connection; does nothing while an earlier one has not ended. */
    public synchronized void connect() {
        if (destroyed || (socket != null && !socket.ended)) {
            return;
        }
        socket = new Connection(uri, headers);
        if ("wss".equals(uri.getScheme())) {
            try {
                socket.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        socket.connect();
    }

    /** Closes the connection (one still opening is closed once open); its end is reported later. */
    public synchronized void disconnect() {
        if (socket != null) {
            socket.closeWanted = true;
            if (socket.isOpen()) {
                socket.close();
            }
        }
    }

    public synchronized void destroy() {
        destroyed = true;
        disconnect();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /** Sends a text frame; a frame given while not connected is dropped. */
    public synchronized void send(String message) {
        try {
            if (socket != null) {
                socket.send(message);
            }
        } catch (WebsocketNotConnectedException ignored) {
            // dropped, as every frame given while not connected
        }
    }

    public void send(JSONObject json) {
        send(json.toString());
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        volatile boolean ended;
        volatile boolean closeWanted;

        Connection(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override
        public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
            if (closeWanted) {
                close();
                return;
            }
            Listener l = listener;
            if (l != null) {
                l.onConnect();
            }
        }

        @Override
        public void onMessage(String message) {
            Listener l = listener;
            if (l != null) {
                l.onMessage(message, WebSocketClient.this);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Listener l = listener;
            if (!ended) {
                ended = true;
                if (l != null) {
                    l.onDisconnect(code, reason);
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            Listener l = listener;
            if (!ended) {
                ended = true;
                if (l != null) {
                    l.onError(ex);
                }
            }
        }
    }
}
