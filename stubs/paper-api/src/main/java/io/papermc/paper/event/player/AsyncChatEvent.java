/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A chat line before it is shown; a listener may replace the message.
 */
public final class AsyncChatEvent extends Event {
    /**
     * Unlike Paper's event, this one cannot be cancelled.
     */
    private final Player player;
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player player() {
        return player;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
