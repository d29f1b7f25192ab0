/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.messages;

/**
 * A namespace:name channel; two identifiers with the same id are equal.
 */
public record MinecraftChannelIdentifier(String namespace, String name) implements ChannelIdentifier {

    /**
     * No format check here, unlike Velocity.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
