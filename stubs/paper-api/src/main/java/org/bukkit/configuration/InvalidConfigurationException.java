/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
