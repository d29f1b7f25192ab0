/*
 * Wraps one network packet as a typed, versioned JSON payload sent from a source server to a
 * target server.
 */
package me.dalvovex.corechatx.common.network;

public record NetworkEnvelope(
    int protocolVersion,
    NetworkPacketType packetType,
    String sourceServer,
    String targetServer,
    String payloadJson
) {
}
