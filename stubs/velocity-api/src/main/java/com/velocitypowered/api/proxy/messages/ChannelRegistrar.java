/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the channels the proxy listens on, so a caller can ask which are registered.
 */
public final class ChannelRegistrar {
    private final Set<ChannelIdentifier> registered = ConcurrentHashMap.newKeySet();

    public void register(ChannelIdentifier... identifiers) {
        // A duplicate within one call throws here, unlike Velocity.
        registered.addAll(Set.of(identifiers));
    }

    public Set<ChannelIdentifier> getRegistered() {
        return Set.copyOf(registered);
    }
}
