/*
 * Runs the proxy side of CoreChatX on Velocity. At proxy startup it reads a properties file from
 * the data directory and turns its network-channel value into a channel identifier. When that
 * value parses, it registers the channel and builds a ProxyRoutingService, then pushes player
 * presence once, every five seconds, and again on login, disconnect and server switch. Plugin
 * messages on that channel from backend servers are decoded and passed to the routing service
 * together with the sending server's name. If the channel is invalid, channel and routingService
 * stay null, so message routing and presence sync do nothing and startup logs a degraded-state
 * error.
 */
package me.dalvovex.corechatx.velocity.bootstrap;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.NetworkAvailability;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.validation.NetworkChannelValidator;
import me.dalvovex.corechatx.velocity.network.ProxyRoutingService;

import org.slf4j.Logger;

@Plugin(
        id = "corechatx",
        name = "CoreChatX"
)
public final class CoreChatXVelocityPlugin {
    /**
     * Channel in effect before initialization and when the config file cannot be read. The default
     * config text says it must match the Paper backends.
     */
    private static final String DEFAULT_CHANNEL = "corechatx:main";

    private static final boolean DEFAULT_CHAT_COMPLETIONS = true;
    private static final boolean DEFAULT_TAB_ENTRIES = true;
    private static final String BUILD_INFO_RESOURCE = "corechatx-build.properties";
    private static final String CONFIG_RESOURCE = "velocity-config.properties";
    private static final String FALLBACK_VERSION = "dev";
    private static final String FALLBACK_AUTHOR = "ExampleAuthor";
    private static final String PROJECT_LINK = "GitHub: pending";
    /**
     * Written to disk, and used as the source of defaults, only when no bundled
     * velocity-config.properties resource is on the classpath.
     */
    private static final String DEFAULT_VELOCITY_CONFIG = "# CoreChatX Velocity proxy settings.\n"
            + "# Keep this value aligned with deployment.network-channel on all Paper backends.\n"
            + "network-channel=corechatx:main\n"
            + "\n"
            + "# Adds global player names and @names to client chat completions.\n"
            + "player-directory.chat-completions=true\n"
            + "\n"
            + "# Adds proxy-wide online players to TAB where Velocity exposes them.\n"
            + "player-directory.tab-entries=true\n";

    private final ProxyServer proxyServer;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * Stays null until onProxyInitialize parses a valid channel, and stays null if the channel is
     * invalid. A null here makes onPluginMessage ignore every message.
     */
    private ChannelIdentifier channel;
    /**
     * Raw trimmed config value, kept even when invalid so the degraded-state log can show what was
     * configured.
     */
    private String configuredChannel;
    /**
     * Starts as NOT_INITIALIZED. Its transportConfigured() result gates message routing and every
     * presence sync.
     */
    private NetworkAvailability availability;
    private ProxyRoutingService routingService;
    /**
     * Handle of the repeating presence sync, kept so onProxyShutdown can cancel it.
     */
    private ScheduledTask presenceSyncTask;

    /**
     * Only stores the injected services and sets neutral state. Config loading and channel setup
     * wait for the proxy initialize event.
     */
    @Inject
    public CoreChatXVelocityPlugin(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.channel = null;
        this.configuredChannel = DEFAULT_CHANNEL;
        this.availability = NetworkAvailability.NOT_INITIALIZED;
        this.routingService = null;
        this.presenceSyncTask = null;
    }

