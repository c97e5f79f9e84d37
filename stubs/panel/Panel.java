/*
 * Stand-in for the IPTV panel (an Xtream Codes style server that can't be had here):
 * serves the files of a folder by path on 127.0.0.1.
 * Run: java stubs/panel/Panel.java 8080 stubs/panel/data
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class Panel {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        System.out.println("Panel on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves [dir] on 127.0.0.1:[port]; port 0 takes a free one. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, dir));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File dir) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath());
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
