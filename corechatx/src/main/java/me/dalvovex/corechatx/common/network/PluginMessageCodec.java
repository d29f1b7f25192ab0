/*
 * Turns the proxy chat, private-message, player-directory, player-state and chat-item snapshot
 * packets into byte arrays and back. Each encoder writes into a fresh in-memory buffer: a protocol
 * version int, the message type's enum name, then that packet's fields through shared write
 * helpers, and finally a whole-payload size check. decode reverses this with matching read
 * helpers, picking the packet layout from the type name, and requires the field order on both
 * sides to match exactly. Limits on strings, lists, inventory sizes and compressed payloads are
 * checked on both sides, so the sender fails before sending and the receiver fails before
 * allocating for data it would reject.
 */
package me.dalvovex.corechatx.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stateless holder of static methods; every wire layout lives in matching encode and decode code
 * below, so a field added to one side must be added at the same position on the other.
 */
public final class PluginMessageCodec {
    /**
     * Written as the first int of every payload; decode rejects any other value, so changing any
     * layout below needs this bumped or both ends will misread each other.
     */
    private static final int PROTOCOL_VERSION = 9;
    /**
     * Upper bound on a whole encoded payload, enforced by requireEncodableSize when encoding and
     * at the top of decode when decoding.
     */
    private static final int MAX_PACKET_BYTES = 32_766;
    /**
     * Default character cap for names, ids, keys and the message type; counted in Java chars
     * (UTF-16 units), not encoded bytes.
     */
    private static final int MAX_STRING_CHARS = 8192;
    /**
     * Larger cap used only for the pre-rendered JSON fields of chat and private messages.
     */
    private static final int MAX_RENDERED_JSON_CHARS = 16_384;
    /**
     * Cap for the plain-text body of chat messages, private messages and private-message results.
     */
    private static final int MAX_PLAIN_TEXT_CHARS = 4_096;
    /**
     * Per-list cap for notification, bypass and ignored-player UUID lists; each entry costs 16
     * bytes on the wire, so the overall packet size check can reject a list well before this count
     * is reached.
     */
    private static final int MAX_UUID_LIST_ENTRIES = 2_048;
    /**
     * Cap on entries in a player-directory sync, checked before writing and before allocating on
     * read.
     */
    private static final int MAX_PLAYER_DIRECTORY_ENTRIES = 2_048;
    /**
     * Maximum number of snapshot references attached to one chat message.
     */
    private static final int MAX_SNAPSHOT_COUNT = 3;
    /**
     * Largest allowed snapshot inventory size; validateSnapshotInventorySize also requires a
     * multiple of 9 and at least 9.
     */
    private static final int MAX_SNAPSHOT_SLOTS = 54;
    /**
     * Upper bound on the compressed chat-item bytes carried inline; checked before the bytes are
     * read so a forged length cannot trigger a large allocation.
     */
    private static final int MAX_CHATITEM_COMPRESSED_BYTES = 30_000;
    /**
     * Upper bound on the declared uncompressed length that travels next to the compressed bytes;
     * only the declared value is checked here.
     */
    private static final int MAX_CHATITEM_UNCOMPRESSED_BYTES = 2_097_152;
    /**
     * Maximum number of activated custom pings in one chat packet.
     */
    private static final int MAX_CUSTOM_PING_COUNT = 32;

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private PluginMessageCodec() {
    }

