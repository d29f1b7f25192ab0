/*
 * Runs the Paper plugin end to end in one process. It writes a data folder that puts the plugin in
 * PROXY mode and points its Telegram bridge at a local Bot API server, then enables it. It feeds
 * the plugin the directory and state messages the proxy would send, has Alice chat, and has a
 * Telegram group post. Along the way it prints what the repositories, players and text displays
 * ended up with. The scheduler is ticked by hand after each action, so scheduled work runs before
 * results are read.
 */
package me.dalvovex.corechatx.examples;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryEntry;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryPacket;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.ProxyMessageType;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.stub.telegram.TelegramBotApiServer;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Does the server's part for the Paper plugin on the server stand-in: loads the plugin named in
 * plugin.yml in PROXY mode, delivers what the proxy would send, has a player chat and a
 * Telegram group write, and prints what the plugin made of it.
 */
public final class PaperExample {

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        World world = new World("world");
        Player alice = server.join(new Player(UUID.randomUUID(), "Alice", new Location(world, 0, 64, 0)));
        Player bob = server.join(new Player(UUID.randomUUID(), "Bob", new Location(world, 3, 64, 0)));
        File dataFolder = Files.createTempDirectory("corechatx-paper").toFile();
        // Only mode and server id are written; printing the file after enable shows how the plugin
        // left it.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "deployment:\n  mode: PROXY\n  server-id: lobby\n");
        TelegramBotApiServer telegram = new TelegramBotApiServer("example-token");
        // The token matches the one the local server was created with. The route sends group -1001
        // to the global channel, and skip-pending-on-start is off so the update queued later is
        // read.
        Files.writeString(new File(dataFolder, "telegram.yml").toPath(), "telegram:\n  enabled: true\n"
                + "  bot-token: example-token\n  api-base-url: " + telegram.baseUrl() + "\n"
                + "  inbound:\n    enabled: true\n    skip-pending-on-start: false\n    routes:\n      '-1001': global\n");

        JavaPlugin plugin = server.getPluginManager().loadPlugin(dataFolder);
        server.getPluginManager().enablePlugin(plugin);
        CoreChatX coreChatX = (CoreChatX) plugin;
        // File.list order is not guaranteed, so the names are sorted for stable output.
        String[] files = dataFolder.list();
        Arrays.sort(files);
        System.out.println("Config files: " + String.join(", ", files));
        System.out.println("config.yml now:\n" + Files.readString(new File(dataFolder, "config.yml").toPath()));

        // Uses the channel the plugin read from its config, so these messages reach its listener.
        String channel = coreChatX.configs().deployment().networkChannel();
        UUID carol = UUID.randomUUID();
        // Proxy messages arrive through a connected player's connection, here Alice's. The
        // directory adds carol, who is on survival.
        server.getMessenger().dispatchIncomingMessage(alice, channel, PluginMessageCodec.encodePlayerDirectory(
                new NetworkPlayerDirectoryPacket(List.of(
                        new NetworkPlayerDirectoryEntry(carol, "carol", "survival"),
                        new NetworkPlayerDirectoryEntry(bob.getUniqueId(), "Bob", "lobby"),
                        new NetworkPlayerDirectoryEntry(alice.getUniqueId(), "Alice", "lobby")), Instant.now())));
        // Bob's settings and his ignore list, which contains carol, come from the proxy; the
        // prints below read them back from the repositories.
        server.getMessenger().dispatchIncomingMessage(alice, channel, PluginMessageCodec.encodePlayerStateSync(
                ProxyMessageType.PLAYER_STATE_SYNC_DELIVER, new PlayerStateSyncPacket(bob.getUniqueId(), "survival",
                        false, true, false, true, true, false, false, "de_de", "global", List.of(carol), Instant.now())));
        System.out.println("Network player directory: " + coreChatX.services().playerDirectory().playerNames());
        System.out.println("Bob's settings: " + coreChatX.repositories().playerStateRepository().load(bob.getUniqueId()));
        System.out.println("Bob ignores: " + coreChatX.repositories().ignoreRepository().loadIgnored(bob.getUniqueId()));

        // The placeholder plugin is enabled only after CoreChatX, and the permission lets Alice's
        // chat produce a bubble.
        server.getPluginManager().enablePlugin(new PlaceholderAPIPlugin());
        alice.addPermission("corechatx.chatbubbles.use");
        server.chat(alice, "Read the [rules] please, says [me]");
        // One tick runs the work the chat scheduled before Bob's last message and the text
        // displays are read.
        server.getScheduler().tick();
        System.out.println("Bob sees: " + MiniMessage.miniMessage().serialize(bob.receivedMessages().getLast()));
        for (Entity entity : world.getEntities()) {
            if (entity instanceof TextDisplay bubble) {
                System.out.println("Bubble above Alice: " + PlainTextComponentSerializer.plainText().serialize(bubble.text()));
            }
        }

        telegram.queueUpdate("{\"message\": {\"chat\": {\"id\": -1001, \"type\": \"supergroup\"},"
                + " \"from\": {\"username\": \"tg_carol\", \"is_bot\": false}, \"text\": \"Hello from Telegram\"}}");
        // The Telegram update arrives asynchronously, so the loop keeps ticking until Bob has a
        // second message or 10 seconds pass.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (bob.receivedMessages().size() < 2 && System.currentTimeMillis() < deadline) {
            server.getScheduler().tick();
            Thread.sleep(50L);
        }
        for (Player player : List.of(alice, bob)) {
            System.out.println(player.getName() + " received from Telegram: "
                    + MiniMessage.miniMessage().serialize(player.receivedMessages().getLast()));
        }

        // The plugin is disabled before the Bot API server it talks to is closed.
        server.getPluginManager().disablePlugin(plugin);
        telegram.close();
    }
}
