/*
 * Loads every plugin YAML file through DefaultConfigSynchronizer and packs the results into one
 * record, together with deployment settings parsed from config.yml. The rest of the plugin reads
 * that record through CoreChatX.configs(). Order matters only for validation, which needs
 * channels, discord and telegram loaded before the record is built.
 */
package me.dalvovex.corechatx.paper.config;

import java.util.Locale;

import me.dalvovex.corechatx.common.config.DeploymentMode;
import me.dalvovex.corechatx.common.config.DeploymentSettings;
import me.dalvovex.corechatx.paper.CoreChatX;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Every config file of the plugin, each synchronized with its bundled defaults, and the deployment
 * settings read from config.yml.
 */
public record PaperConfigs(
        FileConfiguration config,
        FileConfiguration channels,
        FileConfiguration discord,
        FileConfiguration telegram,
        FileConfiguration keywords,
        FileConfiguration chatBubbles,
        DeploymentSettings deployment
) {

    public static PaperConfigs load(CoreChatX plugin) {
        FileConfiguration config = DefaultConfigSynchronizer.load(plugin, "config.yml");
        FileConfiguration channels = DefaultConfigSynchronizer.load(plugin, "channels.yml");
        FileConfiguration discord = DefaultConfigSynchronizer.load(plugin, "discord.yml");
        FileConfiguration telegram = DefaultConfigSynchronizer.load(plugin, "telegram.yml");
        // Runs once all three files it cross-checks are loaded, and reports through the plugin
        // logger.
        BridgeFormatConfigValidator.validate(channels, discord, telegram, plugin.getLogger());
        return new PaperConfigs(
                config,
                channels,
                discord,
                telegram,
                DefaultConfigSynchronizer.load(plugin, "keywords.yml"),
                DefaultConfigSynchronizer.load(plugin, "chat-bubbles.yml"),
                deployment(config)
        );
    }

    /**
     * Network features are allowed only in PROXY mode.
     */
    private static DeploymentSettings deployment(FileConfiguration config) {
        // The value is trimmed and upper-cased, so " proxy" reads as PROXY, and an absent key
        // means STANDALONE. A name matching no DeploymentMode constant makes valueOf throw
        // IllegalArgumentException, which aborts loading.
        DeploymentMode mode = DeploymentMode.valueOf(config.getString("deployment.mode", "STANDALONE").trim().toUpperCase(Locale.ROOT));
        // networkFeaturesAllowed is derived from the mode rather than read from the file, while
        // deployment.bridges-allowed is read independently of the mode.
        return new DeploymentSettings(
                mode,
                config.getBoolean("deployment.require-restart-on-mode-change", true),
                config.getString("deployment.server-id", "server"),
                config.getString("deployment.network-channel", "corechatx:main"),
                config.getBoolean("deployment.bridges-allowed", true),
                mode == DeploymentMode.PROXY,
                config.getInt("deployment.pending-pm-timeout-seconds", 30)
        );
    }
}