    /**
     * Writes a chat packet under the caller's type, which decode accepts only as
     * NETWORK_CHAT_FORWARD or NETWORK_CHAT_DELIVER. Any limit violation raised as IOException by
     * the helpers is wrapped into IllegalStateException; an oversized result throws
     * IllegalStateException straight from requireEncodableSize.
     */
    public static byte[] encodeChat(ProxyMessageType type, ChatMessagePacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            // Version first, so decode can stop before interpreting anything else.
            data.writeInt(PROTOCOL_VERSION);
            // The enum name goes out as modified UTF-8 with a two-byte length prefix; decode reads
            // it back through readString and ProxyMessageType.valueOf, so renaming a constant
            // changes the wire format.
            data.writeUTF(type.name());
            // A missing sender id fails here, since writeUuid rejects null.
            writeUuid(data, packet.senderId());
            // Null strings are written as empty; decode turns only some fields back into null, so
            // a null sender name arrives as "" while a null rendered JSON arrives as null.
            writeString(data, packet.senderName(), "sender name", MAX_STRING_CHARS);
            writeString(data, packet.serverId(), "server id", MAX_STRING_CHARS);
            writeString(data, packet.channelId(), "channel id", MAX_STRING_CHARS);
            writeString(data, packet.plainText(), "plain text", MAX_PLAIN_TEXT_CHARS);
            writeString(data, packet.primaryGroup(), "primary group", MAX_STRING_CHARS);
            writeString(data, packet.rankPrefixTemplate(), "rank prefix template", MAX_STRING_CHARS);
            writeString(data, packet.renderedJson(), "rendered JSON", MAX_RENDERED_JSON_CHARS);
            // Notification targets and bypass targets share one list format: an int count followed
            // by 16 bytes per UUID, with null lists sent as zero entries.
            writeUuidList(data, packet.notificationTargetIds());
            writeUuidList(data, packet.bypassTargetIds());
            // Count, then trigger, receive permission and bypass flag for each ping.
            writeActivatedCustomPings(data, packet.activatedCustomPings());
            // At most three snapshot refs, each with its inventory size validated before it is
            // written.
            writeSnapshotRefs(data, packet.snapshotRefs());
            // Stored as epoch milliseconds, so any sub-millisecond precision of sentAt is lost on
            // the round trip.
            writeInstant(data, packet.sentAt(), "sent at");
            // Pushes everything written through the data stream into the byte buffer before it is
            // copied out.
            data.flush();
            // The size check runs on the finished bytes, so a payload that passes every field
            // limit can still be rejected here; because the buffer is local, a failure anywhere
            // leaves nothing partially sent.
            return requireEncodableSize(outputStream.toByteArray(), "chat");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode chat plugin message", exception);
        }
    }

    /**
     * Writes a private message; the field order here must match the PM_REQUEST /
     * PM_DELIVER_TO_TARGET branch of decode.
     */
    public static byte[] encodePrivateMessage(ProxyMessageType type, PrivateMessagePacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(type.name());
            writeUuid(data, packet.requestId());
            writeString(data, packet.sourceServerId(), "source server id", MAX_STRING_CHARS);
            writeUuid(data, packet.senderId());
            // The target may be unknown, so it is sent as a presence flag plus 16 bytes, or just
            // the flag (one byte) when null.
            writeNullableUuid(data, packet.targetId());
            writeString(data, packet.senderName(), "sender name", MAX_STRING_CHARS);
            writeString(data, packet.targetName(), "target name", MAX_STRING_CHARS);
            writeString(data, packet.plainText(), "plain text", MAX_PLAIN_TEXT_CHARS);
            writeString(data, packet.renderedJson(), "rendered JSON", MAX_RENDERED_JSON_CHARS);
            // A single byte; decode reads it right after the rendered JSON string.
            data.writeBoolean(packet.senderBypass());
            writeInstant(data, packet.sentAt(), "sent at");
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "private-message");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode private-message plugin message", exception);
        }
    }

    /**
     * Writes the outcome of a private-message request, always tagged PM_RESULT_TO_SOURCE
     * regardless of caller.
     */
    public static byte[] encodePrivateMessageResult(PrivateMessageResultPacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            // The type is fixed here rather than passed in, so this layout is only ever decoded by
            // the PM_RESULT_TO_SOURCE branch.
            data.writeUTF(ProxyMessageType.PM_RESULT_TO_SOURCE.name());
            writeUuid(data, packet.requestId());
            writeString(data, packet.sourceServerId(), "source server id", MAX_STRING_CHARS);
            writeUuid(data, packet.senderId());
            writeNullableUuid(data, packet.targetId());
            writeString(data, packet.targetName(), "target name", MAX_STRING_CHARS);
            writeString(data, packet.plainText(), "plain text", MAX_PLAIN_TEXT_CHARS);
            data.writeBoolean(packet.delivered());
            // A null reason key goes out as "" and decode's emptyToNull turns it back into null,
            // so an empty key and a missing key are indistinguishable.
            writeString(data, packet.reasonKey(), "reason key", MAX_STRING_CHARS);
            writeInstant(data, packet.sentAt(), "sent at");
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "private-message result");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode private-message result plugin message", exception);
        }
    }

    /**
     * Writes the full player directory as a count followed by one UUID and two strings per player,
     * then the generation time.
     */
    public static byte[] encodePlayerDirectory(NetworkPlayerDirectoryPacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(ProxyMessageType.PLAYER_DIRECTORY_SYNC.name());

            // Null becomes an empty list; more than 2,048 players fails before anything is written
            // for the list.
            List<NetworkPlayerDirectoryEntry> players = requireListSize(
                    packet.players(),
                    "player directory",
                    MAX_PLAYER_DIRECTORY_ENTRIES
            );
            // The count precedes the entries so readPlayerDirectoryEntries can check it and size
            // its list before reading.
            data.writeInt(players.size());
            for (NetworkPlayerDirectoryEntry player : players) {
                // Null entries are rejected rather than skipped, because the count already written
                // would otherwise not match the entries that follow.
                if (player == null) {
                    throw invalid("player directory contains a null entry");
                }
                writeUuid(data, player.playerId());
                writeString(data, player.playerName(), "player name", MAX_STRING_CHARS);
                writeString(data, player.serverId(), "server id", MAX_STRING_CHARS);
            }

            // Written after the entries, so decode reads it only once the whole list has been
            // consumed.
            writeInstant(data, packet.generatedAt(), "generated at");
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "player-directory");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode player-directory plugin message", exception);
        }
    }

    /**
     * Writes one player's settings under the caller's type, which decode accepts as
     * PLAYER_STATE_SYNC_FORWARD or PLAYER_STATE_SYNC_DELIVER.
     */
    public static byte[] encodePlayerStateSync(ProxyMessageType type, PlayerStateSyncPacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(type.name());
            writeUuid(data, packet.playerId());
            writeString(data, packet.sourceServerId(), "source server id", MAX_STRING_CHARS);
            // Seven booleans follow in a fixed order; decode passes them positionally to the
            // PlayerStateSyncPacket constructor, so reordering either side swaps settings
            // silently.
            data.writeBoolean(packet.pingSoundEnabled());
            data.writeBoolean(packet.pingActionbarEnabled());
            data.writeBoolean(packet.socialSpyEnabled());
            data.writeBoolean(packet.pmEnabled());
            data.writeBoolean(packet.mentionNotificationsEnabled());
            data.writeBoolean(packet.staffChatEnabled());
            data.writeBoolean(packet.chatBubblesEnabled());
            // Null locale tag and active channel travel as "" and come back as null through
            // emptyToNull.
            writeString(data, packet.localeTag(), "locale tag", MAX_STRING_CHARS);
            writeString(data, packet.activeChannelId(), "active channel id", MAX_STRING_CHARS);
            // The ignored-player list shares the UUID list format and its 2,048-entry cap.
            writeUuidList(data, packet.ignoredPlayerIds());
            writeInstant(data, packet.updatedAt(), "updated at");
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "player-state sync");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode player-state sync plugin message", exception);
        }
    }

    /**
     * Publishes a full snapshot payload; only CHATITEM_SNAPSHOT_PUBLISH is accepted.
     */
    public static byte[] encodeChatItemSnapshotPayload(ProxyMessageType type, ChatItemSnapshotPayload packet) {
        // Checked before the try block, so a wrong type surfaces as IllegalArgumentException and
        // is not wrapped like the encoding failures.
        if (type != ProxyMessageType.CHATITEM_SNAPSHOT_PUBLISH) {
            throw new IllegalArgumentException("Unsupported chat item snapshot payload type: " + type);
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(type.name());
            // Shares writeChatItemSnapshotPayload with the response encoder, so both messages
            // carry the snapshot in the same layout.
            writeChatItemSnapshotPayload(data, packet);
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "chatitem snapshot publish");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode chatitem snapshot publish plugin message", exception);
        }
    }

    /**
     * Asks for a snapshot by id on behalf of a requesting player; two UUIDs then two strings,
     * matching the CHATITEM_SNAPSHOT_REQUEST branch of decode.
     */
    public static byte[] encodeChatItemSnapshotRequest(ChatItemSnapshotRequestPacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(ProxyMessageType.CHATITEM_SNAPSHOT_REQUEST.name());
            writeUuid(data, packet.snapshotId());
            writeUuid(data, packet.requesterPlayerId());
            writeString(data, packet.requesterPlayerName(), "requester player name", MAX_STRING_CHARS);
            writeString(data, packet.requestServerId(), "request server id", MAX_STRING_CHARS);
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "chatitem snapshot request");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode chatitem snapshot request plugin message", exception);
        }
    }

    /**
     * Returns a snapshot to the player who asked for it; the requester id comes first, then the
     * same snapshot layout used by publish.
     */
    public static byte[] encodeChatItemSnapshotResponse(ChatItemSnapshotResponsePacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(ProxyMessageType.CHATITEM_SNAPSHOT_RESPONSE.name());
            // Must precede the payload, because decode reads the requester UUID before calling
            // readChatItemSnapshotPayload.
            writeUuid(data, packet.requesterPlayerId());
            writeChatItemSnapshotPayload(data, packet.snapshot());
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "chatitem snapshot response");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode chatitem snapshot response plugin message", exception);
        }
    }

    /**
     * Reports that a requested snapshot could not be supplied, carrying the snapshot id, the
     * requester and a free-text reason.
     */
    public static byte[] encodeChatItemSnapshotMissing(ChatItemSnapshotMissingPacket packet) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(outputStream);
            data.writeInt(PROTOCOL_VERSION);
            data.writeUTF(ProxyMessageType.CHATITEM_SNAPSHOT_MISSING.name());
            writeUuid(data, packet.snapshotId());
            writeUuid(data, packet.requesterPlayerId());
            writeString(data, packet.reason(), "chat item missing reason", MAX_STRING_CHARS);
            data.flush();
            return requireEncodableSize(outputStream.toByteArray(), "chatitem snapshot missing");
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode chatitem snapshot missing plugin message", exception);
        }
    }

    /**
     * Parses any payload produced by the encoders above; the type name read after the version
     * selects the layout. Every failure, whether a limit violation, a truncated stream
     * (EOFException) or an unknown type, is rethrown as IllegalStateException.
     */
    public static DecodedProxyMessage decode(byte[] payload) {
        try {
            // Rejected before wrapping, so the DataInputStream below always has at least one byte
            // to start from.
            if (payload == null || payload.length == 0) {
                throw invalid("Plugin message payload is empty");
            }
            // Oversized input is refused before any field is read, mirroring requireEncodableSize
            // on the sending side.
            if (payload.length > MAX_PACKET_BYTES) {
                throw invalid("Plugin message payload exceeds " + MAX_PACKET_BYTES + " bytes");
            }

            DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
            // Read first because every layout below depends on the version; a mismatch stops
            // decoding immediately.
            int protocolVersion = data.readInt();
            if (protocolVersion != PROTOCOL_VERSION) {
                throw invalid("Unsupported CoreChatX plugin message protocol: " + protocolVersion);
            }

            // Turns the type name back into the enum constant, failing on names this side does not
            // know.
            ProxyMessageType type = readMessageType(data);
            // A switch expression over the enum with no default, so adding a ProxyMessageType
            // constant without a branch here fails to compile. Constructor arguments are evaluated
            // left to right, which is what keeps each branch's reads in the same order as the
            // encoder's writes.
            DecodedProxyMessage message = switch (type) {
                // Chat layout; rendered JSON alone is turned back to null when empty, other
                // strings stay as read. The packet fills the second argument and the remaining
                // slots are null.
                case NETWORK_CHAT_FORWARD, NETWORK_CHAT_DELIVER -> new DecodedProxyMessage(
                        type,
                        new ChatMessagePacket(
                                readUuid(data),
                                readString(data, "sender name", MAX_STRING_CHARS),
                                readString(data, "server id", MAX_STRING_CHARS),
                                readString(data, "channel id", MAX_STRING_CHARS),
                                readString(data, "plain text", MAX_PLAIN_TEXT_CHARS),
                                readString(data, "primary group", MAX_STRING_CHARS),
                                readString(data, "rank prefix template", MAX_STRING_CHARS),
                                emptyToNull(readString(data, "rendered JSON", MAX_RENDERED_JSON_CHARS)),
                                readUuidList(data),
                                readUuidList(data),
                                readActivatedCustomPings(data),
                                readSnapshotRefs(data),
                                Instant.ofEpochMilli(data.readLong())
                        ),
                        null,
                        null,
                        null,
                        null
                );
                // Private-message layout, mirroring encodePrivateMessage; the nullable target is
                // read through its presence flag.
                case PM_REQUEST, PM_DELIVER_TO_TARGET -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        new PrivateMessagePacket(
                                readUuid(data),
                                readString(data, "source server id", MAX_STRING_CHARS),
                                readUuid(data),
                                readNullableUuid(data),
                                readString(data, "sender name", MAX_STRING_CHARS),
                                readString(data, "target name", MAX_STRING_CHARS),
                                readString(data, "plain text", MAX_PLAIN_TEXT_CHARS),
                                emptyToNull(readString(data, "rendered JSON", MAX_RENDERED_JSON_CHARS)),
                                data.readBoolean(),
                                Instant.ofEpochMilli(data.readLong())
                        ),
                        null
                );
                // Private-message result layout; an empty reason key becomes null.
                case PM_RESULT_TO_SOURCE -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        null,
                        new PrivateMessageResultPacket(
                                readUuid(data),
                                readString(data, "source server id", MAX_STRING_CHARS),
                                readUuid(data),
                                readNullableUuid(data),
                                readString(data, "target name", MAX_STRING_CHARS),
                                readString(data, "plain text", MAX_PLAIN_TEXT_CHARS),
                                data.readBoolean(),
                                emptyToNull(readString(data, "reason key", MAX_STRING_CHARS)),
                                Instant.ofEpochMilli(data.readLong())
                        )
                );
                // The entry list is read in full before the timestamp, matching
                // encodePlayerDirectory.
                case PLAYER_DIRECTORY_SYNC -> new DecodedProxyMessage(
                        type,
                        null,
                        new NetworkPlayerDirectoryPacket(
                                readPlayerDirectoryEntries(data),
                                Instant.ofEpochMilli(data.readLong())
                        ),
                        null,
                        null,
                        null
                );
                // Chat-item messages use the longer DecodedProxyMessage constructor, where publish
                // fills the seventh argument.
                case CHATITEM_SNAPSHOT_PUBLISH -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        null,
                        null,
                        readChatItemSnapshotPayload(data),
                        null,
                        null,
                        null
                );
                // Snapshot request: snapshot id, requester id, requester name, request server id.
                case CHATITEM_SNAPSHOT_REQUEST -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new ChatItemSnapshotRequestPacket(
                                readUuid(data),
                                readUuid(data),
                                readString(data, "requester player name", MAX_STRING_CHARS),
                                readString(data, "request server id", MAX_STRING_CHARS)
                        ),
                        null,
                        null
                );
                // The requester UUID is read before the snapshot payload, as
                // encodeChatItemSnapshotResponse writes them.
                case CHATITEM_SNAPSHOT_RESPONSE -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new ChatItemSnapshotResponsePacket(readUuid(data), readChatItemSnapshotPayload(data)),
                        null
                );
                // Missing-snapshot notice: snapshot id, requester id and reason; the reason is
                // kept as read, so an empty reason stays "".
                case CHATITEM_SNAPSHOT_MISSING -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new ChatItemSnapshotMissingPacket(
                                readUuid(data),
                                readUuid(data),
                                readString(data, "chat item missing reason", MAX_STRING_CHARS)
                        )
                );
                // Player-state layout; the seven booleans are read positionally in the order
                // encodePlayerStateSync wrote them.
                case PLAYER_STATE_SYNC_FORWARD, PLAYER_STATE_SYNC_DELIVER -> new DecodedProxyMessage(
                        type,
                        null,
                        null,
                        new PlayerStateSyncPacket(
                                readUuid(data),
                                readString(data, "source server id", MAX_STRING_CHARS),
                                data.readBoolean(),
                                data.readBoolean(),
                                data.readBoolean(),
                                data.readBoolean(),
                                data.readBoolean(),
                                data.readBoolean(),
                                data.readBoolean(),
                                emptyToNull(readString(data, "locale tag", MAX_STRING_CHARS)),
                                emptyToNull(readString(data, "active channel id", MAX_STRING_CHARS)),
                                readUuidList(data),
                                Instant.ofEpochMilli(data.readLong())
                        ),
                        null,
                        null
                );
            };

            // A payload that parsed cleanly but has leftover bytes is rejected, which catches a
            // sender whose layout has more fields than this reader expects.
            ensureNoTrailingBytes(data);
            return message;
        } catch (IOException | RuntimeException exception) {
            // IOExceptions from limits or EOF and runtime failures such as an unexpected enum
            // value end up under one exception type for callers.
            throw new IllegalStateException("Unable to decode CoreChatX plugin message", exception);
        }
    }

    /**
     * Writes the UUID as two longs, 16 bytes in all; null is rejected here for every required UUID
     * field.
     */
    private static void writeUuid(DataOutputStream data, UUID value) throws IOException {
        if (value == null) {
            throw invalid("UUID value is missing");
        }
        // Most significant half first; readUuid relies on this order when passing the longs to the
        // UUID constructor.
        data.writeLong(value.getMostSignificantBits());
        data.writeLong(value.getLeastSignificantBits());
    }

    /**
     * The two readLong calls run left to right, so the first long read becomes the most
     * significant bits.
     */
    private static UUID readUuid(DataInputStream data) throws IOException {
        return new UUID(data.readLong(), data.readLong());
    }

    /**
     * Optional UUID: one boolean flag, then the 16-byte UUID only when the flag is true.
     */
    private static void writeNullableUuid(DataOutputStream data, UUID value) throws IOException {
        data.writeBoolean(value != null);
        if (value != null) {
            writeUuid(data, value);
        }
    }

    /**
     * Reads the flag and consumes 16 more bytes only when it was true, keeping the stream aligned
     * for the next field.
     */
    private static UUID readNullableUuid(DataInputStream data) throws IOException {
        return data.readBoolean() ? readUuid(data) : null;
    }

    /**
     * Null lists are sent as zero entries; a null element inside the list fails in writeUuid.
     */
    private static void writeUuidList(DataOutputStream data, List<UUID> values) throws IOException {
        List<UUID> safeValues = requireListSize(values, "UUID list", MAX_UUID_LIST_ENTRIES);
        // The count goes first so the reader can validate it before allocating.
        data.writeInt(safeValues.size());
        for (UUID value : safeValues) {
            writeUuid(data, value);
        }
    }

    /**
     * Mirrors writeUuidList; an empty list on the wire decodes to an empty list, never null.
     */
    private static List<UUID> readUuidList(DataInputStream data) throws IOException {
        // Negative or over-limit counts fail here, before the ArrayList is sized from the value.
        int size = readSize(data, "UUID list", MAX_UUID_LIST_ENTRIES);
        List<UUID> values = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            values.add(readUuid(data));
        }
        return values;
    }

    /**
     * Each snapshot reference goes out as two UUIDs, three strings, the inventory size and two
     * timestamps.
     */
    private static void writeSnapshotRefs(DataOutputStream data, List<ChatItemSnapshotRef> snapshots) throws IOException {
        List<ChatItemSnapshotRef> safeSnapshots = requireListSize(snapshots, "chat item snapshot ref list", MAX_SNAPSHOT_COUNT);
        data.writeInt(safeSnapshots.size());
        for (ChatItemSnapshotRef snapshot : safeSnapshots) {
            if (snapshot == null) {
                throw invalid("chat item snapshot ref list contains a null entry");
            }
            writeUuid(data, snapshot.id());
            writeUuid(data, snapshot.ownerId());
            writeString(data, snapshot.ownerName(), "snapshot owner name", MAX_STRING_CHARS);
            writeString(data, snapshot.type(), "snapshot type", MAX_STRING_CHARS);
            writeString(data, snapshot.title(), "snapshot title", MAX_STRING_CHARS);
            // Validated before writing the size; a failure leaves a half-written buffer, but the
            // calling encoder discards it when the exception propagates.
            validateSnapshotInventorySize(snapshot.size());
            data.writeInt(snapshot.size());
            writeInstant(data, snapshot.createdAt(), "snapshot created at");
            writeInstant(data, snapshot.expiresAt(), "snapshot expires at");
        }
    }

    /**
     * Rebuilds each ref in wire order; owner name and title come back as null when empty, while
     * type is kept as an empty string.
     */
    private static List<ChatItemSnapshotRef> readSnapshotRefs(DataInputStream data) throws IOException {
        int size = readSize(data, "chat item snapshot ref list", MAX_SNAPSHOT_COUNT);
        List<ChatItemSnapshotRef> snapshots = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            UUID id = readUuid(data);
            UUID ownerId = readUuid(data);
            // Locals are read one per statement so the stream order stays explicit before the
            // constructor call.
            String ownerName = emptyToNull(readString(data, "snapshot owner name", MAX_STRING_CHARS));
            String type = readString(data, "snapshot type", MAX_STRING_CHARS);
            String title = emptyToNull(readString(data, "snapshot title", MAX_STRING_CHARS));
            // The inventory size is checked on read as well, so a crafted payload cannot carry,
            // for example, a size of 20 or 63.
            int inventorySize = data.readInt();
            validateSnapshotInventorySize(inventorySize);
            snapshots.add(new ChatItemSnapshotRef(
                    id,
                    ownerId,
                    ownerName,
                    type,
                    title,
                    inventorySize,
                    Instant.ofEpochMilli(data.readLong()),
                    Instant.ofEpochMilli(data.readLong())
            ));
        }
        return snapshots;
    }

    /**
     * Shared by the publish and response encoders. All checks run before the first byte is
     * written, and the layout ends with the compressed bytes so their length prefix sits
     * immediately before them.
     */
    private static void writeChatItemSnapshotPayload(DataOutputStream data, ChatItemSnapshotPayload packet) throws IOException {
        if (packet == null
                || packet.id() == null
                || packet.ownerId() == null
                || packet.createdAt() == null
                || packet.expiresAt() == null) {
            throw invalid("Chat item snapshot payload is missing required fields");
        }
        // Only multiples of 9 from 9 to 54 pass.
        validateSnapshotInventorySize(packet.size());
        // A null payload is replaced with an empty array, which then fails the length check below
        // because zero compressed bytes are not allowed.
        byte[] compressedPayload = packet.compressedPayload() == null ? new byte[0] : packet.compressedPayload();
        // Requires 1..30,000 compressed bytes and a declared uncompressed length of 1..2,097,152;
        // for example 40,000 compressed bytes fail here even before the packet size check.
        validateChatItemPayloadLengths(compressedPayload.length, packet.uncompressedLength());

        writeUuid(data, packet.id());
        writeUuid(data, packet.ownerId());
        writeString(data, packet.ownerName(), "chat item owner name", MAX_STRING_CHARS);
        writeString(data, packet.type(), "chat item snapshot type", MAX_STRING_CHARS);
        writeString(data, packet.title(), "chat item snapshot title", MAX_STRING_CHARS);
        data.writeInt(packet.size());
        writeInstant(data, packet.createdAt(), "chat item created at");
        writeInstant(data, packet.expiresAt(), "chat item expires at");
        data.writeInt(packet.uncompressedLength());
        writeString(data, packet.sourceServerId(), "chat item source server id", MAX_STRING_CHARS);
        // The length prefix lets the reader fetch exactly this many raw bytes.
        data.writeInt(compressedPayload.length);
        data.write(compressedPayload);
    }

    /**
     * Reads the layout written by writeChatItemSnapshotPayload; the inventory size and both
     * lengths are validated as soon as they are known, before the byte array is read.
     */
    private static ChatItemSnapshotPayload readChatItemSnapshotPayload(DataInputStream data) throws IOException {
        UUID id = readUuid(data);
        UUID ownerId = readUuid(data);
        String ownerName = emptyToNull(readString(data, "chat item owner name", MAX_STRING_CHARS));
        String type = readString(data, "chat item snapshot type", MAX_STRING_CHARS);
        String title = emptyToNull(readString(data, "chat item snapshot title", MAX_STRING_CHARS));
        int inventorySize = data.readInt();
        validateSnapshotInventorySize(inventorySize);
        Instant createdAt = Instant.ofEpochMilli(data.readLong());
        Instant expiresAt = Instant.ofEpochMilli(data.readLong());
        // Kept only to be checked and passed through; no decompression happens here.
        int uncompressedLength = data.readInt();
        String sourceServerId = emptyToNull(readString(data, "chat item source server id", MAX_STRING_CHARS));
        int compressedLength = data.readInt();
        // Checking both lengths before readNBytes keeps a forged length from allocating more than
        // 30,000 bytes.
        validateChatItemPayloadLengths(compressedLength, uncompressedLength);
        // readNBytes returns fewer bytes instead of throwing when the stream ends early, hence the
        // explicit length check that follows.
        byte[] compressedPayload = data.readNBytes(compressedLength);
        // A short read means the payload was truncated, reported as IOException so decode wraps it
        // like any other EOF.
        if (compressedPayload.length != compressedLength) {
            throw invalid("Unexpected EOF while reading chat item snapshot payload");
        }
        return new ChatItemSnapshotPayload(
                id,
                ownerId,
                ownerName,
                type,
                title,
                inventorySize,
                createdAt,
                expiresAt,
                compressedPayload,
                uncompressedLength,
                sourceServerId
        );
    }

    /**
     * Count checked against the 2,048-entry cap before the list is sized; names and server ids are
     * kept as read, with no empty-to-null mapping.
     */
    private static List<NetworkPlayerDirectoryEntry> readPlayerDirectoryEntries(DataInputStream data) throws IOException {
        int size = readSize(data, "player directory", MAX_PLAYER_DIRECTORY_ENTRIES);
        List<NetworkPlayerDirectoryEntry> players = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            players.add(new NetworkPlayerDirectoryEntry(
                    readUuid(data),
                    readString(data, "player name", MAX_STRING_CHARS),
                    readString(data, "server id", MAX_STRING_CHARS)
            ));
        }
        return players;
    }

    /**
     * Writes count, then per ping two strings and a flag; a null list becomes zero pings and a
     * null element fails with an IOException.
     */
    private static void writeActivatedCustomPings(DataOutputStream data, List<ActivatedCustomPing> activatedCustomPings) throws IOException {
        List<ActivatedCustomPing> safeValues = requireListSize(activatedCustomPings, "custom ping list", MAX_CUSTOM_PING_COUNT);
        data.writeInt(safeValues.size());
        for (ActivatedCustomPing activatedCustomPing : safeValues) {
            if (activatedCustomPing == null) {
                throw invalid("custom ping list contains a null entry");
            }
            writeString(data, activatedCustomPing.trigger(), "custom ping trigger", MAX_STRING_CHARS);
            writeString(data, activatedCustomPing.receivePermission(), "custom ping receive permission", MAX_STRING_CHARS);
            data.writeBoolean(activatedCustomPing.bypassToggle());
        }
    }

    /**
     * Trigger and receive permission come back as null when they were empty or null on the sending
     * side.
     */
    private static List<ActivatedCustomPing> readActivatedCustomPings(DataInputStream data) throws IOException {
        int size = readSize(data, "custom ping list", MAX_CUSTOM_PING_COUNT);
        List<ActivatedCustomPing> activatedCustomPings = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            activatedCustomPings.add(new ActivatedCustomPing(
                    emptyToNull(readString(data, "custom ping trigger", MAX_STRING_CHARS)),
                    emptyToNull(readString(data, "custom ping receive permission", MAX_STRING_CHARS)),
                    data.readBoolean()
            ));
        }
        return activatedCustomPings;
    }

    /**
     * Reads the type name with the usual string cap and maps it to the enum.
     */
    private static ProxyMessageType readMessageType(DataInputStream data) throws IOException {
        String rawType = readString(data, "message type", MAX_STRING_CHARS);
        try {
            // valueOf is case-sensitive and needs an exact constant name; anything else becomes an
            // IOException naming the raw value.
            return ProxyMessageType.valueOf(rawType);
        } catch (IllegalArgumentException exception) {
            throw invalid("Unknown CoreChatX plugin message type: " + rawType);
        }
    }

    /**
     * readUTF reads modified UTF-8 with a two-byte length prefix; the character cap is applied
     * only after the string is built.
     */
    private static String readString(DataInputStream data, String fieldName, int maxChars) throws IOException {
        String value = data.readUTF();
        if (value.length() > maxChars) {
            throw invalid(fieldName + " exceeds " + maxChars + " characters");
        }
        return value;
    }

    /**
     * Null is written as "", and the cap is checked in chars before encoding; at 3 bytes per char
     * at most, even 16,384 chars stay under writeUTF's 65,535-byte limit.
     */
    private static void writeString(DataOutputStream data, String value, String fieldName, int maxChars) throws IOException {
        String safeValue = value == null ? "" : value;
        if (safeValue.length() > maxChars) {
            throw invalid(fieldName + " exceeds " + maxChars + " characters");
        }
        data.writeUTF(safeValue);
    }

    private static void writeInstant(DataOutputStream data, Instant value, String fieldName) throws IOException {
        if (value == null) {
            throw invalid(fieldName + " is missing");
        }
        // Millisecond precision on the wire; decode rebuilds the value with Instant.ofEpochMilli.
        data.writeLong(value.toEpochMilli());
    }

    /**
     * Treats null as an empty immutable list and fails with an IOException when the list is longer
     * than the cap; the list itself is returned unchanged.
     */
    private static <T> List<T> requireListSize(List<T> values, String fieldName, int maxEntries) throws IOException {
        List<T> safeValues = values == null ? List.of() : values;
        if (safeValues.size() > maxEntries) {
            throw invalid(fieldName + " exceeds " + maxEntries + " entries");
        }
        return safeValues;
    }

    /**
     * Used for every length-prefixed list on read; for example a count of -1 or 3,000 for a UUID
     * list fails before any allocation.
     */
    private static int readSize(DataInputStream data, String fieldName, int maxEntries) throws IOException {
        int size = data.readInt();
        if (size < 0) {
            throw invalid(fieldName + " has negative size");
        }
        if (size > maxEntries) {
            throw invalid(fieldName + " exceeds " + maxEntries + " entries");
        }
        return size;
    }

    /**
     * Accepts only full rows of nine slots up to 54: 9, 18, 27, 36, 45 or 54. A size of 0 fails
     * the lower bound and 27 passes.
     */
    private static void validateSnapshotInventorySize(int size) throws IOException {
        if (size < 9 || size > MAX_SNAPSHOT_SLOTS || size % 9 != 0) {
            throw invalid("Snapshot inventory size is invalid: " + size);
        }
    }

    /**
     * Both lengths must be positive and within their caps; zero or negative values fail with the
     * same messages as oversized ones.
     */
    private static void validateChatItemPayloadLengths(int compressedLength, int uncompressedLength) throws IOException {
        if (compressedLength <= 0 || compressedLength > MAX_CHATITEM_COMPRESSED_BYTES) {
            throw invalid("Chat item snapshot compressed payload exceeds limit: " + compressedLength);
        }
        if (uncompressedLength <= 0 || uncompressedLength > MAX_CHATITEM_UNCOMPRESSED_BYTES) {
            throw invalid("Chat item snapshot uncompressed payload exceeds limit: " + uncompressedLength);
        }
    }

    /**
     * On a stream backed by a byte array, available reports exactly the unread byte count, so any
     * positive value means bytes the layout did not consume.
     */
    private static void ensureNoTrailingBytes(DataInputStream data) throws IOException {
        int remaining = data.available();
        if (remaining > 0) {
            throw invalid("Plugin message payload has " + remaining + " trailing byte(s)");
        }
    }

    /**
     * Limit violations are raised as IOException so the encoders' and decode's IOException
     * handling wraps them uniformly.
     */
    private static IOException invalid(String message) {
        return new IOException(message);
    }

    /**
     * Throws IllegalStateException directly, which the encoders' IOException catch does not
     * intercept, so the message with the actual byte count reaches the caller.
     */
    private static byte[] requireEncodableSize(byte[] payload, String packetName) {
        if (payload.length > MAX_PACKET_BYTES) {
            throw new IllegalStateException(
                    "Encoded CoreChatX " + packetName + " plugin message exceeds " + MAX_PACKET_BYTES + " bytes: " + payload.length
            );
        }
        return payload;
    }

    /**
     * Maps "" and null to null, restoring optional fields that writeString sent as empty strings.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
