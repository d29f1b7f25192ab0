/*
 * Checks the chat-bridge message templates in discord.yml, telegram.yml and each channel of
 * channels.yml, and only logs warnings: nothing is returned or changed. validate reads each
 * template with an empty-string fallback and sends it to validateOutbound or validateInbound,
 * which choose the allowed placeholder set. Both go through warnUnknownPlaceholders and
 * unknownPlaceholders for the {name} check. Inbound templates are also trial-parsed as MiniMessage
 * with sample values. Blank or absent templates are skipped by every check.
 */
package me.dalvovex.corechatx.paper.config;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalvovex.corechatx.paper.util.TemplatePlaceholderNormalizer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class BridgeFormatConfigValidator {

    /**
     * Matches {name} where name is letters, digits, underscore, dot or hyphen, with group 1
     * holding the name. Text such as {sender name} or {} does not match, so it is never reported.
     */
    private static final Pattern BRACED_PLACEHOLDER = Pattern.compile("\\{([a-zA-Z0-9_.-]+)}");
    /**
     * Placeholders accepted in templates sent out to the bridges. Inbound templates accept a
     * larger set.
     */
    private static final Set<String> OUTBOUND_TOKENS = Set.of(
            "source_type",
            "source_server",
            "channel_id",
            "sender_name",
            "rank_prefix",
            "plain_text"
    );
    /**
     * Placeholders accepted in inbound templates. Each name here also gets a sample resolver in
     * validateInbound, so the trial parse can fill it.
     */
    private static final Set<String> INBOUND_TOKENS = Set.of(
            "source",
            "source_type",
            "channel_id",
            "channel_prefix",
            "sender_name",
            "rank_prefix",
            "role_color",
            "plain_text",
            "message"
    );
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private BridgeFormatConfigValidator() {
    }

    public static void validate(
        FileConfiguration channels,
        FileConfiguration discord,
        FileConfiguration telegram,
        Logger logger
    ) {
        validateOutbound("discord.yml at discord.format", discord.getString("discord.format", ""), logger);
        validateInbound("discord.yml at discord.inbound.format", discord.getString("discord.inbound.format", ""), logger);
        // The top-level Telegram format is checked only as outbound. The per-channel Telegram
        // templates below are checked in both directions.
        validateOutbound("telegram.yml at telegram.format", telegram.getString("telegram.format", ""), logger);

        ConfigurationSection channelSection = channels.getConfigurationSection("channels");
        // Without a channels section, only the top-level templates above are checked.
        if (channelSection == null) {
            return;
        }

        for (String channelId : channelSection.getKeys(false)) {
            String base = "channels." + channelId + ".";
            validateOutbound("channels.yml at " + base + "discord.outbound-format", channels.getString(base + "discord.outbound-format", ""), logger);
            validateInbound("channels.yml at " + base + "discord.inbound-format", channels.getString(base + "discord.inbound-format", ""), logger);
            validateOutbound("channels.yml at " + base + "telegram.outbound-format", channels.getString(base + "telegram.outbound-format", ""), logger);
            validateInbound("channels.yml at " + base + "telegram.inbound-format", channels.getString(base + "telegram.inbound-format", ""), logger);
        }
    }

    /**
     * Outbound templates get the placeholder check only, with no MiniMessage parse.
     */
    private static void validateOutbound(String label, String template, Logger logger) {
        warnUnknownPlaceholders(label, template, OUTBOUND_TOKENS, logger);
    }

    private static void validateInbound(String label, String template, Logger logger) {
        warnUnknownPlaceholders(label, template, INBOUND_TOKENS, logger);

        if (template == null || template.isBlank()) {
            return;
        }

        // Parse once with sample values so malformed MiniMessage is reported at load time.
        try {
            // channel_prefix resolves to an empty component and role_color to a white styling tag,
            // so tags that wrap or open them still parse.
            MINI_MESSAGE.deserialize(
                    TemplatePlaceholderNormalizer.normalize(template),
                    Placeholder.unparsed("source", "Discord"),
                    Placeholder.unparsed("source_type", "discord"),
                    Placeholder.unparsed("channel_id", "global"),
                    Placeholder.component("channel_prefix", Component.empty()),
                    Placeholder.unparsed("sender_name", "Sender"),
                    Placeholder.unparsed("rank_prefix", "Role"),
                    Placeholder.component("plain_text", Component.text("message")),
                    Placeholder.component("message", Component.text("message")),
                    TagResolver.resolver("role_color", Tag.styling(NamedTextColor.WHITE))
            );
        } catch (RuntimeException exception) {
            // Any RuntimeException from normalizing or parsing becomes a warning, so a bad
            // template never stops loading.
            logger.warning("Invalid MiniMessage bridge format in " + label + ": " + exception.getMessage());
        }
    }

    /**
     * Logs one warning that lists every unknown placeholder together with the allowed set.
     */
    private static void warnUnknownPlaceholders(String label, String template, Set<String> allowedTokens, Logger logger) {
        if (template == null || template.isBlank()) {
            return;
        }

        Set<String> unknownTokens = unknownPlaceholders(template, allowedTokens);
        if (unknownTokens.isEmpty()) {
            return;
        }

        logger.warning("Unknown bridge placeholder(s) in " + label + ": " + unknownTokens + ". Allowed: " + allowedTokens + ".");
    }

    /**
     * Returns the unknown names with braces restored, de-duplicated in first-seen order. For
     * example, with sender_name allowed, the template "{foo} {sender_name} {foo} {bar}" yields
     * [{foo}, {bar}]. Null or blank input gives an empty set.
     */
    static Set<String> unknownPlaceholders(String template, Set<String> allowedTokens) {
        Set<String> unknownTokens = new LinkedHashSet<>();
        if (template == null || template.isBlank()) {
            return unknownTokens;
        }

        Matcher matcher = BRACED_PLACEHOLDER.matcher(template);
        while (matcher.find()) {
            String token = matcher.group(1);
            if (!allowedTokens.contains(token)) {
                unknownTokens.add("{" + token + "}");
            }
        }
        return unknownTokens;
    }
}
