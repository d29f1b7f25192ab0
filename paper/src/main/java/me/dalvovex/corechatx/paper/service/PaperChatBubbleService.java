/*
 * Shows chat messages as floating text displays above players' heads. publishBubble checks
 * eligibility and reduces the message to plain text, then clamps, wraps and renders it through the
 * configured MiniMessage template. It spawns a display and appends it to the sender's list in
 * activeBubbles, then trims and restacks that list. A repeating sweep started by reload removes
 * expired or invalid bubbles and those of players who are gone, and moves the rest to follow their
 * owner. The settings record is replaced on every reload, and clearAll removes all bubbles and
 * stops the sweep.
 */
package me.dalvovex.corechatx.paper.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.paper.util.TemplatePlaceholderNormalizer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;

public final class PaperChatBubbleService {

    private final CoreChatX plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Per-player bubbles, ordered oldest first. Position in the list is the stack level, so the
     * oldest sits lowest. An entry is removed once its list empties.
     */
    private final ConcurrentMap<UUID, List<BubbleHandle>> activeBubbles = new ConcurrentHashMap<>();

    private BubbleConfig config;
    private BukkitTask cleanupTask;

    public PaperChatBubbleService(CoreChatX plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.config = BubbleConfig.load(plugin);
        // Reloading replaces the settings and restarts the sweep, so the constructor already
        // starts the timer.
        restartCleanupTask();
    }

    public boolean isEnabled() {
        return config.enabled();
    }

    /**
     * Returns false at the first failed check, in this order: null or offline sender, feature off,
     * the player's own toggle off, missing permission, channel, invisibility, sneaking, then
     * world.
     */
    public boolean canCreateBubble(Player sender, String channelId) {
        if (sender == null || !sender.isOnline() || !config.enabled()) {
            return false;
        }
        if (!plugin.repositories().playerStateRepository().load(sender.getUniqueId()).chatBubblesEnabled()) {
            return false;
        }
        if (!config.permission().isBlank() && !sender.hasPermission(config.permission())) {
            return false;
        }
        if (!isChannelAllowed(channelId)) {
            return false;
        }
        if (config.hideIfInvisible() && sender.isInvisible()) {
            return false;
        }
        if (config.hideWhileSneaking() && sender.isSneaking()) {
            return false;
        }
        return isWorldAllowed(sender.getWorld());
    }

    public void publishBubble(Player sender, Component message, String channelId) {
        if (!canCreateBubble(sender, channelId)) {
            return;
        }

        // Only the plain text of the message is kept, so colours and interactive parts are
        // dropped. A message that is blank after trimming gets no bubble.
        String plain = PlainTextComponentSerializer.plainText().serialize(message).trim();
        if (plain.isBlank()) {
            return;
        }

        plain = wrap(clamp(plain, config.maxPlainLength()), config.maxLineLength());
        Component rendered = renderBubble(sender, channelId, plain);
        // Duration grows per character and is capped. Characters are counted after wrapping, so
        // inserted line breaks count too. With the defaults 80 base, 2 per character and 160 max,
        // a 30 character text lasts 80 + 60 = 140 ticks, and 40 characters already reach 160.
        int durationTicks = Math.min(
                config.maxDurationTicks(),
                config.baseDurationTicks() + (plain.length() * config.ticksPerCharacter()));
        // Expiry is kept as wall-clock time at 50 ms per tick, so 140 ticks means 7000 ms whatever
        // the actual tick rate.
        long expiresAtMillis = System.currentTimeMillis() + (durationTicks * 50L);

        try {
            TextDisplay display = spawnDisplay(sender, rendered);
            // The new display goes at the end of the list. The oldest displays over the limit are
            // then removed, and all are moved to their stack heights.
            List<BubbleHandle> bubbles = activeBubbles.computeIfAbsent(sender.getUniqueId(), ignored -> new ArrayList<>());
            bubbles.add(new BubbleHandle(display, expiresAtMillis));
            pruneOverflow(bubbles);
            restack(sender, bubbles);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not create chat bubble for '" + sender.getName() + "': " + exception.getMessage());
        }
    }

