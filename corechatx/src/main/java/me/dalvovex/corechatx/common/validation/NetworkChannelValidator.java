package me.dalvovex.corechatx.common.validation;

import java.util.regex.Pattern;

/**
 * Checks plugin-message channel names of the Minecraft form namespace:name.
 */
public final class NetworkChannelValidator {
    /**
     * One colon between a non-empty namespace and a non-empty name, using only the characters
     * Minecraft allows there; the name may also hold slashes.
     */
    private static final Pattern CHANNEL = Pattern.compile("[a-z0-9._-]+:[a-z0-9/._-]+");

    private NetworkChannelValidator() {
    }

    public static boolean isValid(String channel) {
        // A null channel is reported invalid. matches() needs the whole string to fit, so
        // uppercase letters or a second colon fail.
        return channel != null && CHANNEL.matcher(channel).matches();
    }
}
