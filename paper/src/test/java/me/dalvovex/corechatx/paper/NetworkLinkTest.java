/*
 * Drives the plugin's proxy link through the stub Messenger. Incoming plugin messages fill the
 * player directory and apply player state. Availability depends on deployment mode, channel
 * validity and whether a player is online to carry packets. A published snapshot goes out as a
 * forward that PluginMessageCodec decodes. Proxy tests join Alice first, so she is the carrier
 * both for dispatching incoming messages and for recording outgoing ones.
 */
package me.dalvovex.corechatx.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;
import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.NetworkAvailability;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryEntry;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryPacket;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.ProxyMessageType;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkLinkTest {
    /**
     * Puts the server in proxy mode with server-id lobby, and leaves network-channel to its
     * default of corechatx:main.
     */
    private static final String PROXY = "deployment:\n  mode: PROXY\n  server-id: lobby\n";

    /**
     * Every packet shares the same flags, the active channel "staff" and an ignore list holding
     * the player itself. Only locale and timestamp vary, so a test can tell which of two packets
     * was applied.
     */
    private static PlayerStateSyncPacket state(UUID playerId, String locale, Instant updatedAt) {
        return new PlayerStateSyncPacket(playerId, "survival", false, true, true, false, true, true, false,
                locale, "staff", List.of(playerId), updatedAt);
    }

    @Test
    void proxyMessagesFillTheDirectoryAndApplyNewerPlayerState(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder).write("config.yml", PROXY);
        Player alice = host.join("Alice");
        CoreChatX plugin = host.start();
        assertTrue(host.server.getMessenger().isIncomingChannelRegistered(plugin, "corechatx:main"));

        UUID carol = UUID.randomUUID();
        // The packet lists carol on survival and Alice on lobby, in that order.
        host.server.getMessenger().dispatchIncomingMessage(alice, "corechatx:main", PluginMessageCodec.encodePlayerDirectory(
                new NetworkPlayerDirectoryPacket(List.of(new NetworkPlayerDirectoryEntry(carol, "carol", "survival"),
                        new NetworkPlayerDirectoryEntry(alice.getUniqueId(), "Alice", "lobby")), Instant.now())));
        // The expected order is not the packet order, so this pins the directory's own ordering of
        // names.
        assertEquals(List.of("Alice", "carol"), plugin.services().playerDirectory().playerNames());
        // Looking up "CAROL" finds "carol", so name lookup ignores case.
        assertEquals("survival", plugin.services().playerDirectory().findByName("CAROL").orElseThrow().serverId());
        assertEquals("Alice", plugin.services().playerDirectory().findById(alice.getUniqueId()).orElseThrow().playerName());

        Instant now = Instant.now();
        host.server.getMessenger().dispatchIncomingMessage(alice, "corechatx:main", PluginMessageCodec.encodePlayerStateSync(
                ProxyMessageType.PLAYER_STATE_SYNC_DELIVER, state(carol, "de_de", now)));
        // Same player and same fields as before, but one second older and with locale fr_fr.
        host.server.getMessenger().dispatchIncomingMessage(alice, "corechatx:main", PluginMessageCodec.encodePlayerStateSync(
                ProxyMessageType.PLAYER_STATE_SYNC_DELIVER, state(carol, "fr_fr", now.minusSeconds(1))));
        // de_de is still stored, so the older delivery was ignored. The seven booleans match those
        // given in state().
        assertEquals(new PlayerSettingsRecord(carol, false, true, true, false, true, true, false, "de_de"),
                plugin.repositories().playerStateRepository().load(carol));
        // The active channel and ignore list from the packet land in their own repositories,
        // separate from the settings record.
        assertEquals("staff", plugin.repositories().activeChannelRepository().loadActiveChannel(carol));
        assertEquals(Set.of(carol), plugin.repositories().ignoreRepository().loadIgnored(carol));
        host.stop();
    }

    @Test
    void availabilityFollowsModeChannelAndCarriers(@TempDir Path standalone, @TempDir Path invalid, @TempDir Path proxy) throws Exception {
        TestServer alone = new TestServer(standalone);
        CoreChatX plugin = alone.start();
        // A player joining does not lift a standalone server out of DISABLED_BY_CONFIG, and its
        // channel stays unregistered.
        alone.join("Alice");
        assertEquals(NetworkAvailability.DISABLED_BY_CONFIG, plugin.services().networkBridge().availability());
        assertFalse(alone.server.getMessenger().isIncomingChannelRegistered(plugin, "corechatx:main"));

        // The appended line sits under deployment, and the spaces in its value make the channel
        // invalid.
        TestServer broken = new TestServer(invalid).write("config.yml", PROXY + "  network-channel: not a channel\n");
        assertEquals(NetworkAvailability.INVALID_CHANNEL, broken.start().services().networkBridge().availability());

        TestServer empty = new TestServer(proxy).write("config.yml", PROXY);
        plugin = empty.start();
        // Proxy mode with nobody online has no player to send through, and publishing then returns
        // false instead of sending.
        assertEquals(NetworkAvailability.NO_PACKET_CARRIER, plugin.services().networkBridge().availability());
        assertFalse(plugin.services().networkBridge().publishPlayerStateSync(state(UUID.randomUUID(), "en_us", Instant.now())));
        empty.join("Alice");
        // The same plugin becomes AVAILABLE once someone joins, without a restart.
        assertEquals(NetworkAvailability.AVAILABLE, plugin.services().networkBridge().availability());
    }

    @Test
    void publishedSnapshotLeavesAsAForwardTheProxyCanDecode(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder).write("config.yml", PROXY);
        Player alice = host.join("Alice");
        CoreChatX plugin = host.start();
        // Seeds one ignored player so the snapshot has something to carry.
        plugin.repositories().ignoreRepository().saveIgnored(alice.getUniqueId(), Set.of(UUID.randomUUID()));

        plugin.services().playerStateSync().publishSnapshot(alice.getUniqueId());
        // Alice is the only online player, so the forward must be her last sent plugin message.
        DecodedProxyMessage sent = PluginMessageCodec.decode(alice.sentPluginMessages().getLast());
        assertEquals(ProxyMessageType.PLAYER_STATE_SYNC_FORWARD, sent.type());
        // The source id comes from deployment.server-id in PROXY.
        assertEquals("lobby", sent.playerStateSyncPacket().sourceServerId());
        // Nothing set an active channel for Alice, so the snapshot carries the default channel,
        // global.
        assertEquals("global", sent.playerStateSyncPacket().activeChannelId());
        assertEquals(1, sent.playerStateSyncPacket().ignoredPlayerIds().size());
        host.stop();
    }
}
