/* Stand-in for the Telegram Bot API (not the real service): getUpdates only. */
package me.dalvovex.corechatx.stub.telegram;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server on a free loopback port that answers /bot&lt;token&gt;/getUpdates for its one
 * token. The caller queues updates, which get rising update ids; a request's offset forgets the
 * updates below it, and its timeout holds the request until an update arrives or the time is up.
 */
public final class TelegramBotApiServer implements AutoCloseable {
    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "telegram-bot-api");
        thread.setDaemon(true);
        return thread;
    });
    private final List<JsonObject> updates = new ArrayList<>();
    private long nextUpdateId = 1;

    public TelegramBotApiServer(String token) throws IOException {
        this.token = token;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * What a bot client puts before /bot&lt;token&gt;/method.
     */
    public String baseUrl() {
        // The address is plain HTTP on loopback, while the Bot API is served over HTTPS.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * Queues one update, given as the JSON object of the update without its id, and returns the id.
     */
    public synchronized long queueUpdate(String updateJson) {
        JsonObject update = JsonParser.parseString(updateJson).getAsJsonObject();
        update.addProperty("update_id", nextUpdateId);
        updates.add(update);
        notifyAll();
        return nextUpdateId++;
    }

    /**
     * How many updates no request has yet confirmed with its offset.
     */
    public synchronized int pendingUpdates() {
        return updates.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every method other than getUpdates gets 404 here, including methods the Bot API
        // supports, such as sendMessage.
        if (!path.equals("/bot" + token + "/getUpdates")) {
            boolean otherToken = path.startsWith("/bot") && path.endsWith("/getUpdates");
            respond(exchange, otherToken ? 401 : 404, error(otherToken ? 401 : 404, otherToken ? "Unauthorized" : "Not Found"));
            return;
        }
        // Only the query string is read, so parameters that the Bot API also accepts in a POST
        // body are not seen.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            JsonArray result = getUpdates(Long.parseLong(query.getOrDefault("offset", "0")),
                    Integer.parseInt(query.getOrDefault("timeout", "0")));
            JsonObject body = new JsonObject();
            body.addProperty("ok", true);
            body.add("result", result);
            respond(exchange, 200, body);
        } catch (NumberFormatException exception) {
            respond(exchange, 400, error(400, "Bad Request: " + exception.getMessage()));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            exchange.close();
        }
    }

    private synchronized JsonArray getUpdates(long offset, int timeoutSeconds) throws InterruptedException {
        // A negative offset drops nothing here, while the Bot API reads it as counting back from
        // the newest update.
        updates.removeIf(update -> update.get("update_id").getAsLong() < offset);
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1L, deadline - System.currentTimeMillis()));
        }
        JsonArray result = new JsonArray();
        // All waiting updates are returned because limit is not read, while a Bot API reply holds
        // at most 100 by default.
        updates.forEach(result::add);
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(parts[0], parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static JsonObject error(int code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("ok", false);
        body.addProperty("error_code", code);
        body.addProperty("description", description);
        return body;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
