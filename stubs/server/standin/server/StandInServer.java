/*
 * Stand-in server (stubs/server), not the app's code: stands in for the app's servers (the
 * *.example hosts, the outside hosts the app calls and the glasses' HTTP API), which can't be had
 * here. One local port answering as an HTTP proxy: requests with a full URL (http, ws upgrades),
 * and CONNECT host:port for https and wss, where it ends TLS with the certificate that
 * make-cert.sh made and serves the inner request. It tells the servers apart by host and serves
 * the routes that the parts register (AccountRoutes, ShopRoutes, ...) from in-memory state, seeded
 * from seed.json. The app's JVM is pointed at it by http(s).proxyHost/proxyPort and
 * javax.net.ssl.trustStore; its key store is named by standin.keystore.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class StandInServer {
    private static StandInServer running;
    private static String logFile;

    /** Every handler and socket listener runs under this lock, so the state needs no other. */
    public final Object lock = new Object();
    public final Routes routes = new Routes();
    /** The seed data (stubs/server/seed.json). */
    public final JsonObject seed;
    public final Accounts accounts;
    /** The parts' state, one object each, for the parts that read another's state. */
    public final ShopRoutes shop;
    public final SocialRoutes social;
    public final SupportRoutes support;
    public final AiRoutes ai;
    public final DeviceRoutes devices;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });

    /** The running server, started on the first call (port from http.proxyPort). */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer(Integer.getInteger("http.proxyPort", 38181), System.getProperty("standin.keystore"));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:" + running.server.getLocalPort());
        Thread.currentThread().join();
    }

    private StandInServer(int port, String keystore) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            seed = in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (keystore != null) {
            logFile = new java.io.File(keystore).getParent() + "/requests.log";
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, "standin".toCharArray());
            }
            // the JDK's own TLS, whatever provider a host (Robolectric: Conscrypt) put first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            // the JDK's TLS sets up its named groups once, through the first provider that offers
            // EC parameters: make sure that is the JDK's own, not Conscrypt (which rejects some)
            java.security.Provider first = java.security.Security.getProviders()[0];
            boolean foreign = !first.getName().equals("SUN");
            if (foreign) java.security.Security.removeProvider(first.getName());
            try {
                context.createSSLEngine();
            } finally {
                if (foreign) java.security.Security.insertProviderAt(first, 1);
            }
            tls = context.getSocketFactory();
        } else {
            tls = null;
        }
        accounts = new Accounts(this);
        AccountRoutes.register(this);
        shop = new ShopRoutes(this);
        social = new SocialRoutes(this);
        support = new SupportRoutes(this);
        ai = new AiRoutes(this);
        devices = new DeviceRoutes(this);
        new HealthRoutes(this);
        ServerSocket bound;
        try {
            bound = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (java.net.BindException taken) {
            // another JVM (a parallel test fork) has the port: this one takes a free port and
            // points its own proxy setting at it
            bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            System.setProperty("http.proxyPort", String.valueOf(bound.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(bound.getLocalPort()));
        }
        server = bound;
        Thread accept = new Thread(this::acceptLoop, "stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String tunnelHost = null;
        int tunnelPort = 0;
        String scheme = "http";
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                Request req = Request.read(in, scheme, tunnelHost, tunnelPort);
                if (req == null) break;
                if (req.method.equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    if (tls == null) break;
                    SSLSocket ssl = (SSLSocket) tls.createSocket(socket, null, true);
                    socket = ssl;
                    in = ssl.getInputStream();
                    out = ssl.getOutputStream();
                    tunnelHost = req.host;
                    tunnelPort = req.port;
                    scheme = "https";
                    continue;
                }
                if ("websocket".equalsIgnoreCase(req.header("Upgrade"))) {
                    if ("https".equals(req.scheme)) req.scheme = "wss";
                    else if ("http".equals(req.scheme)) req.scheme = "ws";
                    upgrade(req, socket, in, out);
                    return;
                }
                Response res = handle(req);
                res.write(out, req.method.equals("HEAD"));
                if ("close".equalsIgnoreCase(req.header("Connection")) || "close".equalsIgnoreCase(req.header("Proxy-Connection"))) break;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what this server can't read
            log("connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Serves one request through the routes (tests may call it directly). */
    public Response handle(Request req) {
        Routes.Handler h = routes.find(req);
        Response res;
        if (h == null) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 404);
            err.addProperty("message", "no such route on " + req.host + ": " + req.method + " " + req.path);
            res = Response.json(404, err);
        } else {
            try {
                synchronized (lock) {
                    res = h.handle(req);
                }
            } catch (Exception e) {
                JsonObject err = new JsonObject();
                err.addProperty("code", 500);
                err.addProperty("message", String.valueOf(e));
                res = Response.json(500, err);
                log("  failed: " + e);
            }
        }
        log(req + " -> " + res.status);
        return res;
    }

    private void upgrade(Request req, Socket socket, InputStream in, OutputStream out) throws IOException {
        Routes.SocketHandler h = routes.findSocket(req);
        if (h == null || req.header("Sec-WebSocket-Key") == null) {
            log(req + " -> 404 (socket)");
            Response.status(404).write(out, false);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((req.header("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        log(req + " -> 101");
        WebSocket ws = new WebSocket(req, socket, in, out);
        synchronized (lock) {
            try {
                h.open(ws);
            } catch (Exception e) {
                log("  socket open failed: " + e);
                ws.close(1011, "stand-in failed");
                return;
            }
        }
        ws.run(lock);
    }

    /** Appends a line to requests.log beside the key store. */
    public static synchronized void log(String line) {
        if (logFile == null) return;
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException ignored) {
        }
    }
}
