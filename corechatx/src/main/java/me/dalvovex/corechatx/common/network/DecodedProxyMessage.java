/*
 * Holds a decoded proxy message as a type tag plus one field per packet kind, so a reader switches
 * on the type and reads the matching field.
 */
package me.dalvovex.corechatx.common.network;

public record DecodedProxyMessage(
    ProxyMessageType type,
    ChatMessagePacket chatMessagePacket,
    NetworkPlayerDirectoryPacket networkPlayerDirectoryPacket,
    PlayerStateSyncPacket playerStateSyncPacket,
    PrivateMessagePacket privateMessagePacket,
    PrivateMessageResultPacket privateMessageResultPacket,
    ChatItemSnapshotPayload chatItemSnapshotPayload,
    ChatItemSnapshotRequestPacket chatItemSnapshotRequestPacket,
    ChatItemSnapshotResponsePacket chatItemSnapshotResponsePacket,
    ChatItemSnapshotMissingPacket chatItemSnapshotMissingPacket
) {
    /**
     * Six-argument constructor for messages without chat item snapshot data; it delegates to the
     * canonical constructor with all four snapshot fields set to null, so those accessors can
     * return null.
     */
    public DecodedProxyMessage(
        ProxyMessageType type,
        ChatMessagePacket chatMessagePacket,
        NetworkPlayerDirectoryPacket networkPlayerDirectoryPacket,
        PlayerStateSyncPacket playerStateSyncPacket,
        PrivateMessagePacket privateMessagePacket,
        PrivateMessageResultPacket privateMessageResultPacket
    ) {
        this(type, chatMessagePacket, networkPlayerDirectoryPacket, playerStateSyncPacket, privateMessagePacket, privateMessageResultPacket, null, null, null, null);
    }
}
