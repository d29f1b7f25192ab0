/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.messages;

/**
 * Where a plugin message came from.
 */
public interface ChannelMessageSource {
}
