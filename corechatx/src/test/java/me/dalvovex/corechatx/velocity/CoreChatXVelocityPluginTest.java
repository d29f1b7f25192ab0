/*
 * Drives the Velocity plugin through its event handlers against a ProxyServer with three backends,
 * two of which hold a player, and checks what each backend receives on the plugin channel. Each
 * test starts a fresh plugin over a temporary data directory and shuts it down afterwards.
 * Messages go in through send, which builds the event from the sending player's current server.
 * They are read back by decoding everything a backend received and filtering by type. The cases
 * cover configuration, chat, private messages, state sync, item snapshots, the player directory
 * and shutdown.
 */
package me.dalvovex.corechatx.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.ChatItemSnapshotMissingPacket;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotPayload;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotRef;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotRequestPacket;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotResponsePacket;
import me.dalvovex.corechatx.common.network.ChatMessagePacket;
import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.PrivateMessagePacket;
import me.dalvovex.corechatx.common.network.PrivateMessageResultPacket;
import me.dalvovex.corechatx.common.network.ProxyMessageType;
import me.dalvovex.corechatx.velocity.bootstrap.CoreChatXVelocityPlugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class CoreChatXVelocityPluginTest {
    /**
     * Matches the channel that the default config registers; send tags every event with it.
     */
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.create("corechatx", "main");
    /**
     * Taken from the clock at class load; snapshot expiries in these tests are set relative to it.
     */
    private static final Instant NOW = Instant.ofEpochMilli(System.currentTimeMillis());

    @TempDir
    Path dataDirectory;
    private ProxyServer proxy;
    private RegisteredServer lobby;
    private RegisteredServer survival;
    /**
     * A backend with no player, used to check that nothing is routed to it.
     */
    private RegisteredServer empty;
    private Player alice;
    private Player bob;
    private CoreChatXVelocityPlugin plugin;

    @BeforeEach
    void start() {
        proxy = new ProxyServer();
        lobby = proxy.registerServer(new ServerInfo("lobby"));
        survival = proxy.registerServer(new ServerInfo("survival"));
        empty = proxy.registerServer(new ServerInfo("empty"));
        alice = proxy.login(UUID.randomUUID(), "Alice", lobby);
        bob = proxy.login(UUID.randomUUID(), "Bob", survival);
        plugin = startPlugin(proxy, dataDirectory);
        // Clears whatever startup delivered, so each test sees only the messages caused by its own
        // sends.
        lobby.receivedPluginMessages().clear();
        survival.receivedPluginMessages().clear();
    }

    @AfterEach
    void stop() {
        // Runs after every test, including the one that already shut the plugin down, so a second
        // shutdown must be tolerated.
        plugin.onProxyShutdown(new ProxyShutdownEvent());
    }

    private static CoreChatXVelocityPlugin startPlugin(ProxyServer proxy, Path dataDirectory) {
        CoreChatXVelocityPlugin started = new CoreChatXVelocityPlugin(proxy, LoggerFactory.getLogger("CoreChatX"), dataDirectory);
        started.onProxyInitialize(new ProxyInitializeEvent());
        return started;
    }

    /**
     * The event source is the sender's real server connection, which the plugin can treat as the
     * origin whatever server id the packet declares.
     */
    private PluginMessageEvent send(Player from, byte[] payload) {
        PluginMessageEvent event = new PluginMessageEvent(from.getCurrentServer().orElseThrow(), CHANNEL, payload);
        plugin.onPluginMessage(event);
        return event;
    }

    /**
     * Decodes every payload the backend received, so a single malformed payload would make this
     * throw.
     */
    private static List<DecodedProxyMessage> received(RegisteredServer server, ProxyMessageType type) {
        return server.receivedPluginMessages().stream().map(PluginMessageCodec::decode)
                .filter(message -> message.type() == type).toList();
    }

    private static ChatMessagePacket chat(String declaredServer, List<ChatItemSnapshotRef> refs) {
        return new ChatMessagePacket(UUID.randomUUID(), "Alice", declaredServer, "global", "hello", "default", "", "{}",
                List.of(), List.of(), List.of(), refs, NOW);
    }

    @Test
    void startupWritesDefaultConfigAndRegistersTheChannel() throws Exception {
        // The default file holds the channel and the tab-entries switch, and exactly that one
        // channel is registered.
        String config = Files.readString(dataDirectory.resolve("velocity-config.properties"));
        assertTrue(config.contains("network-channel=corechatx:main"));
        assertTrue(config.contains("player-directory.tab-entries=true"));
        assertEquals(Set.of(CHANNEL), proxy.getChannelRegistrar().getRegistered());
    }

    @Test
    void olderConfigGainsMissingKeysAndAnInvalidChannelLeavesRoutingDegraded(@TempDir Path older, @TempDir Path invalid) throws Exception {
        // An existing file with only a channel line keeps that line first and unchanged, and the
        // missing keys are added after it.
        Files.writeString(older.resolve("velocity-config.properties"), "network-channel=corechatx:alt\n");
        ProxyServer olderProxy = new ProxyServer();
        startPlugin(olderProxy, older).onProxyShutdown(new ProxyShutdownEvent());
        String config = Files.readString(older.resolve("velocity-config.properties"));
        assertTrue(config.startsWith("network-channel=corechatx:alt\n"));
        assertTrue(config.contains("player-directory.chat-completions=true"));
        assertEquals(Set.of(MinecraftChannelIdentifier.create("corechatx", "alt")), olderProxy.getChannelRegistrar().getRegistered());

        // A value that is not namespace:name registers no channel, and a chat forwarded anyway
        // reaches no other backend.
        Files.writeString(invalid.resolve("velocity-config.properties"), "network-channel=not a channel\n");
        ProxyServer invalidProxy = new ProxyServer();
        RegisteredServer other = invalidProxy.registerServer(new ServerInfo("other"));
        invalidProxy.login(UUID.randomUUID(), "Carol", other);
        Player dave = invalidProxy.login(UUID.randomUUID(), "Dave", invalidProxy.registerServer(new ServerInfo("home")));
        CoreChatXVelocityPlugin degraded = startPlugin(invalidProxy, invalid);
        degraded.onPluginMessage(new PluginMessageEvent(dave.getCurrentServer().orElseThrow(), CHANNEL,
                PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, chat("home", List.of()))));
        assertTrue(invalidProxy.getChannelRegistrar().getRegistered().isEmpty());
        assertTrue(other.receivedPluginMessages().isEmpty());
    }

    @Test
    void networkChatReachesOtherBackendsWithPlayersUnderTheRealSource() {
        // Alice is on lobby but the packet claims survival. The delivered copy names lobby, so the
        // origin comes from the connection, not from the packet.
        PluginMessageEvent event = send(alice, PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, chat("survival", List.of())));

        // handled means the proxy consumes the message instead of passing it on.
        assertEquals(PluginMessageEvent.ForwardResult.handled(), event.getResult());
        List<DecodedProxyMessage> delivered = received(survival, ProxyMessageType.NETWORK_CHAT_DELIVER);
        assertEquals(1, delivered.size());
        assertEquals("lobby", delivered.getFirst().chatMessagePacket().serverId());
        // The chat is not echoed to the sender's own backend, and nothing reaches the backend
        // without players.
        assertTrue(received(lobby, ProxyMessageType.NETWORK_CHAT_DELIVER).isEmpty());
        assertTrue(empty.receivedPluginMessages().isEmpty());
    }

    @Test
    void privateMessageGoesToTheTargetsBackendAndItsResultBack() {
        UUID requestId = UUID.randomUUID();
        // The target is given only by a lowercase name with no id. The proxy finds Bob and fills
        // in his id before delivering to his backend.
        send(alice, PluginMessageCodec.encodePrivateMessage(ProxyMessageType.PM_REQUEST,
                new PrivateMessagePacket(requestId, "lobby", alice.getUniqueId(), null, "Alice", "bob", "hi", null, false, NOW)));
        PrivateMessagePacket delivered = received(survival, ProxyMessageType.PM_DELIVER_TO_TARGET).getFirst().privateMessagePacket();
        assertEquals(bob.getUniqueId(), delivered.targetId());

        // The result is sent from Bob's backend, routed back to the backend named as source, and
        // keeps lobby as its source id.
        PrivateMessageResultPacket result = new PrivateMessageResultPacket(requestId, "survival", alice.getUniqueId(),
                bob.getUniqueId(), "Bob", "hi", true, null, NOW);
        send(bob, PluginMessageCodec.encodePrivateMessageResult(result));
        PrivateMessageResultPacket returned = received(lobby, ProxyMessageType.PM_RESULT_TO_SOURCE).getFirst().privateMessageResultPacket();
        assertTrue(returned.delivered());
        assertEquals("lobby", returned.sourceServerId());
    }

    @Test
    void privateMessageFailuresAndResultsFromTheWrongBackend() {
        // An unknown name reaches no backend. The source gets an undelivered result carrying the
        // not-found reason key.
        send(alice, PluginMessageCodec.encodePrivateMessage(ProxyMessageType.PM_REQUEST,
                new PrivateMessagePacket(UUID.randomUUID(), "lobby", alice.getUniqueId(), null, "Alice", "Nobody", "hi", null, false, NOW)));
        PrivateMessageResultPacket failed = received(lobby, ProxyMessageType.PM_RESULT_TO_SOURCE).getFirst().privateMessageResultPacket();
        assertFalse(failed.delivered());
        assertEquals("errors.player-not-found", failed.reasonKey());

        UUID requestId = UUID.randomUUID();
        send(alice, PluginMessageCodec.encodePrivateMessage(ProxyMessageType.PM_REQUEST,
                new PrivateMessagePacket(requestId, "lobby", alice.getUniqueId(), bob.getUniqueId(), "Alice", "Bob", "hi", null, false, NOW)));
        // This result comes from lobby rather than from survival, where the target is, so it is
        // dropped: only the earlier failure result reaches lobby.
        send(alice, PluginMessageCodec.encodePrivateMessageResult(new PrivateMessageResultPacket(requestId, "lobby",
                alice.getUniqueId(), bob.getUniqueId(), "Bob", "hi", true, null, NOW)));
        assertEquals(1, received(lobby, ProxyMessageType.PM_RESULT_TO_SOURCE).size());
    }

    @Test
    void playerStateReachesThePlayersBackendNewerOnlyAndIsResentOnPresenceSync() {
        Instant newer = NOW.plusSeconds(10);
        // Two updates for Bob, both sent through Alice's backend and claiming lobby; the second is
        // older than the first.
        send(alice, PluginMessageCodec.encodePlayerStateSync(ProxyMessageType.PLAYER_STATE_SYNC_FORWARD, state(newer)));
        send(alice, PluginMessageCodec.encodePlayerStateSync(ProxyMessageType.PLAYER_STATE_SYNC_FORWARD, state(NOW)));

        // State goes only to Bob's own backend, and every delivered copy carries the newer time,
        // so the older update was not delivered.
        List<DecodedProxyMessage> delivered = received(survival, ProxyMessageType.PLAYER_STATE_SYNC_DELIVER);
        assertFalse(delivered.isEmpty());
        delivered.forEach(message -> assertEquals(newer, message.playerStateSyncPacket().updatedAt()));
        assertTrue(received(lobby, ProxyMessageType.PLAYER_STATE_SYNC_DELIVER).isEmpty());

        // After the clear, a server-connected event makes the proxy resend the newest stored
        // state.
        survival.receivedPluginMessages().clear();
        plugin.onServerConnected(new ServerConnectedEvent());
        assertEquals(newer, received(survival, ProxyMessageType.PLAYER_STATE_SYNC_DELIVER).getFirst().playerStateSyncPacket().updatedAt());
    }

    private PlayerStateSyncPacket state(Instant updatedAt) {
        // Bob's state, with a declared server that differs from the one he is actually on.
        return new PlayerStateSyncPacket(bob.getUniqueId(), "lobby", true, true, false, true, true, false, false,
                "en_us", "global", List.of(), updatedAt);
    }

    @Test
    void chatItemSnapshotsAreServedFromTheCacheOrTheirSource() {
        // The snapshot is published from lobby while declaring elsewhere. A later request from
        // survival is answered straight from the proxy's cache, with the source rewritten to
        // lobby.
        ChatItemSnapshotPayload published = snapshot(UUID.randomUUID(), "elsewhere");
        send(alice, PluginMessageCodec.encodeChatItemSnapshotPayload(ProxyMessageType.CHATITEM_SNAPSHOT_PUBLISH, published));
        send(bob, PluginMessageCodec.encodeChatItemSnapshotRequest(new ChatItemSnapshotRequestPacket(published.id(), bob.getUniqueId(), "Bob", "survival")));
        ChatItemSnapshotResponsePacket cached = received(survival, ProxyMessageType.CHATITEM_SNAPSHOT_RESPONSE).getFirst().chatItemSnapshotResponsePacket();
        assertEquals("lobby", cached.snapshot().sourceServerId());

        // This snapshot is never published, only referenced in a chat from lobby. A request for it
        // is therefore forwarded to lobby, marked with survival as the server to answer.
        ChatItemSnapshotPayload routed = snapshot(UUID.randomUUID(), "lobby");
        send(alice, PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, chat("lobby", List.of(new ChatItemSnapshotRef(
                routed.id(), routed.ownerId(), "Alice", "ITEM", "Sword", 27, NOW, routed.expiresAt())))));
        send(bob, PluginMessageCodec.encodeChatItemSnapshotRequest(new ChatItemSnapshotRequestPacket(routed.id(), bob.getUniqueId(), "Bob", "lobby")));
        assertEquals("survival", received(lobby, ProxyMessageType.CHATITEM_SNAPSHOT_REQUEST).getFirst().chatItemSnapshotRequestPacket().requestServerId());
        send(alice, PluginMessageCodec.encodeChatItemSnapshotResponse(new ChatItemSnapshotResponsePacket(bob.getUniqueId(), routed)));
        // Index 1 because the cached response above was the first response survival received.
        assertEquals(routed.id(), received(survival, ProxyMessageType.CHATITEM_SNAPSHOT_RESPONSE).get(1).chatItemSnapshotResponsePacket().snapshot().id());

        // Carol is not connected, yet the missing notice from lobby is still relayed to survival,
        // carrying her id and the source's reason.
        UUID carol = UUID.randomUUID();
        ChatItemSnapshotPayload gone = snapshot(UUID.randomUUID(), "lobby");
        send(alice, PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, chat("lobby", List.of(new ChatItemSnapshotRef(
                gone.id(), gone.ownerId(), "Alice", "ITEM", "Sword", 27, NOW, gone.expiresAt())))));
        send(bob, PluginMessageCodec.encodeChatItemSnapshotRequest(new ChatItemSnapshotRequestPacket(gone.id(), carol, "Carol", "survival")));
        send(alice, PluginMessageCodec.encodeChatItemSnapshotMissing(new ChatItemSnapshotMissingPacket(gone.id(), carol, "EXPIRED")));
        ChatItemSnapshotMissingPacket missing = received(survival, ProxyMessageType.CHATITEM_SNAPSHOT_MISSING).getFirst().chatItemSnapshotMissingPacket();
        assertEquals(carol, missing.requesterPlayerId());
        assertEquals("EXPIRED", missing.reason());
    }

    @Test
    void chatItemRequestsThatCannotBeServedGetAReason() {
        // An id the proxy has never seen is refused as NOT_FOUND.
        send(bob, PluginMessageCodec.encodeChatItemSnapshotRequest(new ChatItemSnapshotRequestPacket(UUID.randomUUID(), bob.getUniqueId(), "Bob", "survival")));
        ChatItemSnapshotPayload routed = snapshot(UUID.randomUUID(), "lobby");
        send(alice, PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, chat("lobby", List.of(new ChatItemSnapshotRef(
                routed.id(), routed.ownerId(), "Alice", "ITEM", "Sword", 27, NOW, routed.expiresAt())))));
        // Moving Alice leaves lobby, the snapshot's source, without players, so this request is
        // refused as SOURCE_UNAVAILABLE. The reasons arrive in request order.
        alice.connect(survival);
        send(bob, PluginMessageCodec.encodeChatItemSnapshotRequest(new ChatItemSnapshotRequestPacket(routed.id(), bob.getUniqueId(), "Bob", "survival")));

        assertEquals(List.of("NOT_FOUND", "SOURCE_UNAVAILABLE"), received(survival, ProxyMessageType.CHATITEM_SNAPSHOT_MISSING).stream()
                .map(message -> message.chatItemSnapshotMissingPacket().reason()).toList());
    }

    private static ChatItemSnapshotPayload snapshot(UUID id, String declaredSource) {
        // Size 27 with an expiry one minute after NOW; the declared source lets tests check
        // whether the proxy replaces it.
        return new ChatItemSnapshotPayload(id, UUID.randomUUID(), "Alice", "ITEM", "Sword", 27, NOW, NOW.plusSeconds(60),
                new byte[] {1, 2}, 4, declaredSource);
    }

    @Test
    void presenceGivesDirectoryCompletionsAndTabEntriesAndFollowsDisconnects() {
        // Both backends with players get the directory, listing Alice then Bob, while the empty
        // backend gets nothing.
        plugin.onPostLogin(new PostLoginEvent());
        for (RegisteredServer server : List.of(lobby, survival)) {
            assertEquals(List.of("Alice", "Bob"), received(server, ProxyMessageType.PLAYER_DIRECTORY_SYNC).getFirst()
                    .networkPlayerDirectoryPacket().players().stream().map(entry -> entry.playerName()).toList());
        }
        assertTrue(empty.receivedPluginMessages().isEmpty());
        // Alice's completions hold Bob's name both bare and with @, and her tab list shows Bob but
        // not herself.
        assertEquals(List.of("Bob", "@Bob"), alice.customChatCompletions());
        assertTrue(alice.getTabList().containsEntry(bob.getUniqueId()));
        assertFalse(alice.getTabList().containsEntry(alice.getUniqueId()));

        // Bob is removed from the proxy before the event fires, so the handler sees the proxy
        // without him; his tab entry and completions then vanish from Alice's view.
        proxy.disconnect(bob);
        plugin.onDisconnect(new DisconnectEvent());
        assertFalse(alice.getTabList().containsEntry(bob.getUniqueId()));
        assertEquals(List.of(), alice.customChatCompletions());
    }

    @Test
    void shutdownCancelsTheRepeatingSync() throws InterruptedException {
        // After shutdown nothing reaches lobby during a 2.5-second wait, which shows no repeating
        // sync task is left running.
        plugin.onProxyShutdown(new ProxyShutdownEvent());
        Thread.sleep(2_500L);
        assertTrue(lobby.receivedPluginMessages().isEmpty());
    }
}
