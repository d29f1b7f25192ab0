/*
 * Sending side of the network link: reports availability and sends envelopes.
 */
package me.dalvovex.corechatx.common.network;

public interface NetworkTransport {
    boolean isAvailable();
    void send(NetworkEnvelope envelope);
}