    public void clearBubbles(UUID playerId) {
        // Takes the entry out of the map and removes each display that is still live. An unknown
        // player id does nothing.
        List<BubbleHandle> bubbles = activeBubbles.remove(playerId);
        if (bubbles == null) {
            return;
        }
        for (BubbleHandle bubble : bubbles) {
            remove(bubble);
        }
    }

    public void clearAll() {
        // Iterates over a copy of the keys because clearBubbles removes entries from the map
        // during the loop.
        for (UUID playerId : List.copyOf(activeBubbles.keySet())) {
            clearBubbles(playerId);
        }
        // With the timer cancelled, expiry is no longer swept until the next reload starts it
        // again.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    private TextDisplay spawnDisplay(Player sender, Component rendered) {
        Location location = bubbleLocation(sender, 0);
        // The spawn callback sets up the display before it enters the world. It starts at stack
        // level 0 until restack moves it.
        return sender.getWorld().spawn(location, TextDisplay.class, display -> {
            display.text(rendered);
            display.setBillboard(Display.Billboard.VERTICAL);
            // A non-persistent display is not saved with its chunk, so it cannot outlive a
            // restart.
            display.setPersistent(false);
            display.setVisibleByDefault(true);
            display.setShadowed(config.shadow());
            display.setSeeThrough(config.seeThrough());
            display.setDefaultBackground(false);
            display.setBackgroundColor(config.backgroundColor());
            // Line width allows six units per configured character. With the default 28 that is
            // 168.
            display.setLineWidth(Math.max(1, config.maxLineLength() * 6));
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            // View range is a scale factor of 64 blocks, so the distance in blocks is divided by 64.
            display.setViewRange((float) (config.maxVisibleDistance() / 64.0D));
            display.setGravity(false);
        });
    }

    private Component renderBubble(Player sender, String channelId, String plain) {
        // The template is normalized before parsing. The message is inserted as a coloured
        // component, while player name and channel id are unparsed, so any tags in them show as
        // text.
        String template = TemplatePlaceholderNormalizer.normalize(config.rendererFormat());
        return miniMessage.deserialize(
                template,
                Placeholder.component("message", Component.text(plain).color(config.textColor())),
                Placeholder.unparsed("player_name", sender.getName()),
                Placeholder.unparsed("channel_id", channelId == null ? "" : channelId));
    }

    private void pruneOverflow(List<BubbleHandle> bubbles) {
        // Drops from the front, the oldest, until the count fits. With the default limit of 3, a
        // fourth bubble removes the first.
        while (bubbles.size() > config.maxActiveBubbles()) {
            BubbleHandle oldest = bubbles.removeFirst();
            remove(oldest);
        }
    }

