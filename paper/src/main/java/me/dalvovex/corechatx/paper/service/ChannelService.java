/*
 * Reads the channels section of channels.yml once, at construction, into an id-keyed table and
 * answers lookups without regard to case. Keys are stored lower-cased while each definition keeps
 * its id as written. The table keeps the file's order, which the default-channel fallback relies
 * on.
 */
package me.dalvovex.corechatx.paper.service;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.dalvovex.corechatx.common.channel.ChannelScope;
import me.dalvovex.corechatx.common.channel.ChatChannelDefinition;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The chat channels of channels.yml, by id; default-channel names the one players start in.
 */
public final class ChannelService {
    /**
     * A LinkedHashMap, so iteration follows the order in which channels appear in the file.
     */
    private final Map<String, ChatChannelDefinition> channels = new LinkedHashMap<>();
    private final String defaultChannelId;

    public ChannelService(FileConfiguration config) {
        // Read before the channels section, so it is set even when that section is missing and the
        // table stays empty.
        this.defaultChannelId = config.getString("default-channel", "global");
        ConfigurationSection section = config.getConfigurationSection("channels");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String base = "channels." + id + ".";
            // Two ids differing only in case share one key, and the later one replaces the
            // earlier. A missing scope means GLOBAL, and an unknown scope makes valueOf throw.
            // radius stays null unless set, and missing bridge formats default to empty strings.
            channels.put(id.toLowerCase(Locale.ROOT), new ChatChannelDefinition(
                    id,
                    config.getBoolean(base + "enabled", true),
                    ChannelScope.valueOf(config.getString(base + "scope", "GLOBAL").toUpperCase(Locale.ROOT)),
                    config.isSet(base + "radius") ? config.getInt(base + "radius", 0) : null,
                    config.getString(base + "send-permission", ""),
                    config.getString(base + "receive-permission", ""),
                    config.getBoolean(base + "allow-mentions", true),
                    config.getBoolean(base + "allow-chat-items", true),
                    config.getBoolean(base + "allow-chat-bubbles", true),
                    config.getBoolean(base + "export-to-bridges", true),
                    config.getString(base + "format", "{sender_name}: {message}"),
                    config.getString(base + "discord.outbound-format", ""),
                    config.getString(base + "discord.inbound-format", ""),
                    config.getString(base + "telegram.outbound-format", ""),
                    config.getString(base + "telegram.inbound-format", "")
            ));
        }
    }

    public Optional<ChatChannelDefinition> findChannel(String id) {
        // A null id gives an empty result rather than throwing.
        return Optional.ofNullable(id == null ? null : channels.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * The channel named by default-channel, else the first one configured.
     */
    public ChatChannelDefinition getDefaultChannel() {
        // For example, default-channel: lobby with only global and staff configured gives global.
        // With no channels at all, next() throws NoSuchElementException.
        return findChannel(defaultChannelId).orElseGet(() -> channels.values().iterator().next());
    }
}
