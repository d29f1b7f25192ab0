package me.dalvovex.corechatx.paper.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.regex.Pattern;

import me.dalvovex.corechatx.common.pipeline.ChatPipelineContext;
import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.paper.pipeline.LegacyPaperChatPipeline;

import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextReplacementConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Runs each chat line through the pipeline: keyword tokens are rendered, then a chat bubble is
 * published above the sender. The event carries the resulting message on to the viewers.
 */
public final class PaperChatListener implements Listener {
    /**
     * A token is any run of non-whitespace, so attached punctuation belongs to it: "hello!" is
     * looked up as "hello!", not "hello".
     */
    private static final Pattern WORD = Pattern.compile("\\S+");

    private final CoreChatX plugin;
    private final LegacyPaperChatPipeline pipeline;

    public PaperChatListener(CoreChatX plugin) {
        this.plugin = plugin;
        // Keywords are rendered before the bubble step, so the bubble shows the rendered message.
        this.pipeline = new LegacyPaperChatPipeline(List.of(this::renderKeywords, this::publishBubble));
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.player();
        String activeChannel = plugin.repositories().activeChannelRepository().loadActiveChannel(player.getUniqueId());
        // A null or blank stored channel falls back to the default channel, so the pipeline always
        // gets a channel id.
        String channelId = activeChannel == null || activeChannel.isBlank()
                ? plugin.services().channelService().getDefaultChannel().id()
                : activeChannel;
        event.message(pipeline.execute(new ChatPipelineContext(player.getUniqueId(), channelId, event.message())).message());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Bubbles are dropped on quit so none stay attached to a player who has left.
        plugin.services().chatBubbles().clearBubbles(event.getPlayer().getUniqueId());
    }

    /**
     * A word that is not a keyword token, or that the keyword's rules refuse, stays as typed.
     */
    private void renderKeywords(ChatPipelineContext context) {
        // The sender may already be offline, giving null here. Keywords with a permission are then
        // refused and placeholders are skipped.
        Player player = plugin.getServer().getPlayer(context.senderId());
        context.message(context.message().replaceText(TextReplacementConfig.builder()
                .match(WORD)
                .replacement((match, typed) -> plugin.services().keywords()
                        .render(match.group(), player, player, context.channelId())
                        .<ComponentLike>map(rendered -> rendered)
                        .orElse(typed))
                .build()));
    }

    /**
     * The bubble spawns an entity, so it is published on the main thread.
     */
    private void publishBubble(ChatPipelineContext context) {
        Player player = plugin.getServer().getPlayer(context.senderId());
        // The player is looked up on the chat thread; only the bubble itself is published from the
        // main-thread task.
        plugin.getServer().getScheduler().runTask(plugin,
                () -> plugin.services().chatBubbles().publishBubble(player, context.message(), context.channelId()));
    }
}
