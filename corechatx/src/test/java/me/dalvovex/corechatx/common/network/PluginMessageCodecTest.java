/*
 * Round-trips every packet kind through the plugin-message codec and expects an equal packet back,
 * then feeds the decoder damaged or foreign bytes and expects IllegalStateException. Snapshot
 * payloads need their own comparison helper because they carry a byte array.
 */
package me.dalvovex.corechatx.common.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PluginMessageCodecTest {
    /**
     * A fixed instant keeps every timestamp equal between the packet built here and the one
     * decoded back.
     */
    private static final Instant NOW = Instant.ofEpochMilli(1_700_000_000_000L);
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    static ChatItemSnapshotPayload snapshot(int size) {
        return new ChatItemSnapshotPayload(A, B, "Alice", "ITEM", "Sword", size, NOW, NOW.plusSeconds(60),
                new byte[] {1, 2, 3}, 10, "lobby");
    }

    @Test
    void everyMessageTypeDecodesBackToAnEqualPacket() {
        ChatMessagePacket chat = new ChatMessagePacket(A, "Alice", "lobby", "global", "hi", "admin", "[A]", "{\"text\":\"hi\"}",
                List.of(B), List.of(), List.of(new ActivatedCustomPing("@staff", "perm.staff", true)),
                List.of(new ChatItemSnapshotRef(A, B, "Alice", "ITEM", "Sword", 27, NOW, NOW.plusSeconds(5))), NOW);
        PrivateMessagePacket pm = new PrivateMessagePacket(A, "lobby", A, B, "Alice", "Bob", "psst", "{}", true, NOW);
        PlayerStateSyncPacket state = new PlayerStateSyncPacket(A, "lobby", true, false, true, false, true, false, true,
                "de_de", "staff", List.of(B), NOW);
        // Chat and private messages each use one encoder for two message types, so both types are
        // round-tripped.
        for (ProxyMessageType type : List.of(ProxyMessageType.NETWORK_CHAT_FORWARD, ProxyMessageType.NETWORK_CHAT_DELIVER)) {
            assertEquals(chat, PluginMessageCodec.decode(PluginMessageCodec.encodeChat(type, chat)).chatMessagePacket());
        }
        for (ProxyMessageType type : List.of(ProxyMessageType.PM_REQUEST, ProxyMessageType.PM_DELIVER_TO_TARGET)) {
            assertEquals(pm, PluginMessageCodec.decode(PluginMessageCodec.encodePrivateMessage(type, pm)).privateMessagePacket());
        }
        // The decoded type is checked here as well, so the two state-sync types must stay distinct
        // after decoding.
        for (ProxyMessageType type : List.of(ProxyMessageType.PLAYER_STATE_SYNC_FORWARD, ProxyMessageType.PLAYER_STATE_SYNC_DELIVER)) {
            DecodedProxyMessage decoded = PluginMessageCodec.decode(PluginMessageCodec.encodePlayerStateSync(type, state));
            assertEquals(type, decoded.type());
            assertEquals(state, decoded.playerStateSyncPacket());
        }
        // A null target id and a false delivered flag check that an undelivered result with a
        // reason key survives the round trip.
        PrivateMessageResultPacket result = new PrivateMessageResultPacket(A, "lobby", A, null, "Bob", "psst", false, "errors.x", NOW);
        assertEquals(result, PluginMessageCodec.decode(PluginMessageCodec.encodePrivateMessageResult(result)).privateMessageResultPacket());
        NetworkPlayerDirectoryPacket directory = new NetworkPlayerDirectoryPacket(List.of(new NetworkPlayerDirectoryEntry(A, "Alice", "lobby")), NOW);
        assertEquals(directory, PluginMessageCodec.decode(PluginMessageCodec.encodePlayerDirectory(directory)).networkPlayerDirectoryPacket());
        ChatItemSnapshotRequestPacket request = new ChatItemSnapshotRequestPacket(A, B, "Bob", "survival");
        assertEquals(request, PluginMessageCodec.decode(PluginMessageCodec.encodeChatItemSnapshotRequest(request)).chatItemSnapshotRequestPacket());
        ChatItemSnapshotMissingPacket missing = new ChatItemSnapshotMissingPacket(A, B, "EXPIRED");
        assertEquals(missing, PluginMessageCodec.decode(PluginMessageCodec.encodeChatItemSnapshotMissing(missing)).chatItemSnapshotMissingPacket());
        assertSnapshot(snapshot(27), PluginMessageCodec.decode(PluginMessageCodec.encodeChatItemSnapshotPayload(
                ProxyMessageType.CHATITEM_SNAPSHOT_PUBLISH, snapshot(27))).chatItemSnapshotPayload());
        ChatItemSnapshotResponsePacket response = PluginMessageCodec.decode(PluginMessageCodec.encodeChatItemSnapshotResponse(
                new ChatItemSnapshotResponsePacket(B, snapshot(54)))).chatItemSnapshotResponsePacket();
        assertEquals(B, response.requesterPlayerId());
        assertSnapshot(snapshot(54), response.snapshot());
    }

    /**
     * Records compare arrays by reference, so the payload bytes are compared by content first.
     * They are then put into a rebuilt packet so that record equality checks every other field.
     */
    static void assertSnapshot(ChatItemSnapshotPayload expected, ChatItemSnapshotPayload actual) {
        assertArrayEquals(expected.compressedPayload(), actual.compressedPayload());
        assertEquals(expected, new ChatItemSnapshotPayload(actual.id(), actual.ownerId(), actual.ownerName(), actual.type(),
                actual.title(), actual.size(), actual.createdAt(), actual.expiresAt(), expected.compressedPayload(),
                actual.uncompressedLength(), actual.sourceServerId()));
    }

    @Test
    void malformedMessagesAreRefused() throws IOException {
        // Each damaged input starts from a valid encoding. The wrong-protocol case replaces its
        // first four bytes, the header int, and keeps the rest.
        byte[] valid = PluginMessageCodec.encodeChatItemSnapshotMissing(new ChatItemSnapshotMissingPacket(A, B, "EXPIRED"));
        ByteArrayOutputStream wrongProtocol = new ByteArrayOutputStream();
        new DataOutputStream(wrongProtocol).writeInt(8);
        wrongProtocol.write(valid, 4, valid.length - 4);
        ByteArrayOutputStream unknownType = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(unknownType);
        data.writeInt(9);
        data.writeUTF("NOT_A_TYPE");
        // One extra zero byte after a complete message must be refused, not ignored.
        byte[] trailing = Arrays.copyOf(valid, valid.length + 1);
        // A 32,767-byte buffer of zeros and an empty buffer must be refused as well.
        for (byte[] payload : List.of(wrongProtocol.toByteArray(), unknownType.toByteArray(), trailing, new byte[32_767], new byte[0])) {
            assertThrows(IllegalStateException.class, () -> PluginMessageCodec.decode(payload));
        }
        // The encoder itself refuses a snapshot of size 10, while sizes 27 and 54 above are
        // accepted.
        assertThrows(IllegalStateException.class, () -> PluginMessageCodec.encodeChatItemSnapshotPayload(
                ProxyMessageType.CHATITEM_SNAPSHOT_PUBLISH, snapshot(10)));
        byte[] publish = PluginMessageCodec.encodeChatItemSnapshotPayload(ProxyMessageType.CHATITEM_SNAPSHOT_PUBLISH, snapshot(27));
        // Offset of the size field: 4-byte header, 2-byte length plus the type name, two 16-byte
        // UUIDs, then owner name, type and title, each as a 2-byte length plus its characters
        // ("Alice" 5, "ITEM" 4, "Sword" 5).
        int sizeOffset = 4 + 2 + "CHATITEM_SNAPSHOT_PUBLISH".length() + 32 + 2 + 5 + 2 + 4 + 2 + 5;
        // The size is a big-endian int, so its low byte sits at offset plus 3. Changing 27 to 28
        // alters nothing else, and the decoder must reject the result.
        assertEquals(27, publish[sizeOffset + 3]);
        publish[sizeOffset + 3] = 28;
        assertThrows(IllegalStateException.class, () -> PluginMessageCodec.decode(publish));
    }
}
