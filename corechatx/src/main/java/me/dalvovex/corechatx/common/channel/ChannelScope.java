/*
 * Fixed set of reach values that a chat channel definition can take.
 */
package me.dalvovex.corechatx.common.channel;

public enum ChannelScope {
    GLOBAL,
    LOCAL_RADIUS,
    WORLD,
    STAFF,
    CUSTOM,
    SERVER,
    RADIUS,
    NETWORK
}
