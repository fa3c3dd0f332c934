package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's event server, on this machine: /availability answers the unlock day it
 * was started with, and each post to /redeem is recorded (printed, and kept in {@link #redeems}).
 * The app's strings availability_url and post_redeem_url point at it.
 *
 * Start: java stubs/standin/EventServer.java PORT UNLOCK_DAY
 */
public class EventServer {

    /** The body of each redeem post, in order, e.g. "id=1&code=STAR1206". */
    public final List<String> redeems = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public EventServer(int port, String unlockDay) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/availability", exchange -> answer(exchange, unlockDay));
        server.createContext("/redeem", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            redeems.add(body);
            System.out.println("redeem " + body);
            answer(exchange, "OK");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new EventServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Event server on port " + args[0] + ", unlock day " + args[1]);
    }
}