    private void restack(Player sender, List<BubbleHandle> bubbles) {
        // Invalid or dead displays are dropped here and take no stack level, so the remaining ones
        // close the gap.
        Iterator<BubbleHandle> iterator = bubbles.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            BubbleHandle bubble = iterator.next();
            if (!isValid(bubble)) {
                iterator.remove();
                continue;
            }
            bubble.display().teleport(bubbleLocation(sender, index));
            index++;
        }
    }

    private Location bubbleLocation(Player sender, int stackIndex) {
        // Height above the player's feet is body height plus base height plus one offset per
        // level. With a 1.8 tall player, base 0.75 and offset 0.32, level 0 sits at 2.55 and level
        // 1 at 2.87.
        return sender.getLocation().add(0.0D, sender.getHeight() + config.baseHeight() + (stackIndex * config.stackOffset()), 0.0D);
    }

    private void tickCleanup() {
        long now = System.currentTimeMillis();
        for (UUID playerId : List.copyOf(activeBubbles.keySet())) {
            // A null player is not online on this server, and all of that player's bubbles are
            // removed below.
            Player player = plugin.getServer().getPlayer(playerId);
            List<BubbleHandle> bubbles = activeBubbles.get(playerId);
            if (bubbles == null) {
                continue;
            }

            Iterator<BubbleHandle> iterator = bubbles.iterator();
            while (iterator.hasNext()) {
                BubbleHandle bubble = iterator.next();
                // A bubble goes when it has expired, its display is gone, or its owner is missing
                // or offline.
                if (bubble.expiresAtMillis() <= now || !isValid(bubble) || player == null || !player.isOnline()) {
                    remove(bubble);
                    iterator.remove();
                }
            }

            // Empty lists leave the map. The rest are restacked so bubbles follow their owner once
            // per sweep.
            if (bubbles.isEmpty()) {
                activeBubbles.remove(playerId);
            } else if (player != null) {
                restack(player, bubbles);
            }
        }
    }

    private void restartCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        // First runs after 20 ticks and then every 20 ticks, on the main thread. Any earlier timer
        // is cancelled first, so a reload never leaves two running.
        cleanupTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickCleanup, 20L, 20L);
    }

    private boolean isChannelAllowed(String channelId) {
        // A null channel becomes empty, which lowerSet never stores. So it fails whenever enabled
        // channels are listed, and it always passes the disabled check.
        String normalized = channelId == null ? "" : channelId.toLowerCase(Locale.ROOT);
        if (!config.enabledChannels().isEmpty() && !config.enabledChannels().contains(normalized)) {
            return false;
        }
        return !config.disabledChannels().contains(normalized);
    }

    private boolean isWorldAllowed(World world) {
        if (!config.worldFilterEnabled()) {
            return true;
        }
        // With the filter on, the world name is compared lowercased and a null world is refused.
        return world != null && !config.disabledWorlds().contains(world.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Cuts text over the limit and ends it with three dots inside the limit. With a limit of 80, a
     * 100 character text becomes its first 77 characters plus the dots. A limit of 3 or less cuts
     * without dots.
     */
    private String clamp(String plain, int maxLength) {
        if (maxLength <= 0 || plain.length() <= maxLength) {
            return plain;
        }
        if (maxLength <= 3) {
            return plain.substring(0, maxLength);
        }
        return plain.substring(0, maxLength - 3) + "...";
    }

    /**
     * Greedy word wrap on single spaces: a word moves to the next line when it would push the line
     * past the limit, and repeated spaces collapse. With limit 10, hello big world becomes hello
     * big, then world on a new line. A single word longer than the limit stays whole on its own
     * line.
     */
    private String wrap(String plain, int maxLineLength) {
        if (maxLineLength <= 0 || plain.length() <= maxLineLength) {
            return plain;
        }

        StringBuilder wrapped = new StringBuilder();
        int lineLength = 0;
        for (String word : plain.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (lineLength > 0 && lineLength + 1 + word.length() > maxLineLength) {
                wrapped.append('\n');
                lineLength = 0;
            } else if (lineLength > 0) {
                wrapped.append(' ');
                lineLength++;
            }
            wrapped.append(word);
            lineLength += word.length();
        }

        // Falls back to the input when no word was found, which only happens for text made
        // entirely of spaces.
        return wrapped.isEmpty() ? plain : wrapped.toString();
    }

    private boolean isValid(BubbleHandle bubble) {
        // A handle counts as live only when its display exists, is valid and is not dead. remove
        // relies on this to skip displays that are already gone.
        return bubble.display() != null && bubble.display().isValid() && !bubble.display().isDead();
    }

    private void remove(BubbleHandle bubble) {
        if (isValid(bubble)) {
            bubble.display().remove();
        }
    }

    /**
     * Pairs a spawned display with its absolute expiry time in milliseconds.
     */
    private record BubbleHandle(TextDisplay display, long expiresAtMillis) {
    }

    private record BubbleConfig(
            boolean enabled,
            boolean defaultEnabled,
            String permission,
            Set<String> enabledChannels,
            Set<String> disabledChannels,
            int maxActiveBubbles,
            double baseHeight,
            double stackOffset,
            double maxVisibleDistance,
            int baseDurationTicks,
            int ticksPerCharacter,
            int maxDurationTicks,
            int maxPlainLength,
            int maxLineLength,
            boolean shadow,
            boolean seeThrough,
            TextColor textColor,
            Color backgroundColor,
            boolean hideWhileSneaking,
            boolean hideIfInvisible,
            boolean worldFilterEnabled,
            Set<String> disabledWorlds,
            String rendererFormat) {

        /**
         * Reads the bubble settings with their defaults and raises numbers to fixed floors.
         * Counts, durations and lengths become at least 1, ticks per character at least 0, stack
         * offset at least 0.05 and visible distance at least 1.
         */
        private static BubbleConfig load(CoreChatX plugin) {
            FileConfiguration config = plugin.configs().chatBubbles();
            return new BubbleConfig(
                    config.getBoolean("enabled", true),
                    config.getBoolean("default-enabled", true),
                    trim(config.getString("permission", "corechatx.chatbubbles.use")),
                    lowerSet(config.getStringList("enabled-channels")),
                    lowerSet(config.getStringList("disabled-channels")),
                    Math.max(1, config.getInt("max-active-bubbles", 3)),
                    Math.max(0.0D, config.getDouble("base-height", 0.75D)),
                    Math.max(0.05D, config.getDouble("stack-offset", 0.32D)),
                    Math.max(1.0D, config.getDouble("max-visible-distance", 32.0D)),
                    Math.max(1, config.getInt("base-duration-ticks", 80)),
                    Math.max(0, config.getInt("ticks-per-character", 2)),
                    Math.max(1, config.getInt("max-duration-ticks", 160)),
                    Math.max(1, config.getInt("max-plain-length", 80)),
                    Math.max(1, config.getInt("max-line-length", 28)),
                    config.getBoolean("shadow", true),
                    config.getBoolean("see-through", false),
                    parseTextColor(config.getString("text-color", "#FFFFFF"), TextColor.color(0xFFFFFF)),
                    parseColor(config.getString("background-color", "#80000000"), Color.fromARGB(0x80000000)),
                    config.getBoolean("hide-while-sneaking", false),
                    config.getBoolean("hide-if-invisible", true),
                    config.getBoolean("world-filter.enabled", false),
                    lowerSet(config.getStringList("world-filter.disabled-worlds")),
                    renderer(config.getString("renderer.format", "")));
        }

        /**
         * Skips null and blank entries and lowercases the rest, so lookups against these sets must
         * lowercase too. The result is unmodifiable.
         */
        private static Set<String> lowerSet(List<String> values) {
            Set<String> normalized = new HashSet<>();
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    normalized.add(value.toLowerCase(Locale.ROOT));
                }
            }
            return Set.copyOf(normalized);
        }

        private static String trim(String value) {
            return value == null ? "" : value.trim();
        }

        /**
         * A blank or missing format falls back to a template that shows only the message.
         */
        private static String renderer(String configured) {
            return configured != null && !configured.isBlank()
                    ? configured
                    : "{message}";
        }

        private static TextColor parseTextColor(String raw, TextColor fallback) {
            // fromHexString gives null for text it cannot read, and that null falls back, as does
            // a null setting.
            TextColor parsed = raw == null ? null : TextColor.fromHexString(raw.trim());
            return parsed == null ? fallback : parsed;
        }

        /**
         * Accepts hex with or without a leading hash. Up to six digits is read as RGB; longer
         * values are read as ARGB with alpha in the leading byte.
         */
        private static Color parseColor(String raw, Color fallback) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }
            String normalized = raw.trim();
            if (normalized.startsWith("#")) {
                normalized = normalized.substring(1);
            }
            try {
                long parsed = Long.parseLong(normalized, 16);
                if (normalized.length() <= 6) {
                    return Color.fromRGB((int) parsed);
                }
                return Color.fromARGB((int) parsed);
            } catch (IllegalArgumentException exception) {
                return fallback;
            }
        }
    }
}
