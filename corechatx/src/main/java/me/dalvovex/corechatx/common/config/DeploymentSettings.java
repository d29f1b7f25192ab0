/*
 * Immutable deployment configuration: mode, server identity, network channel name, flags allowing
 * bridges and network features, and a pending private-message timeout in seconds.
 */
package me.dalvovex.corechatx.common.config;

public record DeploymentSettings(
    DeploymentMode mode,
    boolean requireRestartOnModeChange,
    String serverId,
    String networkChannel,
    boolean bridgesAllowed,
    boolean networkFeaturesAllowed,
    long pendingPmTimeoutSeconds
) {
}
