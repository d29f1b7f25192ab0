/*
 * Renders one message from Discord or Telegram with MiniMessage and delivers it to online players
 * allowed to receive the target channel. The channel is looked up through the plugin's channel
 * service. The source's inbound format is turned from braced placeholders into tags by
 * TemplatePlaceholderNormalizer, and the sender details are bound as placeholders. Sending is
 * handed to the server scheduler.
 */
package me.dalvovex.corechatx.paper.bridge;

import java.util.Set;

import me.dalvovex.corechatx.common.channel.ChatChannelDefinition;
import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.paper.util.TemplatePlaceholderNormalizer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/**
 * Shows a message from an external chat to the players of the channel it is routed to, in that
 * channel's inbound format for the source.
 */
public final class ChannelInboundHandler implements BridgeInboundHandler {
    private final CoreChatX plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ChannelInboundHandler(CoreChatX plugin) {
        this.plugin = plugin;
    }

    /**
     * An unknown or disabled channel drops the message. It is sent on the main thread to each
     * online player holding the channel's receive permission; a blank permission lets everyone.
     */
    @Override
    public void accept(String source, String senderName, String rankPrefix, String roleColor, Set<String> roleIds, String channelId, String message) {
        // Lookup ignores case, so a route naming "Staff" reaches the channel stored as "staff".
        ChatChannelDefinition channel = plugin.services().channelService().findChannel(channelId).orElse(null);
        if (channel == null || !channel.enabled()) {
            return;
        }
        // Any source other than exactly "discord" gets the Telegram format.
        String format = "discord".equals(source) ? channel.discordInboundFormat() : channel.telegramInboundFormat();
        // A colour string that cannot be parsed gives null, and role_color then styles the text
        // white.
        TextColor color = TextColor.fromHexString(roleColor);
        // A blank format falls back to {message}, the bare text. Names and text are inserted
        // unparsed or as plain text components, so tags typed in the external chat show literally.
        // The source is capitalised, so "telegram" becomes "Telegram", and channel_prefix is
        // always empty.
        Component rendered = miniMessage.deserialize(
                TemplatePlaceholderNormalizer.normalize(format == null || format.isBlank() ? "{message}" : format),
                Placeholder.unparsed("source", Character.toUpperCase(source.charAt(0)) + source.substring(1)),
                Placeholder.unparsed("source_type", source),
                Placeholder.unparsed("channel_id", channel.id()),
                Placeholder.component("channel_prefix", Component.empty()),
                Placeholder.unparsed("sender_name", senderName),
                Placeholder.unparsed("rank_prefix", rankPrefix),
                Placeholder.component("plain_text", Component.text(message)),
                Placeholder.component("message", Component.text(message)),
                TagResolver.resolver("role_color", Tag.styling(color == null ? NamedTextColor.WHITE : color)));
        String permission = channel.receivePermission();
        // The permission is captured beforehand, and the send loop runs later on the main thread,
        // so it reaches the players online at that tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (permission == null || permission.isBlank() || player.hasPermission(permission)) {
                    player.sendMessage(rendered);
                }
            }
        });
    }
}
