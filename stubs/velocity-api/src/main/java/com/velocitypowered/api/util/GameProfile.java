/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.util;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
