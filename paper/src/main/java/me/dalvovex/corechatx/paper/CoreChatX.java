/*
 * Wires the plugin together when Paper enables it and tears it down on disable. Configs are read
 * first because the player store and the proxy link call plugin.configs() when they run. One YAML
 * player store then backs all three repositories, and the services record is built before the
 * proxy link and Telegram bridge start and the chat listener is registered. Other classes reach
 * configs, services, repositories and hooks through this instance's accessors.
 */
package me.dalvovex.corechatx.paper;

import me.dalvovex.corechatx.paper.bridge.ChannelInboundHandler;
import me.dalvovex.corechatx.paper.bridge.TelegramInboundBridge;
import me.dalvovex.corechatx.paper.config.PaperConfigs;
import me.dalvovex.corechatx.paper.hook.PaperHooks;
import me.dalvovex.corechatx.paper.listener.PaperChatListener;
import me.dalvovex.corechatx.paper.network.NetworkPlayerDirectoryService;
import me.dalvovex.corechatx.paper.network.PaperNetworkBridge;
import me.dalvovex.corechatx.paper.network.PlayerStateSyncService;
import me.dalvovex.corechatx.paper.service.ChannelService;
import me.dalvovex.corechatx.paper.service.InteractiveKeywordService;
import me.dalvovex.corechatx.paper.service.PaperChatBubbleService;
import me.dalvovex.corechatx.paper.service.PaperServices;
import me.dalvovex.corechatx.paper.storage.PaperRepositories;
import me.dalvovex.corechatx.paper.storage.YamlPlayerStore;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper entry point: loads the config files, opens the player stores, builds the services, links
 * this server to the proxy when the deployment asks for it, joins chat to the pipeline and starts
 * the Telegram inbound bridge.
 */
public final class CoreChatX extends JavaPlugin {
    private PaperConfigs configs;
    private PaperRepositories repositories;
    private PaperServices services;
    private PaperHooks hooks;

    @Override
    public void onEnable() {
        configs = PaperConfigs.load(this);
        YamlPlayerStore playerStore = new YamlPlayerStore(this);
        // The same object is passed three times, so all three repository views share one in-memory
        // copy and one file.
        repositories = new PaperRepositories(playerStore, playerStore, playerStore);
        hooks = new PaperHooks(this);
        services = new PaperServices(
                new PaperNetworkBridge(this),
                configs.deployment().serverId(),
                new ChannelService(configs.channels()),
                new NetworkPlayerDirectoryService(),
                new PlayerStateSyncService(this),
                new InteractiveKeywordService(this),
                new PaperChatBubbleService(this),
                new TelegramInboundBridge(this, new ChannelInboundHandler(this))
        );
        // Started only after the services record exists, since incoming proxy messages are handed
        // to plugin.services().
        services.networkBridge().start();
        services.telegramBridge().start();
        // Registered last, because onChat reads both repositories and services, which must be set
        // before the first chat event.
        getServer().getPluginManager().registerEvents(new PaperChatListener(this), this);
        getLogger().info("CoreChatX enabled in " + configs.deployment().mode() + " mode as server '"
                + services.bridgeServerId() + "'. Network=" + services.networkBridge().availability() + ".");
    }

    @Override
    public void onDisable() {
        // services is still null when onEnable threw before the record was built, for example on
        // an unknown deployment.mode, and then nothing is stopped.
        if (services != null) {
            services.telegramBridge().stop();
            services.chatBubbles().clearAll();
            services.networkBridge().stop();
        }
    }

    public PaperConfigs configs() {
        return configs;
    }

    public PaperServices services() {
        return services;
    }

    public PaperRepositories repositories() {
        return repositories;
    }

    public PaperHooks hooks() {
        return hooks;
    }
}
