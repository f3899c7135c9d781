package site;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's web server (the terms text and the update check), which cannot be had:
 * a plain HTTP server on this machine that answers each request with the file
 * <root>/<host><path>, or 404. The game reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort), so the URLs in the code stay as they are.
 *
 * main starts it on a free port of 127.0.0.1 over stubs/site, points this JVM's proxy settings at
 * it and runs MicroEmulator with the given arguments.
 */
public final class GameSite implements HttpHandler {
    private final File root;
    private final HttpServer server;

    public GameSite(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends this JVM's plain HTTP through the server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }

        File file = new File(root, host + uri.getPath());
        try {
            if (host == null || uri.getPath().indexOf("..") >= 0 || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] body = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int done = 0;
                while (done < body.length) {
                    done += in.read(body, done, body.length - done);
                }
            } finally {
                in.close();
            }

            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        GameSite site = new GameSite(new File("stubs/site"));
        site.useAsProxy();
        System.err.println("game site stand-in on 127.0.0.1:" + site.port());
        org.microemu.app.Main.main(args);
    }
}
