/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.server;

public record ServerInfo(String name) {

    public String getName() {
        return name;
    }
}
