/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
