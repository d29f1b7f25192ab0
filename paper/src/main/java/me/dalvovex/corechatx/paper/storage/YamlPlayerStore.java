/*
 * Keeps all per-player data in one in-memory YamlConfiguration loaded from players.yml, under
 * players.<uuid>. Each repository method is synchronized on the store, so the async chat thread
 * and the main thread work on one copy. Each save updates memory and then rewrites the whole file
 * through AtomicYamlFiles. Reads never touch the disk after construction.
 */
package me.dalvovex.corechatx.paper.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;
import me.dalvovex.corechatx.common.storage.repository.ActiveChannelRepository;
import me.dalvovex.corechatx.common.storage.repository.IgnoreRepository;
import me.dalvovex.corechatx.common.storage.repository.PlayerStateRepository;
import me.dalvovex.corechatx.paper.CoreChatX;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player settings, active channels and ignore lists in players.yml, one section per player id,
 * written through on every save. A player with no record gets the defaults.
 */
public final class YamlPlayerStore implements PlayerStateRepository, ActiveChannelRepository, IgnoreRepository {
    private final CoreChatX plugin;
    private final File file;
    private final YamlConfiguration data;

    public YamlPlayerStore(CoreChatX plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        // Bukkit returns an empty configuration when the file does not exist yet, so a first run
        // serves only defaults.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public synchronized PlayerSettingsRecord load(UUID playerId) {
        String base = "players." + playerId + ".settings.";
        return new PlayerSettingsRecord(
                playerId,
                data.getBoolean(base + "ping-sound", true),
                data.getBoolean(base + "ping-actionbar", true),
                data.getBoolean(base + "social-spy", false),
                data.getBoolean(base + "private-messages", true),
                data.getBoolean(base + "mention-notifications", true),
                data.getBoolean(base + "staff-chat", false),
                data.getBoolean(base + "chat-bubbles", plugin.configs().chatBubbles().getBoolean("default-enabled", true)),
                data.getString(base + "locale", "en_us")
        );
    }

    @Override
    public synchronized void save(PlayerSettingsRecord record) {
        String base = "players." + record.playerId() + ".settings.";
        data.set(base + "ping-sound", record.pingSoundEnabled());
        data.set(base + "ping-actionbar", record.pingActionbarEnabled());
        data.set(base + "social-spy", record.socialSpyEnabled());
        data.set(base + "private-messages", record.pmEnabled());
        data.set(base + "mention-notifications", record.mentionNotificationsEnabled());
        data.set(base + "staff-chat", record.staffChatEnabled());
        data.set(base + "chat-bubbles", record.chatBubblesEnabled());
        data.set(base + "locale", record.localeTag());
        // Each save rewrites the entire file, including every other player's data.
        persist();
    }

    @Override
    public synchronized String loadActiveChannel(UUID playerId) {
        // Null when no channel was ever saved; PaperChatListener then uses the default channel.
        return data.getString("players." + playerId + ".active-channel", null);
    }

    @Override
    public synchronized void saveActiveChannel(UUID playerId, String channelKey) {
        data.set("players." + playerId + ".active-channel", channelKey);
        persist();
    }

    @Override
    public synchronized Set<UUID> loadIgnored(UUID playerId) {
        // Keeps the stored order and collapses duplicate ids; a missing list gives an empty set.
        Set<UUID> ignored = new LinkedHashSet<>();
        for (String id : data.getStringList("players." + playerId + ".ignored")) {
            // A malformed id in the file makes UUID.fromString throw IllegalArgumentException out
            // of this method.
            ignored.add(UUID.fromString(id));
        }
        return ignored;
    }

    @Override
    public synchronized void saveIgnored(UUID playerId, Set<UUID> ignoredIds) {
        List<String> ids = ignoredIds.stream().map(UUID::toString).toList();
        data.set("players." + playerId + ".ignored", ids);
        persist();
    }

    private void persist() {
        try {
            AtomicYamlFiles.save(data, file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save players.yml: " + exception.getMessage());
        }
    }
}
