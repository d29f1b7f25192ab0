/*
 * States of the network link, from disabled or uninitialised up to fully available.
 */
package me.dalvovex.corechatx.common.network;

public enum NetworkAvailability {
    DISABLED_BY_CONFIG,
    NOT_INITIALIZED,
    INVALID_CHANNEL,
    NO_PACKET_CARRIER,
    AVAILABLE;

    /**
     * True for NO_PACKET_CARRIER and AVAILABLE, so NO_PACKET_CARRIER counts as configured though
     * not available.
     */
    public boolean transportConfigured() {
        return this != DISABLED_BY_CONFIG && this != NOT_INITIALIZED && this != INVALID_CHANNEL;
    }
}
