/*
 * Carries each player's chat settings, active channel and ignore list between servers.
 * publishSnapshot reads them from the repositories and sends them over the network bridge, and
 * applyRemoteSync writes incoming copies back into the same repositories. Incoming packets are
 * ordered per player by their timestamp, tracked in lastAppliedAt, so a stale or repeated packet
 * cannot overwrite newer state.
 */
package me.dalvovex.corechatx.paper.network;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PlayerStateSyncSnapshot;
import me.dalvovex.corechatx.paper.CoreChatX;

public final class PlayerStateSyncService {

    private final CoreChatX plugin;
    /**
     * Holds the updatedAt millis of the last packet applied per player; publishing local snapshots
     * does not touch it.
     */
    private final Map<UUID, Long> lastAppliedAt = new HashMap<>();

    public PlayerStateSyncService(CoreChatX plugin) {
        this.plugin = plugin;
    }

    public void publishSnapshot(UUID playerId) {
        // Returns without sending when network features are disabled in the deployment config or
        // no transport is configured.
        if (playerId == null || !plugin.configs().deployment().networkFeaturesAllowed() || !plugin.services().networkBridge().availability().transportConfigured()) {
            return;
        }
        PlayerStateSyncSnapshot snapshot = snapshot(playerId);
        // The packet is stamped with this server's bridge id and the current time, which receivers
        // compare against their last applied timestamp.
        boolean sent = plugin.services().networkBridge().publishPlayerStateSync(new PlayerStateSyncPacket(
                playerId,
                plugin.services().bridgeServerId(),
                snapshot.settings().pingSoundEnabled(),
                snapshot.settings().pingActionbarEnabled(),
                snapshot.settings().socialSpyEnabled(),
                snapshot.settings().pmEnabled(),
                snapshot.settings().mentionNotificationsEnabled(),
                snapshot.settings().staffChatEnabled(),
                snapshot.settings().chatBubblesEnabled(),
                snapshot.settings().localeTag(),
                snapshot.activeChannelId(),
                List.copyOf(snapshot.ignoredPlayerIds()),
                Instant.now()
        ));
        // A failed send is only logged, together with the transport availability, and is not
        // retried.
        if (!sent) {
            plugin.getLogger().warning("CoreChatX proxy player-state sync failed for '" + playerId + "'. TransportState=" + plugin.services().networkBridge().availability());
        }
    }

    public void applyRemoteSync(PlayerStateSyncPacket packet) {
        if (packet == null || packet.playerId() == null) {
            return;
        }
        // A missing timestamp counts as 0: it still beats the Long.MIN_VALUE default for a player
        // with no history, but is dropped once any later-timestamped packet has been applied.
        long updatedAt = packet.updatedAt() == null ? 0L : packet.updatedAt().toEpochMilli();
        long current = lastAppliedAt.getOrDefault(packet.playerId(), Long.MIN_VALUE);
        // Skip packets that are not newer than the last one applied for this player
        if (updatedAt <= current) {
            return;
        }
        // The timestamp is recorded before saving; after applying 1000, a repeat at 1000 is
        // skipped while 1001 goes through.
        lastAppliedAt.put(packet.playerId(), updatedAt);

        // A missing or blank locale tag is stored as en_us.
        plugin.repositories().playerStateRepository().save(new PlayerSettingsRecord(
                packet.playerId(),
                packet.pingSoundEnabled(),
                packet.pingActionbarEnabled(),
                packet.socialSpyEnabled(),
                packet.pmEnabled(),
                packet.mentionNotificationsEnabled(),
                packet.staffChatEnabled(),
                packet.chatBubblesEnabled(),
                packet.localeTag() == null || packet.localeTag().isBlank() ? "en_us" : packet.localeTag()
        ));

        // A missing or blank channel leaves the stored active channel unchanged instead of
        // clearing it.
        if (packet.activeChannelId() != null && !packet.activeChannelId().isBlank()) {
            plugin.repositories().activeChannelRepository().saveActiveChannel(packet.playerId(), packet.activeChannelId());
        }

        // The ignore list is always overwritten: null becomes empty, and duplicates are dropped
        // keeping first-seen order.
        Set<UUID> ignored = new LinkedHashSet<>(packet.ignoredPlayerIds() == null ? List.of() : packet.ignoredPlayerIds());
        plugin.repositories().ignoreRepository().saveIgnored(packet.playerId(), ignored);
    }

    public PlayerStateSyncSnapshot snapshot(UUID playerId) {
        PlayerSettingsRecord settings = plugin.repositories().playerStateRepository().load(playerId);
        String activeChannel = plugin.repositories().activeChannelRepository().loadActiveChannel(playerId);
        List<UUID> ignored = new ArrayList<>(plugin.repositories().ignoreRepository().loadIgnored(playerId));
        // A player with no stored channel, or a blank one, reports the default channel's id.
        return new PlayerStateSyncSnapshot(
                settings,
                activeChannel == null || activeChannel.isBlank() ? plugin.services().channelService().getDefaultChannel().id() : activeChannel,
                ignored
        );
    }
}
