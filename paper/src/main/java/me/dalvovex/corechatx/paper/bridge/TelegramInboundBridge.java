/*
 * Receives Telegram chat messages by long-polling the Bot API getUpdates endpoint on a Bukkit
 * async task, and hands each usable text message to a BridgeInboundHandler under a channel
 * resolved from its chat and topic. start() stops any earlier loop and then launches pollLoop with
 * a fresh AtomicBoolean; stop() clears that flag and cancels the task. pollLoop can first drain
 * pending updates through skipPendingUpdates. After that it calls requestUpdates, passes each
 * update to handleUpdate, and moves nextUpdateOffset past the highest update_id so Telegram stops
 * resending updates already seen. Timing values are read from config on each use and clamped to
 * fixed ranges.
 */
package me.dalvovex.corechatx.paper.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import me.dalvovex.corechatx.paper.CoreChatX;

import org.bukkit.scheduler.BukkitTask;

public final class TelegramInboundBridge implements InboundBridge {
    /**
     * Added to the long-poll timeout to form the HTTP request timeout, so the client does not give
     * up while the server still holds the poll open; a 30 second poll gets a 32 second request
     * timeout.
     */
    private static final int HTTP_TIMEOUT_GRACE_SECONDS = 2;

    private final CoreChatX plugin;
    private final BridgeInboundHandler handler;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    private BukkitTask pollingTask;
    /**
     * Null means no offset is sent, so Telegram starts from its oldest unconfirmed update;
     * otherwise it holds the highest update_id seen plus one.
     */
    private Integer nextUpdateOffset;
    /**
     * Holds the flag of the current loop only; start swaps in a new instance for each loop, so an
     * older loop keeps seeing its own flag, which the preceding stop set to false.
     */
    private volatile AtomicBoolean running = new AtomicBoolean();

    public TelegramInboundBridge(CoreChatX plugin, BridgeInboundHandler handler) {
        this.plugin = plugin;
        this.handler = handler;
    }

    @Override
    public String id() {
        return "telegram";
    }

    @Override
    public boolean isEnabled() {
        // All four conditions must hold: the deployment allows bridges, the telegram and inbound
        // switches are both on (each defaults to false), and the bot token is not blank.
        return plugin.configs().deployment().bridgesAllowed()
                && plugin.configs().telegram().getBoolean("telegram.enabled", false)
                && plugin.configs().telegram().getBoolean("telegram.inbound.enabled", false)
                && !plugin.configs().telegram().getString("telegram.bot-token", "").isBlank();
    }

