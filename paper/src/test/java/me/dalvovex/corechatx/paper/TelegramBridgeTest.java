/*
 * Runs the Telegram inbound bridge against a local TelegramBotApiServer. Tests queue raw updates
 * on it, then check which lines each player receives. BeforeEach only seeds channels and players;
 * each test calls startBridge, which writes telegram.yml and enables the plugin so the test can
 * choose skip-pending. awaitLast ticks the stub scheduler while waiting, so delivery can complete
 * on the test thread.
 */
package me.dalvovex.corechatx.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import me.dalvovex.corechatx.stub.telegram.TelegramBotApiServer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelegramBridgeTest {
    /**
     * Global formats inbound lines with source and sender. Staff has an empty inbound format, and
     * the test shows such lines arrive as the bare message text, visible only with the staff
     * permission.
     */
    private static final String CHANNELS = """
            channels:
              global: {telegram: {inbound-format: '[{source}] {sender_name}: {message}'}}
              staff: {receive-permission: corechatx.staff, telegram: {inbound-format: ''}}
            """;

    private TelegramBotApiServer telegram;
    private TestServer host;
    private Player viewer;
    private Player staffer;

    @BeforeEach
    void start(@TempDir Path dataFolder) throws Exception {
        telegram = new TelegramBotApiServer("test-token");
        host = new TestServer(dataFolder).write("channels.yml", CHANNELS);
        // Both players join before the plugin starts.
        viewer = host.join("Viewer");
        staffer = host.join("Staffer");
        // Only the staffer can receive the staff channel.
        staffer.addPermission("corechatx.staff");
    }

    @AfterEach
    void stop() {
        host.stop();
        telegram.close();
    }

    private void startBridge(boolean skipPending) throws Exception {
        // Points the bridge at the local stub. A one-second poll timeout and zero retry delay keep
        // loops fast. Route keys are chat id or chat:thread, so -100 goes to global and -100:7 to
        // staff.
        host.write("telegram.yml", "telegram:\n  enabled: true\n  bot-token: test-token\n  api-base-url: " + telegram.baseUrl()
                + "\n  inbound:\n    enabled: true\n    skip-pending-on-start: " + skipPending
                + "\n    timeout-seconds: 1\n    retry-delay-seconds: 0\n    routes: {'-100': global, '-100:7': staff}\n");
        host.start();
    }

    private void queue(long chatId, String thread, String from, String text) {
        // The thread argument is either empty or a message_thread_id fragment spliced in after the
        // chat object.
        telegram.queueUpdate("{\"message\": {\"chat\": {\"id\": " + chatId + "}" + thread + ", \"from\": " + from
                + ", \"text\": \"" + text + "\"}}");
    }

    private List<String> awaitLast(Player player, String last) throws InterruptedException {
        // Waits at most 200 rounds of 25 ms (about five seconds) and stops as soon as any received
        // line equals last. Each round ticks the stub scheduler so work the bridge queued for the
        // server runs.
        for (int attempt = 0; attempt < 200 && player.receivedMessages().stream().map(this::plain).noneMatch(last::equals); attempt++) {
            host.server.getScheduler().tick();
            Thread.sleep(25L);
        }
        return player.receivedMessages().stream().map(this::plain).toList();
    }

    private String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void routedMessagesReachThePlayersOfTheirChannelAndTheRestIsDropped() throws Exception {
        startBridge(false);
        String person = "{\"username\": \"alice\", \"is_bot\": false}";
        // Plain chat -100 goes to global.
        queue(-100, "", person, "hello");
        // Thread 7 matches the '-100:7' route, so it goes to staff.
        queue(-100, ", \"message_thread_id\": 7", person, "topic line");
        // A bot sender, a blank text and the unrouted chat -200 must all be dropped.
        queue(-100, "", "{\"username\": \"helper\", \"is_bot\": true}", "from a bot");
        queue(-100, "", person, "   ");
        queue(-200, "", person, "unrouted");
        // Thread 8 has no route of its own and falls back to the chat's global route. With no
        // username, the name is first plus last name, "Bo Day".
        queue(-100, ", \"message_thread_id\": 8", "{\"first_name\": \"Bo\", \"last_name\": \"Day\"}", "last");

        // The staffer sees both channels in order, while the viewer lacks the permission and
        // misses "topic line".
        assertEquals(List.of("[Telegram] alice: hello", "topic line", "[Telegram] Bo Day: last"), awaitLast(staffer, "[Telegram] Bo Day: last"));
        assertEquals(List.of("[Telegram] alice: hello", "[Telegram] Bo Day: last"), awaitLast(viewer, "[Telegram] Bo Day: last"));
    }

    @Test
    void updatesQueuedBeforeTheStartAreNeverShownWithSkipPending() throws Exception {
        // Queued while nothing is polling, so it is pending when the bridge starts.
        queue(-100, "", "{\"username\": \"alice\"}", "old");
        startBridge(true);
        // Waits until the stub reports no pending updates, which means the skip on start has
        // consumed "old".
        for (int attempt = 0; attempt < 200 && telegram.pendingUpdates() > 0; attempt++) {
            Thread.sleep(25L);
        }
        queue(-100, "", "{\"username\": \"alice\"}", "new");
        assertEquals(List.of("[Telegram] alice: new"), awaitLast(viewer, "[Telegram] alice: new"));
    }

    @Test
    void aRestartDuringALongPollLeavesOneLoopPolling() throws Exception {
        startBridge(false);
        Thread.sleep(200L);
        // Calls start again while the first loop is likely inside a long poll.
        host.plugin.services().telegramBridge().start();
        Thread.sleep(200L);
        queue(-100, "", "{\"username\": \"alice\"}", "once");
        awaitLast(viewer, "[Telegram] alice: once");
        // The extra wait and tick give a second loop the chance to deliver a duplicate before the
        // exact-list check.
        Thread.sleep(200L);
        host.server.getScheduler().tick();
        assertEquals(List.of("[Telegram] alice: once"), viewer.receivedMessages().stream().map(this::plain).toList());
    }
}
