/*
 * Stand-in for the app's servers (portal.example, server.example, files.example, update.example,
 * cms.vendor.example, tx.service.example ...): not the real services. One process listens on
 * 127.0.0.1:443 (HTTPS, certificate stubs/server.jks) and 127.0.0.1:80 (HTTP); runs and tests point
 * the host names at it with -Djdk.net.hosts.file=stubs/hosts and the trust store stubs/truststore.jks.
 * The endpoints are installed by PortalApi (the app's server) and BrakeApi (the door SDK's server),
 * which keep their data in memory and answer from it.
 */
package com.talvifen.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> headers = new LinkedHashMap<>();
        /** Query and form parameters together. */
        public Map<String, String> params = new LinkedHashMap<>();
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** What a handler answers. */
    public static class Reply {
        public int status = 200;
        public String contentType = "application/json;charset=utf-8";
        public byte[] body;

        public static Reply json(String json) {
            Reply r = new Reply();
            r.body = json.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply bytes(byte[] data, String contentType) {
            Reply r = new Reply();
            r.body = data;
            r.contentType = contentType;
            return r;
        }

        public static Reply status(int status, String text) {
            Reply r = json(text);
            r.status = status;
            return r;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static StandInServer running;

    /** Path prefix → handler; the longest matching prefix answers. */
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per process and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            PortalApi.install(server);
            BrakeApi.install(server);
            server.listen(Integer.getInteger("standin.https.port", 443), Integer.getInteger("standin.http.port", 80));
            running = server;
        }
        return running;
    }

    /** Stops the running server and frees its ports. */
    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.http.stop(0);
            running = null;
        }
    }

    public void route(String pathPrefix, Handler handler) {
        routes.put(pathPrefix, handler);
    }

    private void listen(int httpsPort, int httpPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private void serve(HttpExchange exchange) {
        Reply reply;
        try {
            Request request = read(exchange);
            Handler handler = null;
            int best = -1;
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getKey().length() > best) {
                    handler = e.getValue();
                    best = e.getKey().length();
                }
            }
            reply = handler == null ? Reply.status(404, "{\"status\":\"404\",\"msg\":\"no such endpoint\"}")
                    : handler.handle(request);
        } catch (Exception e) {
            reply = Reply.status(500, "{\"status\":\"500\",\"msg\":\"" + e + "\"}");
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        for (String name : exchange.getRequestHeaders().keySet()) {
            r.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
        }
        r.body = buffer.toByteArray();
        parse(exchange.getRequestURI().getRawQuery(), r.params);
        String type = r.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(r.text(), r.params);
        }
        return r;
    }

    private static void parse(String encoded, Map<String, String> into) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Runs the stand-in server until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:443 (https) and :80 (http)");
        Thread.currentThread().join();
    }
}
