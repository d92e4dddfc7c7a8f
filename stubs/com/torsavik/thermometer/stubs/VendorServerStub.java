/*
 * STAND-IN: the vendor's update server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that the JVM settings http.proxyHost / http.proxyPort point at while it runs, so the
 * app's own URLs reach it unchanged. It answers the app-version POST (.../getAppversion.html), the
 * firmware config GET (.../DfuConfig.html) and file downloads (/download/<name>) from what its
 * caller gave it, in the shapes the app parses (bean.Version, bean.FirmwareConfig).
 */
package com.torsavik.thermometer.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VendorServerStub {

    private final HttpServer server;
    private final List<Map<String, Object>> versions = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<Map<String, Object>> firmwares = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on a free port and points the JVM's HTTP proxy at it. */
    public VendorServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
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
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(exchange.getRequestMethod() + " " + uri);
        // Download links name the host the app asked, so they come back through the proxy too.
        String base = uri.getScheme() == null ? "" : uri.getScheme() + "://" + uri.getRawAuthority();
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
