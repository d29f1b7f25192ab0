/*
 * Relays plugin messages between backend servers on the proxy. handle checks that the real source
 * backend is known, rewrites any source ID a packet declares to that real name, and sends each
 * message type to its routing method. Chat is fanned out to other populated backends. Private
 * messages and item-snapshot requests are forwarded to one backend and matched to their replies
 * through pending-route maps. synchronizePresence builds one sorted list of players who are on a
 * backend. From it the proxy pushes a player directory and cached player states to backends, and
 * chat completions and tab entries to clients. Expired map entries are pruned lazily when routing
 * calls run, not on a timer.
 */
package me.dalvovex.corechatx.velocity.network;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.player.TabListEntry;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.ChatItemSnapshotMissingPacket;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotPayload;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotRef;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotRequestPacket;
import me.dalvovex.corechatx.common.network.ChatItemSnapshotResponsePacket;
import me.dalvovex.corechatx.common.network.ChatMessagePacket;
import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryEntry;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryPacket;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.PrivateMessagePacket;
import me.dalvovex.corechatx.common.network.PrivateMessageResultPacket;
import me.dalvovex.corechatx.common.network.ProxyMessageType;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

public final class ProxyRoutingService {

    /**
     * Age limit for pending private-message routes. prunePendingPrivateMessages applies it at the
     * start of each request and result call, so a route created at t=0 is removed by any such call
     * after t=120s.
     */
    private static final long PENDING_PRIVATE_MESSAGE_TTL_MILLIS = 120_000L;
    /**
     * Age limit for pending snapshot requests. A response or missing reply arriving later finds no
     * route and is dropped with a warning.
     */
    private static final long PENDING_CHATITEM_REQUEST_TTL_MILLIS = 30_000L;
    /**
     * Upper bound on cached snapshot payloads. At the bound, a new ID evicts the entry with the
     * oldest cachedAt first.
     */
    private static final int MAX_CHATITEM_CACHE_ENTRIES = 1_000;
    /**
     * Upper bound on snapshot routes. At the bound, a new ID evicts the route with the oldest
     * registeredAt first.
     */
    private static final int MAX_CHATITEM_ROUTE_ENTRIES = 5_000;
    private final ProxyServer proxyServer;
    private final Logger logger;
    private final ChannelIdentifier channel;
    private final boolean chatCompletionsEnabled;
    private final boolean tabEntriesEnabled;
    /**
     * Maps a viewer ID to the IDs of tab-list entries this service added for that viewer. Only
     * these entries can be removed later, so entries the viewer's own backend created are left
     * alone.
     */
    private final Map<UUID, Set<UUID>> managedTabEntries = new HashMap<>();
    /**
     * Newest known state per player, ordered by updatedAt. synchronizePresence replays these
     * states and drops those of players who left the proxy.
     */
    private final Map<UUID, PlayerStateSyncPacket> playerStateCache = new HashMap<>();
    /**
     * Keyed by requestId. Records which backend the result must come from and which backend it
     * goes back to.
     */
    private final Map<UUID, PendingPrivateMessageRoute> pendingPrivateMessages = new HashMap<>();
    /**
     * Full snapshot payloads keyed by snapshot ID, so requests can be answered without asking the
     * source backend.
     */
    private final Map<UUID, CachedChatItemSnapshot> chatItemSnapshotCache = new HashMap<>();
    /**
     * Records which backend holds each snapshot, learned from chat snapshot references and from
     * cached payloads.
     */
    private final Map<UUID, ChatItemSnapshotRoute> chatItemSnapshotRoutes = new HashMap<>();
    /**
     * Keyed by snapshot and requester, so two players asking for the same snapshot get separate
     * pending routes.
     */
    private final Map<PendingChatItemSnapshotKey, PendingChatItemSnapshotRoute> pendingChatItemSnapshotRequests = new HashMap<>();

    /**
     * Enables both chat completions and tab entries.
     */
    public ProxyRoutingService(ProxyServer proxyServer, Logger logger, ChannelIdentifier channel) {
        this(proxyServer, logger, channel, true, true);
    }