    /**
     * The order of steps matters. The config sets channel and availability first. The routing
     * service must exist before the first synchronizePresence call and before the repeating task
     * starts. The task's first run is 2 seconds after scheduling, and it then repeats every 5
     * seconds.
     */
    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        VelocityConfig config = loadConfig();
        this.channel = config.identifier();
        this.configuredChannel = config.rawChannel();
        this.availability = config.availability();
        logStartupBanner();
        if (channel != null) {
            // Registers the identifier with the proxy's channel registrar.
            proxyServer.getChannelRegistrar().register(channel);
            this.routingService = new ProxyRoutingService(
                    proxyServer,
                    logger,
                    channel,
                    config.chatCompletionsEnabled(),
                    config.tabEntriesEnabled()
            );
            this.routingService.synchronizePresence();
            this.presenceSyncTask = proxyServer.getScheduler()
                    .buildTask(this, () -> {
                        // The task reads these fields again on every run, not just once when it is
                        // scheduled.
                        if (routingService != null && availability.transportConfigured()) {
                            routingService.synchronizePresence();
                        }
                    })
                    .delay(Duration.ofSeconds(2L))
                    .repeat(Duration.ofSeconds(5L))
                    .schedule();
        } else {
            this.routingService = null;
        }
        logStartupState();
    }

    private void logStartupBanner() {
        BuildInfo buildInfo = loadBuildInfo();
        logger.info("==================================================");
        logger.info("                   CORECHATX");
        logger.info("==================================================");
        logger.info("Version      {}", buildInfo.version());
        logger.info("Author       {}", buildInfo.author());
        logger.info("Architecture Velocity");
        logger.info(PROJECT_LINK);
        logger.info("==================================================");
    }

    /**
     * A missing resource leaves the properties empty. A read error is logged. In both cases
     * version and author fall back to "dev" and the fallback author constant.
     */
    private BuildInfo loadBuildInfo() {
        Properties properties = new Properties();
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(BUILD_INFO_RESOURCE)) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException exception) {
            logger.warn("Failed to load CoreChatX build info: {}.", exception.getMessage());
        }

        return new BuildInfo(
                properties.getProperty("version", FALLBACK_VERSION),
                properties.getProperty("author", FALLBACK_AUTHOR)
        );
    }

    /**
     * Messages on other channels return at once and are left alone. A matching message is marked
     * handled before any other check, so it is never forwarded, even when transport is off, the
     * sender is not a server, or decoding fails.
     */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (channel == null || !channel.equals(event.getIdentifier())) {
            return;
        }

        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (routingService == null || !availability.transportConfigured()) {
            return;
        }

        // Only backend server connections are accepted. A message on this channel from any other
        // source is dropped silently.
        if (!(event.getSource() instanceof ServerConnection sourceConnection)) {
            return;
        }

        try {
            DecodedProxyMessage decoded = PluginMessageCodec.decode(event.getData());
            // The source server name comes from the live connection rather than from the decoded
            // payload.
            String realSourceServer = sourceConnection.getServerInfo().getName();
            routingService.handle(realSourceServer, decoded);
        } catch (Exception exception) {
            logger.warn("Failed to route CoreChatX proxy message from {}: {}",
                    sourceConnection.getServerInfo().getName(),
                    exception.getMessage());
        }
    }

    /**
     * Syncs presence now and once more 750 ms later.
     */
    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        synchronizePresence();
        schedulePresenceRetry(Duration.ofMillis(750L));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        synchronizePresence();
    }

    /**
     * Presence is sent three times: at the event, after 750 ms and after 2 s.
     */
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        synchronizePresence();
        schedulePresenceRetry(Duration.ofMillis(750L));
        schedulePresenceRetry(Duration.ofSeconds(2L));
    }

    /**
     * Only the repeating task is cancelled here. The one-off retry tasks are not kept anywhere.
     */
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (presenceSyncTask != null) {
            presenceSyncTask.cancel();
            presenceSyncTask = null;
        }
    }

    /**
     * Steps run in this order: make sure the file exists, read it, add any missing default keys,
     * parse the channel, then read the two booleans. For example, "network-channel= corechatx:main
     * " is trimmed to "corechatx:main". That gives identifier corechatx/main and AVAILABLE, with
     * both directory flags true unless set otherwise.
     */
    private VelocityConfig loadConfig() {
        Properties properties = new Properties();
        Path configFile = dataDirectory.resolve(CONFIG_RESOURCE);
        ensureDefaultConfig(configFile);
        try (InputStream inputStream = Files.newInputStream(configFile)) {
            properties.load(inputStream);
        } catch (IOException exception) {
            logger.warn("Failed to load CoreChatX Velocity config '{}': {}. Using default channel {}.",
                    configFile, exception.getMessage(), DEFAULT_CHANNEL);
            // Only the channel key is set here. The two boolean keys stay absent, so
            // syncMissingDefaultProperties then fills them in memory and also tries to append them
            // to the file.
            properties.setProperty("network-channel", DEFAULT_CHANNEL);
        }
        syncMissingDefaultProperties(configFile, properties);

        VelocityChannelConfig channelConfig = parseChannel(
                properties.getProperty("network-channel", DEFAULT_CHANNEL).trim()
        );
        return new VelocityConfig(
                channelConfig.rawChannel(),
                channelConfig.identifier(),
                channelConfig.availability(),
                readBoolean(properties, "player-directory.chat-completions", DEFAULT_CHAT_COMPLETIONS),
                readBoolean(properties, "player-directory.tab-entries", DEFAULT_TAB_ENTRIES)
        );
    }

    /**
     * An existing file is never overwritten. The bundled resource is preferred over the inline
     * text. IO errors are only logged, and the later read in loadConfig then falls back on its
     * own.
     */
    private void ensureDefaultConfig(Path configFile) {
        try {
            Files.createDirectories(dataDirectory);
            if (Files.exists(configFile)) {
                return;
            }
            try (InputStream resource = getClass().getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
                if (resource != null) {
                    Files.copy(resource, configFile);
                    return;
                }
            }
            Files.writeString(configFile, DEFAULT_VELOCITY_CONFIG, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warn("Failed to create default CoreChatX Velocity config '{}': {}.",
                    configFile, exception.getMessage());
        }
    }

    /**
     * Checks exactly three keys. A key counts as missing only when it is absent; a key with an
     * empty value counts as present. Missing keys are set in memory first, then appended to the
     * end of the file. The file is never rewritten, and the in-memory values stay even if the
     * append fails. For example, a file without player-directory.tab-entries gets one appended
     * line and the log "Added 1 missing default config entry".
     */
    private void syncMissingDefaultProperties(Path configFile, Properties properties) {
        Properties defaults = new Properties();
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
            if (resource != null) {
                defaults.load(resource);
            } else {
                defaults.load(new StringReader(DEFAULT_VELOCITY_CONFIG));
            }
        } catch (IOException exception) {
            logger.warn("Failed to load bundled CoreChatX Velocity config defaults: {}.",
                    exception.getMessage());
            return;
        }

        List<String> missingKeys = new ArrayList<>();
        for (String key : List.of(
                "network-channel",
                "player-directory.chat-completions",
                "player-directory.tab-entries"
        )) {
            if (!properties.containsKey(key) && defaults.containsKey(key)) {
                missingKeys.add(key);
            }
        }
        if (missingKeys.isEmpty()) {
            return;
        }

        // The leading line separator makes the appended block start on its own line, even if the
        // file has no trailing newline.
        StringBuilder appendedDefaults = new StringBuilder(System.lineSeparator())
                .append("# Added by CoreChatX from bundled defaults.")
                .append(System.lineSeparator());
        for (String key : missingKeys) {
            String value = defaults.getProperty(key);
            properties.setProperty(key, value);
            appendedDefaults.append(key).append("=").append(value).append(System.lineSeparator());
        }

        try {
            Files.writeString(configFile, appendedDefaults.toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            logger.info("Added {} missing default config {} to {}.",
                    missingKeys.size(),
                    missingKeys.size() == 1 ? "entry" : "entries",
                    configFile);
        } catch (IOException exception) {
            logger.warn("Failed to write missing CoreChatX Velocity config defaults to '{}': {}.",
                    configFile, exception.getMessage());
        }
    }

    /**
     * A value the validator rejects yields a null identifier with INVALID_CHANNEL, and the raw
     * text is kept for logging. Splitting with limit 2 cuts only at the first colon. For example,
     * "corechatx:main" gives namespace "corechatx" and name "main".
     */
    private VelocityChannelConfig parseChannel(String rawChannel) {
        String normalized = rawChannel == null ? "" : rawChannel.trim();
        if (!NetworkChannelValidator.isValid(normalized)) {
            return new VelocityChannelConfig(normalized, null, NetworkAvailability.INVALID_CHANNEL);
        }

        String[] parts = normalized.split(":", 2);
        return new VelocityChannelConfig(
                normalized,
                MinecraftChannelIdentifier.create(parts[0], parts[1]),
                NetworkAvailability.AVAILABLE
        );
    }

    /**
     * Matches true and false in any case, so "TRUE" gives true. A missing or blank value returns
     * the default without a warning. Any other text, such as "yes", logs a warning and returns the
     * default.
     */
    private boolean readBoolean(Properties properties, String key, boolean defaultValue) {
        String rawValue = properties.getProperty(key);
        if (rawValue == null || rawValue.isBlank()) {
            return defaultValue;
        }
        if (rawValue.equalsIgnoreCase("true")) {
            return true;
        }
        if (rawValue.equalsIgnoreCase("false")) {
            return false;
        }
        logger.warn("Invalid boolean value '{}' for CoreChatX Velocity config '{}'. Using default '{}'.",
                rawValue, key, defaultValue);
        return defaultValue;
    }

    /**
     * Routing counts as active only when the channel is AVAILABLE and its identifier is non-null.
     * Otherwise an error names the state and the configured text.
     */
    private void logStartupState() {
        if (availability != NetworkAvailability.AVAILABLE || channel == null) {
            logger.error("CoreChatX Velocity routing is degraded. State={}, configuredChannel='{}'. Proxy transport is disabled on this side.",
                    availability,
                    configuredChannel);
            return;
        }
        logger.info("CoreChatX Velocity routing active on channel '{}'. State={}.",
                channel.getId(),
                availability);
    }

    /**
     * Shared guard for the event handlers and the delayed retries. It is checked again when each
     * retry actually runs.
     */
    private void synchronizePresence() {
        if (routingService == null || !availability.transportConfigured()) {
            return;
        }
        routingService.synchronizePresence();
    }

    /**
     * The guard here only decides whether a retry is scheduled. synchronizePresence checks again
     * when the one-shot task fires.
     */
    private void schedulePresenceRetry(Duration delay) {
        if (routingService == null || !availability.transportConfigured()) {
            return;
        }
        proxyServer.getScheduler()
                .buildTask(this, this::synchronizePresence)
                .delay(delay)
                .schedule();
    }

    private record BuildInfo(String version, String author) {
    }

    /**
     * Snapshot returned by loadConfig. The identifier is null exactly when availability is
     * INVALID_CHANNEL.
     */
    private record VelocityConfig(
            String rawChannel,
            ChannelIdentifier identifier,
            NetworkAvailability availability,
            boolean chatCompletionsEnabled,
            boolean tabEntriesEnabled
    ) {
    }

    /**
     * Result of parseChannel. It holds the trimmed text, the identifier (null if invalid) and the
     * matching availability.
     */
    private record VelocityChannelConfig(String rawChannel, ChannelIdentifier identifier, NetworkAvailability availability) {
    }

}
