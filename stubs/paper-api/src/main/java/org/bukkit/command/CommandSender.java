/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