    /**
     * The two flags decide whether refreshClientState sets chat completions and tab-list entries
     * on clients.
     */
    public ProxyRoutingService(ProxyServer proxyServer,
                               Logger logger,
                               ChannelIdentifier channel,
                               boolean chatCompletionsEnabled,
                               boolean tabEntriesEnabled) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.channel = channel;
        this.chatCompletionsEnabled = chatCompletionsEnabled;
        this.tabEntriesEnabled = tabEntriesEnabled;
    }

    /**
     * realSourceServer is the backend the message actually arrived from, and it takes precedence
     * over any server ID declared inside the packet. When it is null or blank, the message is
     * dropped whatever its type.
     */
    public void handle(String realSourceServer, DecodedProxyMessage decoded) {
        if (realSourceServer == null || realSourceServer.isBlank()) {
            logger.warn("CoreChatX proxy ignored packet with missing real source backend.");
            return;
        }
        // Chat, player-state and PM request packets are normalized before routing. The other types
        // receive the real source as a separate argument and check it against their recorded
        // routes.
        switch (decoded.type()) {
            case NETWORK_CHAT_FORWARD -> routeNetworkChat(normalizeNetworkChat(realSourceServer, decoded.chatMessagePacket()));
            case PLAYER_STATE_SYNC_FORWARD -> routePlayerStateSync(normalizePlayerStateSync(realSourceServer, decoded.playerStateSyncPacket()));
            case PM_REQUEST -> routePrivateMessageRequest(normalizePrivateMessageRequest(realSourceServer, decoded.privateMessagePacket()));
            case PM_RESULT_TO_SOURCE -> routePrivateMessageResult(realSourceServer, decoded.privateMessageResultPacket());
            case CHATITEM_SNAPSHOT_PUBLISH -> routeChatItemSnapshotPublish(realSourceServer, decoded.chatItemSnapshotPayload());
            case CHATITEM_SNAPSHOT_REQUEST -> routeChatItemSnapshotRequest(realSourceServer, decoded.chatItemSnapshotRequestPacket());
            case CHATITEM_SNAPSHOT_RESPONSE -> routeChatItemSnapshotResponse(realSourceServer, decoded.chatItemSnapshotResponsePacket());
            case CHATITEM_SNAPSHOT_MISSING -> routeChatItemSnapshotMissing(realSourceServer, decoded.chatItemSnapshotMissingPacket());
            // Any other message type is ignored.
            default -> {
            }
        }
    }

    /**
     * Builds the presence list once, so the directory, state replay and client refresh all see the
     * same set of players.
     */
    public void synchronizePresence() {
        List<ProxyPresence> presence = buildPresence();
        syncBackendDirectories(presence);
        syncBackendPlayerStates(presence);
        refreshClientState(presence);
    }

    /**
     * Public entry point, which handle calls only after normalizing. Snapshot routes are recorded
     * before the fan-out so that a receiving backend's later request can be traced back to this
     * source. The payload is encoded once and reused for every backend.
     */
    public void routeNetworkChat(ChatMessagePacket packet) {
        if (packet == null) {
            return;
        }
        rememberChatItemSnapshotRoutes(packet);
        byte[] payload = PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_DELIVER, packet);
        for (RegisteredServer registeredServer : proxyServer.getAllServers()) {
            // Skips the origin backend by case-insensitive name. A null serverId matches no
            // backend, so none is skipped.
            if (registeredServer.getServerInfo().getName().equalsIgnoreCase(packet.serverId())) {
                continue;
            }
            // Velocity sends a plugin message to a backend over a connected player's link, so an
            // empty backend is skipped rather than logged as a failure.
            if (registeredServer.getPlayersConnected().isEmpty()) {
                continue;
            }
            // A false return is only logged. There is no retry.
            if (!registeredServer.sendPluginMessage(channel, payload)) {
                logger.warn(
                    "CoreChatX proxy fanout to backend '{}' failed for channel '{}' from source backend '{}'.",
                    registeredServer.getServerInfo().getName(),
                    packet.channelId(),
                    packet.serverId()
                );
            }
        }
    }

    /**
     * Resolves the target on the proxy and answers the source with a failure result when that is
     * not possible. Otherwise it records a pending route and forwards a delivery packet to the
     * backend the target is currently on.
     */
    public void routePrivateMessageRequest(PrivateMessagePacket packet) {
        if (packet == null) {
            return;
        }
        prunePendingPrivateMessages();
        // Looks up by UUID when one is present, otherwise by username.
        Optional<Player> target = packet.targetId() != null
            ? proxyServer.getPlayer(packet.targetId())
            : proxyServer.getPlayer(packet.targetName());
        // The target is not on the proxy, so the declared target fields are echoed back unchanged
        // with player-not-found.
        if (target.isEmpty()) {
            sendPrivateMessageResult(new PrivateMessageResultPacket(
                packet.requestId(),
                packet.sourceServerId(),
                packet.senderId(),
                packet.targetId(),
                packet.targetName(),
                packet.plainText(),
                false,
                "errors.player-not-found",
                Instant.now()
            ));
            return;
        }

        Optional<ServerConnection> targetConnection = target.get().getCurrentServer();
        // The player is online but not connected to a backend. The reply is still
        // player-not-found, but it carries the resolved UUID and username.
        if (targetConnection.isEmpty()) {
            sendPrivateMessageResult(new PrivateMessageResultPacket(
                packet.requestId(),
                packet.sourceServerId(),
                packet.senderId(),
                target.get().getUniqueId(),
                target.get().getUsername(),
                packet.plainText(),
                false,
                "errors.player-not-found",
                Instant.now()
            ));
            return;
        }

        // This backend name becomes the only source routePrivateMessageResult will accept a result
        // from.
        String targetServerId = targetConnection.get().getServer().getServerInfo().getName();
        // Replaces the target fields with the resolved UUID and exact username, so a request that
        // named the target only by name still arrives with a full identity.
        PrivateMessagePacket deliverPacket = new PrivateMessagePacket(
            packet.requestId(),
            packet.sourceServerId(),
            packet.senderId(),
            target.get().getUniqueId(),
            packet.senderName(),
            target.get().getUsername(),
            packet.plainText(),
            packet.renderedJson(),
            packet.senderBypass(),
            packet.sentAt()
        );
        // Registered before sending so the route exists when the result returns. It is removed
        // again if the send fails.
        pendingPrivateMessages.put(packet.requestId(), new PendingPrivateMessageRoute(
            packet.sourceServerId(),
            targetServerId,
            Instant.now()
        ));
        // On a false return the route is withdrawn and the sender gets remote-unavailable instead
        // of a silent loss.
        if (!targetConnection.get().getServer().sendPluginMessage(
            channel,
            PluginMessageCodec.encodePrivateMessage(ProxyMessageType.PM_DELIVER_TO_TARGET, deliverPacket)
        )) {
            pendingPrivateMessages.remove(packet.requestId());
            logger.warn(
                "CoreChatX proxy failed to deliver PM request {} to backend '{}' for target '{}'.",
                packet.requestId(),
                targetServerId,
                target.get().getUsername()
            );
            sendPrivateMessageResult(new PrivateMessageResultPacket(
                packet.requestId(),
                packet.sourceServerId(),
                packet.senderId(),
                target.get().getUniqueId(),
                target.get().getUsername(),
                packet.plainText(),
                false,
                "private-messages.remote-unavailable",
                Instant.now()
            ));
        }
    }

    /**
     * Accepts a result only when a pending route exists and the result came from the recorded
     * target backend. The result always goes back to the recorded source backend, whatever the
     * packet declares.
     */
    public void routePrivateMessageResult(String realSourceServer, PrivateMessageResultPacket packet) {
        if (packet == null) {
            return;
        }
        prunePendingPrivateMessages();
        // Removed rather than read, so each route serves one result. A result rejected below from
        // the wrong backend also consumes it, and a later result with the same requestId then
        // finds no route.
        PendingPrivateMessageRoute route = pendingPrivateMessages.remove(packet.requestId());
        if (route == null) {
            logger.warn(
                "CoreChatX proxy dropped PM result {} from backend '{}' because no pending route exists.",
                packet.requestId(),
                realSourceServer
            );
            return;
        }
        // sameServer returns false when either name is null, so a route with a null target accepts
        // no result.
        if (!sameServer(route.targetServerId(), realSourceServer)) {
            logger.warn(
                "CoreChatX proxy dropped PM result {} from backend '{}' because the expected target backend was '{}'.",
                packet.requestId(),
                realSourceServer,
                route.targetServerId()
            );
            return;
        }
        // A mismatch is only logged, because the packet built below uses the route's source in any
        // case.
        if (!sameServer(packet.sourceServerId(), route.sourceServerId())) {
            logger.warn(
                "CoreChatX proxy normalized spoofed PM result source for request {} from '{}' to '{}'.",
                packet.requestId(),
                packet.sourceServerId(),
                route.sourceServerId()
            );
        }
        // Apart from the source, every field is passed through as the target backend reported it.
        sendPrivateMessageResult(new PrivateMessageResultPacket(
            packet.requestId(),
            route.sourceServerId(),
            packet.senderId(),
            packet.targetId(),
            packet.targetName(),
            packet.plainText(),
            packet.delivered(),
            packet.reasonKey(),
            packet.sentAt()
        ));
    }

    /**
     * Keeps only a state newer than the cached one, then forwards it to the player's current
     * backend unless that backend sent it.
     */
    public void routePlayerStateSync(PlayerStateSyncPacket packet) {
        if (packet == null || packet.playerId() == null) {
            return;
        }

        PlayerStateSyncPacket current = playerStateCache.get(packet.playerId());
        // An equal timestamp counts as not newer. With a cached state at t=5s, an incoming t=5s is
        // ignored and t=6s replaces it.
        if (current != null && !packet.updatedAt().isAfter(current.updatedAt())) {
            return;
        }

        playerStateCache.put(packet.playerId(), packet);
        // When the player is offline or not on a backend, the state is only cached.
        // synchronizePresence replays it later.
        proxyServer.getPlayer(packet.playerId())
            .flatMap(Player::getCurrentServer)
            .ifPresent(currentServer -> {
                String currentServerId = currentServer.getServer().getServerInfo().getName();
                // Compares case-insensitively. A null declared source never matches, so the state
                // is still sent.
                if (!currentServerId.equalsIgnoreCase(packet.sourceServerId())) {
                    sendPlayerStateSyncToServer(currentServer.getServer(), packet);
                }
            });
    }

    /**
     * When the declared serverId does not match the real source, the packet is rebuilt with the
     * real source. The argument between the rank prefix template and the notification targets is
     * replaced by null, so that value is not forwarded from a mismatched packet.
     */
    private ChatMessagePacket normalizeNetworkChat(String realSourceServer, ChatMessagePacket packet) {
        if (packet == null) {
            return null;
        }
        // On a case-insensitive match the same instance is returned unchanged.
        if (sameServer(packet.serverId(), realSourceServer)) {
            return packet;
        }
        logger.warn(
            "CoreChatX proxy normalized spoofed chat source backend from '{}' to '{}'.",
            packet.serverId(),
            realSourceServer
        );
        return new ChatMessagePacket(
            packet.senderId(),
            packet.senderName(),
            realSourceServer,
            packet.channelId(),
            packet.plainText(),
            packet.primaryGroup(),
            packet.rankPrefixTemplate(),
            null,
            packet.notificationTargetIds(),
            packet.bypassTargetIds(),
            packet.activatedCustomPings(),
            packet.snapshotRefs(),
            packet.sentAt()
        );
    }

    /**
     * Expired entries are pruned first so they free capacity. The snapshot is then cached under
     * the real source, which also records a route to that backend.
     */
    public void routeChatItemSnapshotPublish(String realSourceServer, ChatItemSnapshotPayload packet) {
        cleanupChatItemSnapshots();
        cacheChatItemSnapshot(realSourceServer, packet, "publish");
    }

    /**
     * Resolution order: an unexpired cache hit is answered directly, and an expired cache hit gets
     * EXPIRED. With no route the answer is NOT_FOUND, and with an expired route it is EXPIRED. A
     * route pointing back to the requester's backend gets NOT_FOUND. Otherwise the request is
     * forwarded to the source backend and recorded as pending.
     */
    public void routeChatItemSnapshotRequest(String realSourceServer, ChatItemSnapshotRequestPacket packet) {
        // Both IDs are needed to key the cache lookup and the pending route.
        if (packet == null || packet.snapshotId() == null || packet.requesterPlayerId() == null) {
            sendChatItemMissing(realSourceServer, packet == null ? null : packet.snapshotId(),
                packet == null ? null : packet.requesterPlayerId(), "INVALID_REQUEST");
            return;
        }
        // Cleanup has already removed expired entries, so the EXPIRED branches below only catch
        // entries that expire between cleanup's clock read and the later Instant.now() calls.
        cleanupChatItemSnapshots();

        CachedChatItemSnapshot cached = chatItemSnapshotCache.get(packet.snapshotId());
        // Answered from the proxy cache without contacting the source backend.
        if (cached != null && cached.payload().expiresAt().isAfter(Instant.now())) {
            sendChatItemResponse(realSourceServer, new ChatItemSnapshotResponsePacket(packet.requesterPlayerId(), cached.payload()));
            return;
        }

        if (cached != null) {
            chatItemSnapshotCache.remove(packet.snapshotId());
            sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "EXPIRED");
            return;
        }

        ChatItemSnapshotRoute route = chatItemSnapshotRoutes.get(packet.snapshotId());
        if (route == null) {
            sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "NOT_FOUND");
            return;
        }
        if (!route.expiresAt().isAfter(Instant.now())) {
            chatItemSnapshotRoutes.remove(packet.snapshotId());
            sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "EXPIRED");
            return;
        }
        // Forwarding would send the request back to the backend that asked, so it is answered
        // NOT_FOUND instead.
        if (sameServer(route.sourceServerId(), realSourceServer)) {
            sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "NOT_FOUND");
            return;
        }

        // The requester backend field is set to the real source, not to the value the packet
        // declared.
        ChatItemSnapshotRequestPacket normalizedRequest = new ChatItemSnapshotRequestPacket(
            packet.snapshotId(),
            packet.requesterPlayerId(),
            packet.requesterPlayerName(),
            realSourceServer
        );
        // A repeated request from the same player replaces the earlier pending entry and gives it
        // a fresh createdAt.
        PendingChatItemSnapshotKey key = new PendingChatItemSnapshotKey(packet.snapshotId(), packet.requesterPlayerId());
        pendingChatItemSnapshotRequests.put(key, new PendingChatItemSnapshotRoute(
            realSourceServer,
            route.sourceServerId(),
            Instant.now()
        ));
        // If the source backend is not registered or the send fails, the pending entry is
        // withdrawn and the requester gets SOURCE_UNAVAILABLE.
        proxyServer.getServer(route.sourceServerId()).ifPresentOrElse(server -> {
            if (!server.sendPluginMessage(channel, PluginMessageCodec.encodeChatItemSnapshotRequest(normalizedRequest))) {
                pendingChatItemSnapshotRequests.remove(key);
                logger.warn(
                    "CoreChatX proxy failed to request ChatItem snapshot '{}' from backend '{}' for requester backend '{}'.",
                    packet.snapshotId(),
                    route.sourceServerId(),
                    realSourceServer
                );
                sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "SOURCE_UNAVAILABLE");
            }
        }, () -> {
            pendingChatItemSnapshotRequests.remove(key);
            logger.warn(
                "CoreChatX proxy could not request ChatItem snapshot '{}' because source backend '{}' is not registered.",
                packet.snapshotId(),
                route.sourceServerId()
            );
            sendChatItemMissing(realSourceServer, packet.snapshotId(), packet.requesterPlayerId(), "SOURCE_UNAVAILABLE");
        });
    }

    /**
     * Accepts a response only for an existing pending key and only from the backend the request
     * went to. The payload is cached and forwarded to the requester's backend, so later requests
     * for it are served from the proxy.
     */
    public void routeChatItemSnapshotResponse(String realSourceServer, ChatItemSnapshotResponsePacket packet) {
        if (packet == null || packet.requesterPlayerId() == null || packet.snapshot() == null || packet.snapshot().id() == null) {
            return;
        }
        cleanupChatItemSnapshots();
        UUID snapshotId = packet.snapshot().id();
        PendingChatItemSnapshotKey key = new PendingChatItemSnapshotKey(snapshotId, packet.requesterPlayerId());
        // Removing the entry consumes the route even when the sender check below rejects this
        // response.
        PendingChatItemSnapshotRoute route = pendingChatItemSnapshotRequests.remove(key);
        if (route == null) {
            logger.warn(
                "CoreChatX proxy dropped ChatItem snapshot response '{}' from backend '{}' because no pending route exists.",
                snapshotId,
                realSourceServer
            );
            return;
        }
        if (!sameServer(route.sourceServerId(), realSourceServer)) {
            logger.warn(
                "CoreChatX proxy dropped ChatItem snapshot response '{}' from backend '{}' because the expected source backend was '{}'.",
                snapshotId,
                realSourceServer,
                route.sourceServerId()
            );
            return;
        }
        // Re-stamps the payload with the real source. A null return means the payload is invalid
        // or already expired, so the requester is told UNAVAILABLE.
        ChatItemSnapshotPayload normalized = cacheChatItemSnapshot(realSourceServer, packet.snapshot(), "response");
        if (normalized == null) {
            sendChatItemMissing(route.requesterServerId(), snapshotId, packet.requesterPlayerId(), "UNAVAILABLE");
            return;
        }
        sendChatItemResponse(route.requesterServerId(), new ChatItemSnapshotResponsePacket(packet.requesterPlayerId(), normalized));
    }

    /**
     * Relays a source backend's not-found reply to the requester's backend, with the same
     * pending-key and sender checks as routeChatItemSnapshotResponse.
     */
    public void routeChatItemSnapshotMissing(String realSourceServer, ChatItemSnapshotMissingPacket packet) {
        if (packet == null || packet.snapshotId() == null || packet.requesterPlayerId() == null) {
            return;
        }
        cleanupChatItemSnapshots();
        PendingChatItemSnapshotKey key = new PendingChatItemSnapshotKey(packet.snapshotId(), packet.requesterPlayerId());
        PendingChatItemSnapshotRoute route = pendingChatItemSnapshotRequests.remove(key);
        if (route == null) {
            logger.warn(
                "CoreChatX proxy dropped ChatItem missing response '{}' from backend '{}' because no pending route exists.",
                packet.snapshotId(),
                realSourceServer
            );
            return;
        }
        if (!sameServer(route.sourceServerId(), realSourceServer)) {
            logger.warn(
                "CoreChatX proxy dropped ChatItem missing response '{}' from backend '{}' because the expected source backend was '{}'.",
                packet.snapshotId(),
                realSourceServer,
                route.sourceServerId()
            );
            return;
        }
        // The source backend's reason is passed through unchanged.
        sendChatItemMissing(route.requesterServerId(), packet.snapshotId(), packet.requesterPlayerId(), packet.reason());
    }

    /**
     * Same rule as normalizeNetworkChat. A mismatched declared source is replaced by the real one,
     * and renderedJson is set to null so a pre-rendered body is not forwarded.
     */
    private PrivateMessagePacket normalizePrivateMessageRequest(String realSourceServer, PrivateMessagePacket packet) {
        if (packet == null) {
            return null;
        }
        if (sameServer(packet.sourceServerId(), realSourceServer)) {
            return packet;
        }
        logger.warn(
            "CoreChatX proxy normalized spoofed PM request source backend from '{}' to '{}'.",
            packet.sourceServerId(),
            realSourceServer
        );
        return new PrivateMessagePacket(
            packet.requestId(),
            realSourceServer,
            packet.senderId(),
            packet.targetId(),
            packet.senderName(),
            packet.targetName(),
            packet.plainText(),
            null,
            packet.senderBypass(),
            packet.sentAt()
        );
    }

    /**
     * On a mismatch only sourceServerId is replaced. updatedAt and the preference fields are kept,
     * so ordering in routePlayerStateSync is unaffected.
     */
    private PlayerStateSyncPacket normalizePlayerStateSync(String realSourceServer, PlayerStateSyncPacket packet) {
        if (packet == null) {
            return null;
        }
        if (sameServer(packet.sourceServerId(), realSourceServer)) {
            return packet;
        }
        logger.warn(
            "CoreChatX proxy normalized spoofed player-state source backend from '{}' to '{}'.",
            packet.sourceServerId(),
            realSourceServer
        );
        return new PlayerStateSyncPacket(
            packet.playerId(),
            realSourceServer,
            packet.pingSoundEnabled(),
            packet.pingActionbarEnabled(),
            packet.socialSpyEnabled(),
            packet.pmEnabled(),
            packet.mentionNotificationsEnabled(),
            packet.staffChatEnabled(),
            packet.chatBubblesEnabled(),
            packet.localeTag(),
            packet.activeChannelId(),
            packet.ignoredPlayerIds(),
            packet.updatedAt()
        );
    }

    /**
     * Case-insensitive, and false when either side is null. A packet that declares no source is
     * therefore always rebuilt by the normalize methods.
     */
    private boolean sameServer(String declaredServer, String realSourceServer) {
        return declaredServer != null
            && realSourceServer != null
            && declaredServer.equalsIgnoreCase(realSourceServer);
    }

    /**
     * Removes entries strictly older than the cutoff. An entry exactly 120 seconds old survives
     * this pass.
     */
    private void prunePendingPrivateMessages() {
        Instant cutoff = Instant.now().minusMillis(PENDING_PRIVATE_MESSAGE_TTL_MILLIS);
        pendingPrivateMessages.entrySet().removeIf(entry -> entry.getValue().createdAt().isBefore(cutoff));
    }

    /**
     * Cached payloads and routes expire by their own expiresAt, and an entry expiring exactly now
     * counts as expired. Pending requests expire by age after 30 seconds.
     */
    private void cleanupChatItemSnapshots() {
        Instant now = Instant.now();
        chatItemSnapshotCache.entrySet().removeIf(entry -> !entry.getValue().payload().expiresAt().isAfter(now));
        chatItemSnapshotRoutes.entrySet().removeIf(entry -> !entry.getValue().expiresAt().isAfter(now));
        Instant pendingCutoff = now.minusMillis(PENDING_CHATITEM_REQUEST_TTL_MILLIS);
        pendingChatItemSnapshotRequests.entrySet().removeIf(entry -> entry.getValue().createdAt().isBefore(pendingCutoff));
    }

    /**
     * Linear scan for the smallest cachedAt, removing at most one entry. It does nothing on an
     * empty map.
     */
    private void evictOldestChatItemSnapshot() {
        chatItemSnapshotCache.entrySet().stream()
            .min(Map.Entry.comparingByValue(Comparator.comparing(CachedChatItemSnapshot::cachedAt)))
            .map(Map.Entry::getKey)
            .ifPresent(chatItemSnapshotCache::remove);
    }

    /**
     * Same scan over routes, ordered by registeredAt.
     */
    private void evictOldestChatItemRoute() {
        chatItemSnapshotRoutes.entrySet().stream()
            .min(Map.Entry.comparingByValue(Comparator.comparing(ChatItemSnapshotRoute::registeredAt)))
            .map(Map.Entry::getKey)
            .ifPresent(chatItemSnapshotRoutes::remove);
    }

    /**
     * Runs cleanup first so expired routes free space before the cap checks. Routes use
     * packet.serverId, which handle has already normalized to the real source.
     */
    private void rememberChatItemSnapshotRoutes(ChatMessagePacket packet) {
        cleanupChatItemSnapshots();
        if (packet.snapshotRefs() == null || packet.snapshotRefs().isEmpty()) {
            return;
        }
        if (packet.serverId() == null || packet.serverId().isBlank()) {
            return;
        }
        for (ChatItemSnapshotRef snapshot : packet.snapshotRefs()) {
            rememberChatItemSnapshotRoute(snapshot, packet.serverId());
        }
    }

    /**
     * Skips snapshots that are already expired. Registering an ID that is already present
     * overwrites its route and resets registeredAt without any eviction.
     */
    private void rememberChatItemSnapshotRoute(ChatItemSnapshotRef snapshot, String sourceServerId) {
        if (snapshot == null || snapshot.id() == null || snapshot.expiresAt() == null) {
            return;
        }
        if (!snapshot.expiresAt().isAfter(Instant.now())) {
            return;
        }
        if (chatItemSnapshotRoutes.size() >= MAX_CHATITEM_ROUTE_ENTRIES
            && !chatItemSnapshotRoutes.containsKey(snapshot.id())) {
            evictOldestChatItemRoute();
        }
        // Eviction removes at most one entry. This second check drops the route with a warning if
        // the map is still full.
        if (chatItemSnapshotRoutes.size() >= MAX_CHATITEM_ROUTE_ENTRIES
            && !chatItemSnapshotRoutes.containsKey(snapshot.id())) {
            logger.warn(
                "CoreChatX proxy ChatItem snapshot route cache is full. Ignored route for snapshot '{}' from backend '{}'.",
                snapshot.id(),
                sourceServerId
            );
            return;
        }
        chatItemSnapshotRoutes.put(snapshot.id(), new ChatItemSnapshotRoute(
            sourceServerId,
            snapshot.expiresAt(),
            Instant.now()
        ));
    }

    /**
     * Copies the payload's metadata into a reference without the compressed data, so payloads
     * reuse the reference path's expiry and cap rules.
     */
    private void rememberChatItemSnapshotRoute(ChatItemSnapshotPayload snapshot, String sourceServerId) {
        if (snapshot == null || snapshot.id() == null || snapshot.expiresAt() == null) {
            return;
        }
        rememberChatItemSnapshotRoute(new ChatItemSnapshotRef(
            snapshot.id(),
            snapshot.ownerId(),
            snapshot.ownerName(),
            snapshot.type(),
            snapshot.title(),
            snapshot.size(),
            snapshot.createdAt(),
            snapshot.expiresAt()
        ), sourceServerId);
    }

    /**
     * Validates the payload and rebuilds it with the real source in its last field, replacing
     * whatever the backend declared. It then caches the payload within the cap and records a
     * route. The rebuilt payload is returned even when the cache is full, so callers can still
     * forward it.
     */
    private ChatItemSnapshotPayload cacheChatItemSnapshot(String realSourceServer, ChatItemSnapshotPayload packet, String sourceContext) {
        if (packet == null || packet.id() == null || packet.expiresAt() == null) {
            logger.warn(
                "CoreChatX proxy ignored invalid ChatItem snapshot {} from backend '{}'.",
                sourceContext,
                realSourceServer
            );
            return null;
        }
        if (!packet.expiresAt().isAfter(Instant.now())) {
            logger.warn(
                "CoreChatX proxy ignored expired ChatItem snapshot '{}' from backend '{}'.",
                packet.id(),
                realSourceServer
            );
            return null;
        }
        ChatItemSnapshotPayload normalized = new ChatItemSnapshotPayload(
            packet.id(),
            packet.ownerId(),
            packet.ownerName(),
            packet.type(),
            packet.title(),
            packet.size(),
            packet.createdAt(),
            packet.expiresAt(),
            packet.compressedPayload(),
            packet.uncompressedLength(),
            realSourceServer
        );
        // Example: with 1000 entries and a new ID, the oldest is evicted, leaving 999, and the put
        // brings the count back to 1000. An existing ID is replaced without eviction.
        if (chatItemSnapshotCache.size() >= MAX_CHATITEM_CACHE_ENTRIES
            && !chatItemSnapshotCache.containsKey(packet.id())) {
            evictOldestChatItemSnapshot();
        }
        if (chatItemSnapshotCache.size() >= MAX_CHATITEM_CACHE_ENTRIES
            && !chatItemSnapshotCache.containsKey(packet.id())) {
            logger.warn(
                "CoreChatX proxy ChatItem snapshot cache is full. Snapshot '{}' from backend '{}' was not cached.",
                packet.id(),
                realSourceServer
            );
            // The route is still recorded, so a later request can be forwarded to the source
            // backend even though the proxy holds no copy.
            rememberChatItemSnapshotRoute(normalized, realSourceServer);
            return normalized;
        }
        chatItemSnapshotCache.put(packet.id(), new CachedChatItemSnapshot(
            normalized,
            realSourceServer,
            Instant.now()
        ));
        rememberChatItemSnapshotRoute(normalized, realSourceServer);
        return normalized;
    }

    /**
     * Silently ignores a blank target or an incomplete response. An unregistered backend or a
     * failed send is logged.
     */
    private void sendChatItemResponse(String serverId, ChatItemSnapshotResponsePacket response) {
        if (serverId == null || serverId.isBlank() || response == null || response.snapshot() == null || response.snapshot().id() == null) {
            return;
        }
        proxyServer.getServer(serverId).ifPresentOrElse(server -> {
            if (!server.sendPluginMessage(channel, PluginMessageCodec.encodeChatItemSnapshotResponse(response))) {
                logger.warn("CoreChatX proxy failed to return ChatItem snapshot '{}' to backend '{}'.", response.snapshot().id(), serverId);
            }
        }, () -> logger.warn(
            "CoreChatX proxy could not return ChatItem snapshot '{}' because backend '{}' is not registered.",
            response.snapshot().id(),
            serverId
        ));
    }

    /**
     * Silently ignores a missing target or missing IDs. Unlike sendChatItemResponse, an
     * unregistered backend is also skipped without a log line.
     */
    private void sendChatItemMissing(String serverId, UUID snapshotId, UUID requesterPlayerId, String reason) {
        if (serverId == null || serverId.isBlank() || snapshotId == null || requesterPlayerId == null) {
            return;
        }
        proxyServer.getServer(serverId).ifPresent(server -> {
            ChatItemSnapshotMissingPacket missing = new ChatItemSnapshotMissingPacket(snapshotId, requesterPlayerId, reason);
            if (!server.sendPluginMessage(channel, PluginMessageCodec.encodeChatItemSnapshotMissing(missing))) {
                logger.warn(
                    "CoreChatX proxy failed to return ChatItem snapshot missing response for '{}' to backend '{}'.",
                    snapshotId,
                    serverId
                );
            }
        });
    }

    /**
     * Sends the result to the backend named in sourceServerId. The routing methods fill that field
     * from the normalized request or from the recorded route.
     */
    public void sendPrivateMessageResult(PrivateMessageResultPacket packet) {
        proxyServer.getServer(packet.sourceServerId()).ifPresentOrElse(server -> {
            if (!server.sendPluginMessage(channel, PluginMessageCodec.encodePrivateMessageResult(packet))) {
                logger.warn("CoreChatX proxy failed to return PM result {} to source backend '{}'.", packet.requestId(), packet.sourceServerId());
            }
        }, () -> logger.warn(
            "CoreChatX proxy could not return PM result {} because source backend '{}' is not registered.",
            packet.requestId(),
            packet.sourceServerId()
        ));
    }

    /**
     * Players not yet connected to a backend are left out. The list is sorted by name
     * case-insensitively, so the directory, completions and tab entries follow a stable order.
     */
    private List<ProxyPresence> buildPresence() {
        List<ProxyPresence> presence = new ArrayList<>();
        for (Player player : proxyServer.getAllPlayers()) {
            Optional<ServerConnection> currentServer = player.getCurrentServer();
            if (currentServer.isEmpty()) {
                continue;
            }
            presence.add(new ProxyPresence(
                player.getUniqueId(),
                player.getUsername(),
                currentServer.get().getServer().getServerInfo().getName(),
                player
            ));
        }
        presence.sort(Comparator.comparing(ProxyPresence::playerName, String.CASE_INSENSITIVE_ORDER));
        return presence;
    }

    /**
     * The directory payload is encoded once for all backends. Backends with no players are
     * skipped, since a plugin message needs a connected player to carry it.
     */
    private void syncBackendDirectories(List<ProxyPresence> presence) {
        byte[] payload = PluginMessageCodec.encodePlayerDirectory(new NetworkPlayerDirectoryPacket(
            presence.stream()
                .map(player -> new NetworkPlayerDirectoryEntry(player.playerId(), player.playerName(), player.serverId()))
                .toList(),
            Instant.now()
        ));
        for (RegisteredServer registeredServer : proxyServer.getAllServers()) {
            if (registeredServer.getPlayersConnected().isEmpty()) {
                continue;
            }
            if (!registeredServer.sendPluginMessage(channel, payload)) {
                logger.warn("CoreChatX proxy failed to sync player directory to backend '{}'.", registeredServer.getServerInfo().getName());
            }
        }
    }

    /**
     * On every sync, replays each cached state to the player's current backend, then prunes the
     * cache.
     */
    private void syncBackendPlayerStates(List<ProxyPresence> presence) {
        for (ProxyPresence player : presence) {
            PlayerStateSyncPacket packet = playerStateCache.get(player.playerId());
            if (packet == null) {
                continue;
            }
            proxyServer.getServer(player.serverId()).ifPresent(server ->
                sendPlayerStateSyncToServer(server, packet)
            );
        }

        // Uses getPlayer, so the cached state of a player who is online but between backends is
        // kept.
        playerStateCache.keySet().removeIf(playerId -> proxyServer.getPlayer(playerId).isEmpty());
    }

    /**
     * onlineIds holds only players who are on a backend. When tab entries are enabled,
     * managed-entry records for viewers who left the proxy are dropped.
     */
    private void refreshClientState(List<ProxyPresence> presence) {
        Set<UUID> onlineIds = presence.stream()
            .map(ProxyPresence::playerId)
            .collect(LinkedHashSet::new, Set::add, Set::addAll);
        for (ProxyPresence viewerPresence : presence) {
            Player viewer = viewerPresence.player();
            if (chatCompletionsEnabled) {
                applyChatCompletions(viewer, presence);
            }
            if (tabEntriesEnabled) {
                applyTabEntries(viewer, presence, onlineIds);
            }
        }
        if (tabEntriesEnabled) {
            managedTabEntries.keySet().removeIf(viewerId -> proxyServer.getPlayer(viewerId).isEmpty());
        }
    }

    /**
     * A failed send is logged and not retried. The next synchronizePresence sends the state again.
     */
    private void sendPlayerStateSyncToServer(RegisteredServer server, PlayerStateSyncPacket packet) {
        if (!server.sendPluginMessage(
            channel,
            PluginMessageCodec.encodePlayerStateSync(ProxyMessageType.PLAYER_STATE_SYNC_DELIVER, packet)
        )) {
            logger.warn(
                "CoreChatX proxy failed to sync player state for '{}' to backend '{}'.",
                packet.playerId(),
                server.getServerInfo().getName()
            );
        }
    }

    private void applyChatCompletions(Player viewer, List<ProxyPresence> presence) {
        List<String> completions = new ArrayList<>();
        for (ProxyPresence subject : presence) {
            if (subject.playerId().equals(viewer.getUniqueId())) {
                continue;
            }
            completions.add(subject.playerName());
            completions.add("@" + subject.playerName());
        }
        viewer.setCustomChatCompletions(completions);
    }

    /**
     * Adds a tab entry for each other player missing from the viewer's list and records it as
     * managed. Managed entries whose player is no longer present are then removed. Entries that
     * already existed are neither added nor tracked.
     */
    private void applyTabEntries(Player viewer, List<ProxyPresence> presence, Set<UUID> onlineIds) {
        Set<UUID> managedForViewer = managedTabEntries.computeIfAbsent(viewer.getUniqueId(), ignored -> new LinkedHashSet<>());
        Set<UUID> desired = new LinkedHashSet<>();
        for (ProxyPresence subject : presence) {
            if (subject.playerId().equals(viewer.getUniqueId())) {
                continue;
            }
            desired.add(subject.playerId());
            if (viewer.getTabList().containsEntry(subject.playerId())) {
                continue;
            }
            // getPing returns a long, so it is clamped to Integer.MAX_VALUE before the int cast.
            viewer.getTabList().addEntry(TabListEntry.builder()
                .tabList(viewer.getTabList())
                .profile(subject.player().getGameProfile())
                .displayName(Component.text(subject.playerName()))
                .latency((int) Math.min(Integer.MAX_VALUE, subject.player().getPing()))
                .gameMode(0)
                .build());
            // Tracked only when this method added the entry, so only its own entries are
            // candidates for removal.
            managedForViewer.add(subject.playerId());
        }

        // Stale means managed by this service but no longer wanted for this viewer.
        Set<UUID> stale = new LinkedHashSet<>(managedForViewer);
        stale.removeAll(desired);
        for (UUID staleId : stale) {
            // desired holds every present ID except the viewer's, so this check spares only the
            // viewer's own ID. Every other stale ID is removed.
            if (!onlineIds.contains(staleId)) {
                viewer.getTabList().removeEntry(staleId);
                managedForViewer.remove(staleId);
            }
        }
    }

    /**
     * Carries the Player handle so the tab code can read the game profile and ping without another
     * lookup.
     */
    private record ProxyPresence(UUID playerId, String playerName, String serverId, Player player) {
    }

    /**
     * createdAt drives the 120-second pruning. targetServerId is the only backend allowed to
     * answer.
     */
    private record PendingPrivateMessageRoute(String sourceServerId, String targetServerId, Instant createdAt) {
    }

    /**
     * cachedAt orders eviction when the cache reaches its cap.
     */
    private record CachedChatItemSnapshot(ChatItemSnapshotPayload payload, String sourceServerId, Instant cachedAt) {
    }

    /**
     * expiresAt comes from the snapshot itself. registeredAt orders eviction when the route map
     * reaches its cap.
     */
    private record ChatItemSnapshotRoute(String sourceServerId, Instant expiresAt, Instant registeredAt) {
    }

    /**
     * Record equality makes the snapshot ID and requester ID together one composite map key.
     */
    private record PendingChatItemSnapshotKey(UUID snapshotId, UUID requesterPlayerId) {
    }

    /**
     * requesterServerId receives the answer, and sourceServerId is the only backend allowed to
     * send it. createdAt drives the 30-second pruning.
     */
    private record PendingChatItemSnapshotRoute(String requesterServerId, String sourceServerId, Instant createdAt) {
    }
}
