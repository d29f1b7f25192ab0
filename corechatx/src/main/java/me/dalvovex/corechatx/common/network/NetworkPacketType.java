/*
 * Kinds of packet a NetworkEnvelope can carry, ranging from chat and private messages through
 * state syncs to bridge forwarding.
 */
package me.dalvovex.corechatx.common.network;

public enum NetworkPacketType {
    CHAT_MESSAGE,
    PRIVATE_MESSAGE,
    CHANNEL_SWITCH,
    CHATITEM_SNAPSHOT_CREATE,
    CHATITEM_SNAPSHOT_REQUEST,
    CHATITEM_SNAPSHOT_RESPONSE,
    PLAYER_STATE_SYNC,
    MUTE_STATE_SYNC,
    IGNORE_STATE_SYNC,
    BRIDGE_FORWARD
}
