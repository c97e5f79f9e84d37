/*
 * Stand-in for the IPTV panel (an Xtream Codes style server that can't be had here):
 * serves the files of a folder by path on 127.0.0.1 (catalog, logos, streams in Xtream form), and answers
 * player_api.php?action=get_short_epg from the folder's schedule.txt:
 *   first line: username password
 *   then one programme a line: stream-id minutes title
 * Each stream's programmes repeat in order from midnight; the answer lists the one on air now and the next,
 * titles Base64-encoded, for that username and password only (else {"epg_listings":[]}).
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, path);
        boolean api = path.equals("/player_api.php");
        boolean found = api || file.isFile();
        byte[] body = api ? shortEpg(exchange.getRequestURI().getQuery(), dir)
            : found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The listings on air now and next for the query's stream, if its user and password are the schedule's. */
    private static byte[] shortEpg(String query, File dir) throws IOException {
        Map<String, String> ask = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] kv = pair.split("=", 2);
            ask.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        List<String> lines = Files.readAllLines(new File(dir, "schedule.txt").toPath());
        List<String[]> shows = new ArrayList<>();
        long cycle = 0;
        if (lines.get(0).equals(ask.get("username") + " " + ask.get("password"))
            && "get_short_epg".equals(ask.get("action"))) {
            for (String line : lines.subList(1, lines.size())) {
                String[] show = line.split(" ", 3);
                if (show[0].equals(ask.get("stream_id"))) {
                    shows.add(show);
                    cycle += Long.parseLong(show[1]) * 60;
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"epg_listings\":[");
        if (!shows.isEmpty()) {
            long now = System.currentTimeMillis() / 1000;
            long midnight = now - Math.floorMod(now + TimeZone.getDefault().getOffset(now * 1000) / 1000, 86400);
            // Walk from the start of the current round until the show on air and the next are listed.
            long start = now - (now - midnight) % cycle;
            for (int i = 0, listed = 0; listed < 2; i = (i + 1) % shows.size()) {
                long stop = start + Long.parseLong(shows.get(i)[1]) * 60;
                if (stop > now) {
                    json.append(listed++ > 0 ? "," : "").append("{\"title\":\"")
                        .append(Base64.getEncoder().encodeToString(shows.get(i)[2].getBytes(StandardCharsets.UTF_8)))
                        .append("\",\"start_timestamp\":\"").append(start)
                        .append("\",\"stop_timestamp\":\"").append(stop).append("\"}");
                }
                start = stop;
            }
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
