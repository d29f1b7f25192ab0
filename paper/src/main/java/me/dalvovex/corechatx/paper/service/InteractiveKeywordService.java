/*
 * Loads interactive keyword definitions from the keywords section of the keywords config and
 * checks each one. Each alias token of a definition is indexed in byToken. render looks up a token
 * and returns empty unless the definition is enabled and allowed for the sender and channel.
 * Otherwise it can expand placeholders for a player and then parses the renderer as MiniMessage.
 * The constructor runs reload, so render works at once. Across one reload, seenTokens keeps
 * aliases unique between keywords: the first definition to claim a token keeps it.
 */
package me.dalvovex.corechatx.paper.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import me.dalvovex.corechatx.common.validation.PermissionNodeValidator;
import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.paper.model.InteractiveKeywordDefinition;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class InteractiveKeywordService {

    private static final Pattern CHANNEL_ID = Pattern.compile("[a-zA-Z0-9_-]+");

    private final CoreChatX plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Maps each alias token to its definition. Lookups are exact and case-sensitive, because
     * tokens are stored as written.
     */
    private final Map<String, InteractiveKeywordDefinition> byToken = new LinkedHashMap<>();

    public InteractiveKeywordService(CoreChatX plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // The map is cleared first so keywords removed from the file stop rendering. If the
        // section is absent, the service ends up with no keywords at all.
        byToken.clear();

        ConfigurationSection section = plugin.configs().keywords().getConfigurationSection("keywords");
        if (section == null) {
            return;
        }

        // Holds the tokens claimed by earlier definitions in this pass. A later keyword that
        // reuses one of them is rejected as a whole.
        Set<String> seenTokens = new LinkedHashSet<>();
        for (String id : section.getKeys(false)) {
            String base = "keywords." + id + ".";
            Optional<InteractiveKeywordDefinition> loaded = loadDefinition(id, base, seenTokens);
            if (loaded.isEmpty()) {
                continue;
            }

            InteractiveKeywordDefinition definition = loaded.get();
            // Definitions with enabled set to false are still indexed, so their tokens stay
            // reserved and render simply returns empty for them.
            for (String token : definition.tokens()) {
                byToken.put(token, definition);
                seenTokens.add(token);
            }
        }
    }

    public Optional<Component> render(String token, CommandSender sender, Player playerContext, String channelId) {
        InteractiveKeywordDefinition definition = byToken.get(token);
        if (definition == null || !definition.enabled() || !mayUse(sender, channelId, definition)) {
            return Optional.empty();
        }

        String renderer = definition.renderer();
        // Placeholders are expanded before parsing, so MiniMessage tags inside substituted values
        // are parsed too. Without a player context the raw renderer is used.
        if (definition.allowPlaceholderApi() && playerContext != null) {
            renderer = plugin.hooks().applyPlaceholders(playerContext, renderer);
        }

        // A renderer that fails to parse is logged with its keyword and token, and yields empty
        // instead of breaking the message.
        try {
            return Optional.of(miniMessage.deserialize(renderer));
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not render keyword '" + definition.id()
                    + "' for token '" + token + "': " + exception.getMessage());
            return Optional.empty();
        }
    }

    private Optional<InteractiveKeywordDefinition> loadDefinition(String id, String base, Set<String> seenTokens) {
        boolean enabled = plugin.configs().keywords().getBoolean(base + "enabled", true);
        // A definition that lists no tokens, or whose alias list fails any check, is dropped here.
        List<String> tokens = sanitizeTokens(id, base, seenTokens);
        if (tokens.isEmpty()) {
            warn(id, "has no valid tokens and was disabled.");
            return Optional.empty();
        }

        String renderer = plugin.configs().keywords().getString(base + "renderer", "");
        if (renderer == null || renderer.isBlank()) {
            warn(id, "has a blank renderer and was disabled.");
            return Optional.empty();
        }

        // The permission is checked as read but stored trimmed. A blank stored value later means
        // no permission check.
        String permission = plugin.configs().keywords().getString(base + "permission", "");
        if (!PermissionNodeValidator.isProbablyValid(permission)) {
            warn(id, "has invalid permission node '" + permission + "' and was disabled.");
            return Optional.empty();
        }

        Optional<Set<String>> enabledChannels = sanitizeChannels(id, base + "enabled-channels");
        Optional<Set<String>> disabledChannels = sanitizeChannels(id, base + "disabled-channels");
        // The channel lists already log their own warning when they fail, so none is repeated
        // here.
        if (enabledChannels.isEmpty() || disabledChannels.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new InteractiveKeywordDefinition(
                id,
                enabled,
                List.copyOf(tokens),
                renderer,
                plugin.configs().keywords().getBoolean(base + "allow-placeholderapi", false),
                permission == null ? "" : permission.trim(),
                enabledChannels.get(),
                disabledChannels.get()));
    }

    private List<String> sanitizeTokens(String id, String base, Set<String> seenTokens) {
        // One bad alias rejects the whole list rather than being skipped. Example: if keyword a
        // claims :x: and keyword b lists :x: and :y:, b is dropped with a reuse warning and :y:
        // stays unassigned.
        List<String> configured = plugin.configs().keywords().getStringList(base + "tokens");
        List<String> tokens = new ArrayList<>();
        Set<String> local = new LinkedHashSet<>();
        for (String token : configured) {
            if (token == null || token.isBlank()) {
                warn(id, "contains a blank token alias.");
                return List.of();
            }
            if (!local.add(token)) {
                warn(id, "contains duplicate token alias '" + token + "'.");
                return List.of();
            }
            if (seenTokens.contains(token)) {
                warn(id, "reuses token alias '" + token + "' from another keyword.");
                return List.of();
            }
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * Returns empty for any invalid id, which disables the keyword. This differs from an empty
     * set, which means the list was absent or empty. Ids must be letters, digits, underscore or
     * hyphen, and are stored lowercased.
     */
    private Optional<Set<String>> sanitizeChannels(String id, String path) {
        Set<String> channels = new LinkedHashSet<>();
        for (String channel : plugin.configs().keywords().getStringList(path)) {
            if (channel == null || channel.isBlank() || !CHANNEL_ID.matcher(channel).matches()) {
                warn(id, "has invalid channel id '" + channel + "' at " + path + " and was disabled.");
                return Optional.empty();
            }
            channels.add(channel.toLowerCase(Locale.ROOT));
        }
        return Optional.of(Set.copyOf(channels));
    }

    private boolean mayUse(CommandSender sender, String channelId, InteractiveKeywordDefinition definition) {
        // A blank permission lets anyone through, even a null sender. Otherwise a null sender is
        // refused.
        if (!definition.permission().isBlank() && (sender == null || !sender.hasPermission(definition.permission()))) {
            return false;
        }

        // A null channel becomes empty, and an empty id never sits in the enabled set because
        // blank ids are rejected at load. So a keyword with an enabled list is refused outside a
        // channel, and the disabled list is not consulted for an empty channel.
        String normalizedChannel = channelId == null ? "" : channelId.toLowerCase(Locale.ROOT);
        if (!definition.enabledChannels().isEmpty() && !definition.enabledChannels().contains(normalizedChannel)) {
            return false;
        }
        return normalizedChannel.isEmpty() || !definition.disabledChannels().contains(normalizedChannel);
    }

    private void warn(String id, String message) {
        plugin.getLogger().warning("Invalid keyword definition '" + id + "' in keywords.yml: " + message);
    }
}
