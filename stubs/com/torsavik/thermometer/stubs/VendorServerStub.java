/*
 * STAND-IN: the vendor's update server, which can't be had here. A small HTTPS server on
 * 127.0.0.1 with a certificate for the vendor's host (made with the JDK's keytool on first use and
 * trusted by this JVM while the server runs, as a phone trusts the vendor's), behind a CONNECT
 * proxy that the JVM settings https.proxyHost / https.proxyPort point at, so the app's own URLs
 * reach it unchanged. It answers the app-version POST (.../getAppversion.html), the firmware config
 * GET (.../DfuConfig.html) and file downloads (/download/<name>) from what its caller gave it, in
 * the shapes the app parses (bean.Version, bean.FirmwareConfig).
 */
package com.torsavik.thermometer.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class VendorServerStub {

    /** The vendor's host named in the app's update URLs; the certificate is made out to it. */
    private static final String HOST = "api.thermo-cloud.example";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLSocketFactory trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final List<Map<String, Object>> versions = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<Map<String, Object>> firmwares = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on free ports, trusts its certificate and points the JVM's HTTPS proxy at it. */
    public VendorServerStub() throws IOException, GeneralSecurityException, InterruptedException {
        KeyStore keys = keyStore();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, PASSWORD);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(km.getKeyManagers(), null, null);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", this::answer);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::tunnel, "vendor-proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /**
     * Publishes app version code for appid: the APK bytes under fileName, forced (is_update 1) or
     * not, with its update log.
     */
    public void addAppVersion(String appid, int version, String updateLog, boolean forced, String fileName, byte[] apk) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("appid", appid);
        v.put("version", version);
        v.put("update_log", updateLog);
        v.put("is_update", forced ? 1 : 0);
        v.put("upurl", fileName);
        versions.add(v);
        files.put(fileName, apk);
    }

    /** Publishes firmware version v for appid: the file bytes under fileName, with its text. */
    public void addFirmware(String appid, int v, String text, String fileName, byte[] bytes) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("appid", appid);
        c.put("v", v);
        c.put("upurl", fileName);
        c.put("vftext", text);
        firmwares.add(c);
        files.put(fileName, bytes);
    }

    /** "METHOD absolute-url" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore);
        try {
            proxy.close();
        } catch (IOException e) {
            // Already closed.
        }
        server.stop(0);
    }

    /** The key and self-signed certificate for HOST, made by keytool once and kept in the temp folder. */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File(System.getProperty("java.io.tmpdir"), "vendor-server-stub.p12");
        if (!file.exists()) {
            String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            Process p = new ProcessBuilder(Arrays.asList(keytool, "-genkeypair", "-alias", "vendor", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD)))
                    .redirectErrorStream(true).start();
            String out = read(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new IOException("keytool: " + out);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** Accepts proxy connections: each CONNECT is answered and then piped to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    head.append((char) c);
                }
                if (!head.toString().startsWith("CONNECT ")) {
                    client.close();
                    continue;
                }
                Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, upstream.getOutputStream(), upstream);
                pipe(upstream.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                // The proxy socket was closed by stop(), or one client went away.
            }
        }
    }

    /** Copies from in to out on its own thread, then closes the side that wrote to out. */
    private static void pipe(InputStream in, OutputStream out, Socket close) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // The other side closed the connection.
            }
            try {
                close.shutdownOutput();
            } catch (IOException e) {
                // Already closed.
            }
        }, "vendor-proxy-pipe");
        t.setDaemon(true);
        t.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        // Download links name the host the app asked, so they come back through the proxy too.
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        requests.add(exchange.getRequestMethod() + " " + base + uri);
        byte[] body;
        if (path.endsWith("/getAppversion.html")) {
            String appid = form(read(exchange.getRequestBody())).get("appid");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("error_code", 0);
            answer.put("data", entries(versions, appid, "upurl", base));
            body = json(answer);
        } else if (path.endsWith("/DfuConfig.html")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("enable", firmwares.isEmpty() ? 0 : 1);
            answer.put("ls", entries(firmwares, null, "upurl", base));
            body = json(answer);
        } else if (path.startsWith("/download/") && files.containsKey(path.substring(10))) {
            body = files.get(path.substring(10));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The held entries (of appid, if given), each file name turned into its download URL. */
    private static List<Map<String, Object>> entries(List<Map<String, Object>> held, String appid, String key, String base) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (held) {
            for (Map<String, Object> e : held) {
                if (appid == null || appid.equals(e.get("appid"))) {
                    Map<String, Object> copy = new LinkedHashMap<>(e);
                    copy.put(key, e.get(key) == null ? "" : base + "/download/" + e.get(key));
                    out.add(copy);
                }
            }
        }
        return out;
    }

    private static byte[] json(Object o) {
        return new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An x-www-form-urlencoded body as a map. */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