    @Override
    public void start() {
        // Calling stop first cancels any previous task, ends its loop's own running flag and resets
        // the offset, so a restart never leaves two loops polling.
        stop();
        if (!isEnabled()) {
            plugin.getLogger().info("CoreChatX Telegram inbound bridge disabled.");
            return;
        }

        nextUpdateOffset = null;
        // The loop receives this local flag instead of reading the field, so a later start cannot
        // turn an old loop back on.
        AtomicBoolean loopRunning = new AtomicBoolean(true);
        running = loopRunning;
        pollingTask = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> pollLoop(loopRunning));
        plugin.getLogger().info("CoreChatX Telegram inbound bridge enabled with long polling.");
    }

    @Override
    public void stop() {
        // The loop checks its flag after each request and before each update, so a loop that is
        // mid-request when stop runs exits at its next check.
        running.set(false);
        if (pollingTask != null) {
            pollingTask.cancel();
            pollingTask = null;
        }
        // The next start therefore polls without an offset at first and relies on the skip-pending
        // step (on by default) to avoid replaying older updates.
        nextUpdateOffset = null;
    }

    private void pollLoop(AtomicBoolean running) {
        // Gates the one-time skip of pending updates; it becomes true after the first pass of any
        // kind, so the skip never runs twice in one loop.
        boolean initialized = false;
        while (running.get()) {
            try {
                // With skip-pending-on-start (default true), the first pass only acknowledges the
                // backlog and waits the retry delay, and normal polling starts on the next pass.
                if (!initialized && plugin.configs().telegram().getBoolean("telegram.inbound.skip-pending-on-start", true)) {
                    skipPendingUpdates(running);
                    initialized = true;
                    sleepSeconds(retryDelaySeconds());
                    continue;
                }

                // The server holds this request for up to timeoutSeconds (1 to 60) while it waits
                // for new updates.
                JsonArray results = requestUpdates(timeoutSeconds());
                // A stop that happens during the blocking request is honoured before any result is
                // handled.
                if (!running.get()) {
                    return;
                }

                // Null covers a missing token, a non-2xx status or a non-ok payload; each of
                // these, like an empty batch, waits retryDelaySeconds before the next poll.
                if (results == null || results.isEmpty()) {
                    initialized = true;
                    sleepSeconds(retryDelaySeconds());
                    continue;
                }

                // Starting one below the current offset keeps the offset from moving backwards;
                // with no offset and ids 5, 7, 6 the highest is 7 and the next offset becomes 8.
                int highestUpdateId = nextUpdateOffset == null ? Integer.MIN_VALUE : nextUpdateOffset - 1;
                for (JsonElement resultElement : results) {
                    if (!running.get()) {
                        return;
                    }
                    if (!resultElement.isJsonObject()) {
                        continue;
                    }

                    JsonObject result = resultElement.getAsJsonObject();
                    // An object without update_id throws here, and the batch ends in the generic
                    // catch without advancing the offset, so the same batch is requested again,
                    // including any updates this loop already handled.
                    int updateId = result.get("update_id").getAsInt();
                    highestUpdateId = Math.max(highestUpdateId, updateId);
                    handleUpdate(result);
                }

                // Sending this offset confirms every update below it to Telegram; if handleUpdate
                // throws earlier in the batch, this line is not reached.
                nextUpdateOffset = highestUpdateId + 1;
                initialized = true;
            } catch (InterruptedException exception) {
                // Restores the interrupt status for the scheduler's thread and ends the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                // Failures that happen after a stop are not logged; other failures are logged and
                // followed by errorBackoffSeconds (1 to 300) of waiting before the next try.
                if (running.get()) {
                    plugin.getLogger().warning("Telegram inbound long polling failed: " + exception.getMessage());
                    try {
                        sleepSeconds(errorBackoffSeconds());
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Polls with timeout 0 so the server does not wait, and advances the offset past every
     * returned id without handling any update; it ends when a request returns nothing, which
     * includes a failed request that returns null.
     */
    private void skipPendingUpdates(AtomicBoolean running) throws IOException, InterruptedException {
        while (running.get()) {
            JsonArray results = requestUpdates(0);
            if (results == null || results.isEmpty()) {
                return;
            }

            int highestUpdateId = nextUpdateOffset == null ? Integer.MIN_VALUE : nextUpdateOffset - 1;
            for (JsonElement resultElement : results) {
                if (!resultElement.isJsonObject()) {
                    continue;
                }
                JsonObject result = resultElement.getAsJsonObject();
                highestUpdateId = Math.max(highestUpdateId, result.get("update_id").getAsInt());
            }
            nextUpdateOffset = highestUpdateId + 1;
        }
    }

    private JsonArray requestUpdates(int timeoutSeconds) throws IOException, InterruptedException {
        String token = plugin.configs().telegram().getString("telegram.bot-token", "");
        if (token.isBlank()) {
            return null;
        }

        // The token is part of the URL path, as the Bot API requires; allowed_updates limits
        // results to message and channel_post, which are the only kinds handleUpdate reads.
        StringBuilder uri = new StringBuilder(plugin.configs().telegram().getString("telegram.api-base-url", "https://api.telegram.org"))
                .append("/bot")
                .append(token)
                .append("/getUpdates?timeout=")
                .append(timeoutSeconds)
                .append("&allowed_updates=")
                .append(encode("[\"message\",\"channel_post\"]"));

        if (nextUpdateOffset != null) {
            uri.append("&offset=").append(nextUpdateOffset);
        }

        // The request timeout is at least 3 seconds, because the drain's timeout of 0 becomes
        // max(1, 0) + 2.
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri.toString()))
                .timeout(Duration.ofSeconds(Math.max(1, timeoutSeconds) + HTTP_TIMEOUT_GRACE_SECONDS))
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            plugin.getLogger().warning("Telegram inbound bridge returned HTTP " + response.statusCode() + '.');
            return null;
        }

        // A body that is not a JSON object throws, and pollLoop's catch handles it.
        JsonObject payload = JsonParser.parseString(response.body()).getAsJsonObject();
        if (!payload.has("ok") || !payload.get("ok").getAsBoolean()) {
            plugin.getLogger().warning("Telegram inbound bridge returned a non-ok payload.");
            return null;
        }
        // Returns null when the payload has no result array.
        return payload.getAsJsonArray("result");
    }

    /**
     * Drops the update silently when it has no message or channel_post, no chat id, no text or
     * caption, a bot sender without sender_chat, or no configured channel for its route.
     */
    private void handleUpdate(JsonObject update) {
        JsonObject message = firstPresentObject(update, "message", "channel_post");
        if (message == null) {
            return;
        }

        JsonObject chat = message.getAsJsonObject("chat");
        if (chat == null || !chat.has("id")) {
            return;
        }

        JsonObject senderChat = message.getAsJsonObject("sender_chat");
        JsonObject from = message.getAsJsonObject("from");
        // Messages from bot accounts are dropped, which includes this bridge's own outbound posts
        // if they are echoed back. A message sent on behalf of a chat carries a bot-flagged stand-in
        // sender, so it is kept and named from sender_chat.
        if (from != null && from.has("is_bot") && from.get("is_bot").getAsBoolean()) {
            if (senderChat == null) {
                return;
            }
            from = null;
        }

        // Captions let media posts with text through; text is taken first when both are present.
        String text = firstPresentString(message, "text", "caption");
        if (text == null || text.isBlank()) {
            return;
        }

        String chatId = chat.get("id").getAsString();
        // message_thread_id separates forum topics; when it is absent or not a primitive, the key
        // covers the whole chat.
        Integer messageThreadId = message.has("message_thread_id") && message.get("message_thread_id").isJsonPrimitive()
                ? message.get("message_thread_id").getAsInt()
                : null;
        TelegramRouteKey routeKey = new TelegramRouteKey(chatId, messageThreadId);
        String targetChannel = resolveInboundChannel(routeKey);
        if (targetChannel == null || targetChannel.isBlank()) {
            return;
        }

        String senderName = resolveSenderName(from, senderChat, chat);
        if (senderName.isBlank()) {
            senderName = "Telegram";
        }

        logRouteDetection(routeKey, senderName);
        // Only the source id, sender name, target channel and text carry data from the update; the
        // two empty strings and the empty set are fixed values.
        handler.accept("telegram", senderName, "", "", Set.of(), targetChannel, text);
    }

    private String resolveInboundChannel(TelegramRouteKey routeKey) {
        return TelegramBridgeConfig.resolveInboundChannel(plugin.configs().telegram(), routeKey);
    }

    private void logRouteDetection(TelegramRouteKey routeKey, String senderName) {
        if (!plugin.configs().telegram().getBoolean("telegram.inbound.debug-route-detection", false)) {
            return;
        }
        // A chat 42 with thread 7 logs route-key "42:7", and without a topic it logs just "42".
        plugin.getLogger().info("Telegram route detected: chat-id=" + routeKey.chatId()
                + ", message-thread-id=" + (routeKey.hasTopic() ? routeKey.messageThreadId() : "none")
                + ", route-key=\"" + routeKey.topicKey() + "\""
                + ", sender=\"" + senderName + "\"");
    }

    /**
     * Returns the first key whose value is a JSON object, so a value of the wrong kind is skipped
     * rather than throwing.
     */
    private JsonObject firstPresentObject(JsonObject source, String... keys) {
        for (String key : keys) {
            if (source.has(key) && source.get(key).isJsonObject()) {
                return source.getAsJsonObject(key);
            }
        }
        return null;
    }

    /**
     * Any primitive is accepted, so a numeric or boolean value comes back as its string form.
     */
    private String firstPresentString(JsonObject source, String... keys) {
        for (String key : keys) {
            if (source.has(key) && source.get(key).isJsonPrimitive()) {
                return source.get(key).getAsString();
            }
        }
        return null;
    }

    /**
     * Tries, in this order, the sender's username, the sender's first and last name, the
     * sender_chat title, the chat title and the chat username; a sender with only first_name "Ann"
     * gives "Ann" after the trim.
     */
    private String resolveSenderName(JsonObject from, JsonObject senderChat, JsonObject chat) {
        if (from != null) {
            if (from.has("username")) {
                return from.get("username").getAsString();
            }

            String firstName = from.has("first_name") ? from.get("first_name").getAsString() : "";
            String lastName = from.has("last_name") ? from.get("last_name").getAsString() : "";
            String combined = (firstName + " " + lastName).trim();
            if (!combined.isBlank()) {
                return combined;
            }
        }

        if (senderChat != null && senderChat.has("title")) {
            return senderChat.get("title").getAsString();
        }

        if (chat != null) {
            if (chat.has("title")) {
                return chat.get("title").getAsString();
            }
            if (chat.has("username")) {
                return chat.get("username").getAsString();
            }
        }

        return "";
    }

    private int timeoutSeconds() {
        // Defaults to 30 seconds; a configured 90 becomes 60, and 0 becomes 1.
        return clamp(plugin.configs().telegram().getInt("telegram.inbound.timeout-seconds", 30), 1, 60);
    }

    private int retryDelaySeconds() {
        // Defaults to 3 seconds; a value of 0 is allowed and means no pause.
        return clamp(plugin.configs().telegram().getInt("telegram.inbound.retry-delay-seconds", 3), 0, 30);
    }

    private int errorBackoffSeconds() {
        // Defaults to 10 seconds and is never below 1, so repeated errors cannot spin the loop
        // without pausing.
        return clamp(plugin.configs().telegram().getInt("telegram.inbound.error-backoff-seconds", 10), 1, 300);
    }

    private int clamp(int value, int min, int max) {
        // clamp(90, 1, 60) gives 60 and clamp(-5, 0, 30) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    private void sleepSeconds(int seconds) throws InterruptedException {
        if (seconds <= 0) {
            return;
        }
        // The multiplication is done in long so a large value cannot overflow int milliseconds.
        Thread.sleep(seconds * 1000L);
    }

    private String encode(String value) {
        // Encodes the JSON array for allowed_updates so its brackets and quotes are valid in the
        // query string.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
