package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in for the app's backend, not part of the app: the real servers can't be had here. A small Jetty
 * server on this machine that serves the endpoints the app calls, in the formats that the app's own code writes
 * and parses. It stores what the app sends ({@link BackendStore}) and answers from what it holds; its content
 * (a country, a city, a hotel partner with its node tree, POIs, media) is the small data set in stubs/data.
 * {@link BackendRedirect} points the app at it. Start it alone with
 * as README says.
 */
public final class BackendServer extends AbstractHandler {

    static final Gson GSON = new GsonBuilder().create();
    private static volatile String testUrl;

    private final BackendStore store;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    /** What one endpoint does with a request. */
    interface Route {
        void handle(Exchange exchange) throws IOException;
    }

    public BackendServer(File dataDir) {
        this.store = new BackendStore(dataDir);
        BackendRoutes.register(this, store);
    }

    void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /** Starts the server on a free loopback port, once per JVM, and points the app at it. */
    public static synchronized String startForTests() throws Exception {
        if (testUrl == null) {
            Server server = start(0);
            testUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        System.setProperty(BackendRedirect.PROPERTY, testUrl);
        BackendRedirect.install();
        return testUrl;
    }

    static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(new BackendServer(new File(System.getProperty("backend.data", "stubs/data"))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Server server = start(port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + " (run the app with -Dbackend.url=http://127.0.0.1:" + port + ")");
        server.join();
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        base.setHandled(true);
        String path = request.getRequestURI();
        Route best = null;
        String bestPrefix = "";
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestPrefix.length()) {
                best = e.getValue();
                bestPrefix = e.getKey();
            }
        }
        Exchange exchange = new Exchange(request, response, path.substring(bestPrefix.length()));
        if (best == null) {
            exchange.status(404, "no such endpoint: " + path);
            return;
        }
        try {
            best.handle(exchange);
        } catch (BackendRoutes.Failure e) {
            exchange.status(e.code, e.getMessage());
        } catch (RuntimeException e) {
            exchange.status(400, String.valueOf(e));
        }
    }

    /** One request and its answer. */
    static final class Exchange {
        final HttpServletRequest request;
        final HttpServletResponse response;
        /** The path after the route's prefix. */
        final String rest;
        private byte[] body;

        Exchange(HttpServletRequest request, HttpServletResponse response, String rest) {
            this.request = request;
            this.response = response;
            this.rest = rest;
        }

        byte[] bytes() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = request.getInputStream()) {
                    in.transferTo(out);
                }
                body = out.toByteArray();
            }
            return body;
        }

        String text() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        JsonElement json() throws IOException {
            String text = text().trim();
            return text.isEmpty() ? null : JsonParser.parseString(text);
        }

        /** The user that the Bearer token names, or null. */
        String token() {
            String auth = request.getHeader("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        void json(Object value) throws IOException {
            send(200, "application/json; charset=UTF-8", (value instanceof JsonElement ? value.toString()
                    : GSON.toJson(value)).getBytes(StandardCharsets.UTF_8));
        }

        void file(File file, String type) throws IOException {
            if (!file.isFile()) {
                status(404, "not found");
                return;
            }
            send(200, type, Files.readAllBytes(file.toPath()));
        }

        void status(int code, String message) throws IOException {
            send(code, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] data) throws IOException {
            response.setStatus(code);
            response.setContentType(type);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        }
    }
}
