/*
 * Stand-in for the chat service the app talks to; it is not part of the app (a test source root,
 * never packaged). One program, in-memory state, listening on 127.0.0.1 only:
 *  - the WebSocket chat server of core/ChatCore (wss, ports 9100 and 9150), see ChatProtocol;
 *  - the HTTPS endpoints the app names (port 443, the logs upload on 3000) and its plain http
 *    links (port 80), see WebServer.
 * The app's JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its key
 * (target/stub-tls.p12, made by keytool at build time) through javax.net.ssl.trustStore.
 * Start: main() (see README), or StandInServer.ensureStarted() from a test. Codes "sent by SMS"
 * are printed to the log and kept in an outbox a test reads with lastCode(phone).
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String HOST = System.getProperty("standin.address", "127.0.0.1");
    static final int[] CHAT_PORTS = {9100, 9150};
    static final String KEYSTORE_PASSWORD = "changeit";
    static final int BUSY_WAIT_SECONDS = 300;

    private static StandInServer running;

    private final Object real;            // the running server, when this object is only a view of it
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final List<WebSocketServer> sockets = new ArrayList<>();
    private ChatProtocol protocol;
    private WebServer web;

    private StandInServer(Object real) {
        this.real = real;
    }

    /**
     * Starts the server once per JVM and returns it. Inside a Robolectric sandbox the classes are
     * loaded again by the sandbox, so the server itself runs on the JVM's own class path (plain
     * clock, one instance) and this returns a view of it.
     */
    public static synchronized StandInServer ensureStarted() {
        ClassLoader jvm = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() != jvm) {
            try {
                Class<?> c = jvm.loadClass(StandInServer.class.getName());
                return new StandInServer(c.getMethod("ensureStarted").invoke(null));
            } catch (ClassNotFoundException e) {
                // not on the JVM's class path (e.g. exec:java): run it in this class loader
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't start the stand-in server", e);
            }
        }
        if (running == null) {
            StandInServer server = new StandInServer(null);
            server.start();
            running = server;
        }
        return running;
    }

    /** The last text "sent by SMS" to a phone ("+79001234567" or its digits), or null. */
    public String lastSms(String phone) {
        if (real != null) {
            return (String) call("lastSms", phone);
        }
        return outbox.get(phone.replaceAll("\\D", ""));
    }

    /** The confirmation code in the last SMS sent to a phone, or null. */
    public String lastCode(String phone) {
        String sms = lastSms(phone);
        if (sms == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\d{4,}").matcher(sms);
        return m.find() ? m.group() : null;
    }

    /** The digits the last captcha picture showed (what a user reads off it), or null. */
    public String lastCaptcha() {
        if (real != null) {
            return (String) call("lastCaptcha");
        }
        return protocol.lastCaptcha;
    }

    /** Credits coins to a registered user, as a completed store purchase would. */
    public void addCoins(String guid, int coins) {
        if (real != null) {
            call("addCoins", guid, coins);
            return;
        }
        protocol.addCoins(guid, coins);
    }

    /** Bans an account (a moderator's decision), with the reason the user is shown. */
    public void ban(String guid, String reason) {
        if (real != null) {
            call("ban", guid, reason);
            return;
        }
        protocol.ban(guid, reason);
    }

    /** The push token the server holds for a user (user_connect / add_android_id), or null. */
    public String pushToken(String guid) {
        if (real != null) {
            return (String) call("pushToken", guid);
        }
        return protocol.pushToken(guid);
    }

    /** The install referrers reported to the web endpoint, in order. */
    @SuppressWarnings("unchecked")
    public List<String> referrers() {
        if (real != null) {
            return (List<String>) call("referrers");
        }
        return new ArrayList<>(web.referrers);
    }

    /** Drops a user's connections, as a network loss would (a chat waits for its user_reconnect). */
    public void dropConnections(String guid) {
        if (real != null) {
            call("dropConnections", guid);
            return;
        }
        protocol.dropConnections(guid);
    }

    private Object call(String method, Object... args) {
        for (java.lang.reflect.Method m : real.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(real, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method);
    }

    ChatProtocol protocol() {
        return protocol;
    }

    void sendSms(String phone, String text) {
        log("SMS to %s: %s", phone, text);
        outbox.put(phone.replaceAll("\\D", ""), text);
    }

    /**
     * Binds every port. Another JVM may hold them (a test run of someone else on this machine, or
     * the README command): then it waits for them, up to BUSY_WAIT_SECONDS.
     */
    private void start() {
        try {
            SSLContext tls = tlsContext();
            protocol = new ChatProtocol(this);
            for (int waited = 0; ; waited++) {
                try {
                    bind(tls);
                    return;
                } catch (BindException e) {
                    stopAll();
                    if (waited == BUSY_WAIT_SECONDS || String.valueOf(e.getMessage()).contains("ermission")) {
                        throw e;
                    }
                    if (waited == 0) {
                        log("Ports busy (%s): another stand-in running? Waiting for them", e.getMessage());
                    }
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't start the stand-in server", e);
        }
    }

    private void bind(SSLContext tls) throws Exception {
        web = new WebServer(this, tls);
        web.start();
        for (int port : CHAT_PORTS) {
            CompletableFuture<Void> bound = new CompletableFuture<>();
            WebSocketServer ws = new WebSocketServer(new InetSocketAddress(HOST, port)) {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    protocol.onOpen(conn);
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    protocol.onClose(conn);
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    protocol.onMessage(conn, message);
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                    if (conn == null) {
                        bound.completeExceptionally(ex);
                    }
                    log("WebSocket error on %d: %s", getPort(), ex);
                }

                @Override
                public void onStart() {
                    log("Chat server listening on wss://%s:%d", HOST, getPort());
                    bound.complete(null);
                }
            };
            ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
            ws.setReuseAddr(true);
            ws.setConnectionLostTimeout(0);   // liveness is the protocol's own heartbeat
            sockets.add(ws);
            ws.start();
            try {
                bound.get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof BindException ? (BindException) e.getCause() : e;
            }
        }
    }

    private void stopAll() throws InterruptedException {
        for (WebSocketServer ws : sockets) {
            ws.stop();
        }
        sockets.clear();
        if (web != null) {
            web.stop();
        }
    }

    private static SSLContext tlsContext() throws Exception {
        String path = System.getProperty("standin.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void log(String format, Object... args) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stand-in] "
                + String.format(format, args));
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        log("Running; stop with Ctrl+C");
        new CountDownLatch(1).await(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
