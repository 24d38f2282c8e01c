/*
 * Stand-in for the app's own server, which can't be had here. It runs with the JDK alone:
 *
 *     java stubs/server/AppServer.java [port] [content folder]
 *
 * and listens on this machine's loopback (port 8787 and stubs/content by default, where the
 * app's string resources point). It serves
 *   GET /library/<app id>.json           the app's library, from <content>/library/
 *   GET /packages/<name>.zip             the files of the folder <content>/packages/<name>/ zipped
 *   GET /login?username=..&password=..   the account's apps from <content>/accounts/, or 401
 *   GET /register?appId=..&uuid=..&token=..  records and prints a push token registration
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {

    /** Each registration received, as "appId uuid token". */
    public final List<String> registrations = new CopyOnWriteArrayList<>();

    private final Path _root;
    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();

    public AppServer(int port, Path root) throws IOException {
        _root = root;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/library/", exchange -> send(exchange, file("library", name(exchange))));
        _server.createContext("/packages/", exchange -> send(exchange, zip(exchange)));
        _server.createContext("/login", exchange -> send(exchange, login(query(exchange))));
        _server.createContext("/register", exchange -> send(exchange, register(query(exchange))));
        _server.setExecutor(_executor);
        _server.start();
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private byte[] file(String folder, String name) throws IOException {
        Path file = _root.resolve(folder).resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private byte[] zip(HttpExchange exchange) throws IOException {
        String name = name(exchange);
        Path folder = _root.resolve("packages").resolve(name.replaceFirst("\\.zip$", ""));
        if (!name.endsWith(".zip") || !Files.isDirectory(folder)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder)) {
            // files only, as many zip tools write them: a file's folders get no entries of their own
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private byte[] login(Map<String, String> query) throws IOException {
        // accounts.properties holds "<username>=<password>", accounts/<username>.json the apps
        Properties passwords = new Properties();
        try (InputStream in = Files.newInputStream(_root.resolve("accounts.properties"))) {
            passwords.load(in);
        }
        String user = query.get("username");
        boolean known = user != null && passwords.containsKey(user) && passwords.getProperty(user).equals(query.get("password"));
        return known ? file("accounts", user + ".json") : null;
    }

    private byte[] register(Map<String, String> query) {
        if (query.get("token") == null) {
            return null;
        }
        String registration = query.get("appId") + " " + query.get("uuid") + " " + query.get("token");
        registrations.add(registration);
        System.out.println("registered " + registration);
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    private static String name(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (body == null ? " refused" : ""));
        if (body == null) {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/login") ? 401 : 404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/content");
        new AppServer(port, root);
        System.out.println("App server on http://localhost:" + port + "/ serving " + root.toAbsolutePath());
    }
}
