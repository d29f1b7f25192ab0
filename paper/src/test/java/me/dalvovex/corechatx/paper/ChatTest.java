/*
 * Drives the Paper plugin end to end on the TestServer harness. Players join, the plugin starts,
 * chat is sent through the server, and assertions read what other players received or which text
 * displays exist in the world. The first test covers keyword rendering under permission, channel
 * and PlaceholderAPI rules. The other two cover bubble clamping, wrapping, stacking, refusals,
 * quit cleanup and expiry, with scheduler ticks advanced by hand.
 */
package me.dalvovex.corechatx.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    /**
     * Covers a plain render, a permission gate, a staff-only keyword, PlaceholderAPI opt-in and
     * its absence. 'copy' reuses the '[rules]' token and is expected to be rejected.
     */
    private static final String KEYWORDS = """
            keywords:
              rules: {tokens: ['[rules]'], renderer: '<gold>RULES'}
              vip: {tokens: ['[vip]'], renderer: 'VIP', permission: corechatx.vip}
              staff: {tokens: ['[staff]'], renderer: 'STAFF', enabled-channels: [staff]}
              me: {tokens: ['[me]'], renderer: '%player_name%', allow-placeholderapi: true}
              raw: {tokens: ['[raw]'], renderer: '%player_name%'}
              copy: {tokens: ['[rules]'], renderer: 'COPY'}
            """;
    /**
     * A 30-character plain limit and 10-character lines force clamping and wrapping, a cap of 2
     * makes a third bubble evict the first, and the remaining keys drive the refusals and expiry
     * of the third test.
     */
    private static final String BUBBLES = """
            max-active-bubbles: 2
            max-plain-length: 30
            max-line-length: 10
            base-duration-ticks: 1
            ticks-per-character: 0
            hide-while-sneaking: true
            disabled-channels: [staff]
            world-filter: {enabled: true, disabled-worlds: [nether]}
            """;

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Casts every entity, so these tests expect bubbles to be the only entities in the world.
     */
    private static List<TextDisplay> bubbles(World world) {
        return world.getEntities().stream().map(TextDisplay.class::cast).toList();
    }

    @Test
    void keywordTokensAreRenderedInChatWhereTheirRulesAllow(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder).write("keywords.yml", KEYWORDS);
        Player alice = host.join("Alice");
        Player bob = host.join("Bob");
        CoreChatX plugin = host.start();
        assertTrue(host.warnings.contains("Invalid keyword definition 'copy' in keywords.yml: reuses token alias '[rules]' from another keyword."),
                host.warnings::toString);

        host.server.chat(alice, "[rules] [vip] [staff] [me] [raw]");
        // Alice starts in the default channel without corechatx.vip or PlaceholderAPI. [rules]
        // renders, [vip] and [staff] stay as typed, and both [me] and [raw] show %player_name%
        // unexpanded.
        assertEquals("<Alice> RULES [vip] [staff] %player_name% %player_name%", plain(bob.receivedMessages().getLast()));

        host.server.getPluginManager().enablePlugin(new PlaceholderAPIPlugin());
        alice.addPermission("corechatx.vip");
        plugin.repositories().activeChannelRepository().saveActiveChannel(alice.getUniqueId(), "staff");
        host.server.chat(alice, "[rules] [vip] [staff] [me] [raw]");
        // With the permission, the staff channel and PlaceholderAPI enabled, [vip], [staff] and
        // [me] render too. [raw] still shows its placeholder because it does not opt in.
        assertEquals("<Alice> RULES VIP STAFF Alice %player_name%", plain(bob.receivedMessages().getLast()));
        host.stop();
    }

    @Test
    void bubblesAreWrappedClampedAndStackedUpToTheCap(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder).write("chat-bubbles.yml", BUBBLES);
        Player alice = host.join("Alice");
        alice.addPermission("corechatx.chatbubbles.use");
        host.start();

        host.server.chat(alice, "one two three four five six seven eight nine ten eleven");
        host.server.getScheduler().tick();
        TextDisplay first = bubbles(host.world).getFirst();
        // The 55-character line is cut to 27 characters plus "..." (30), then wrapped at 10. "one
        // two" is 7 and "three four" is 10, while "five six..." would be 11, so it splits.
        assertEquals("one two\nthree four\nfive\nsix...", plain(first.text()));
        assertEquals(64 + 1.8 + 0.75, first.getLocation().getY(), 1e-9);
        assertEquals(0.5F, first.getViewRange());

        host.server.chat(alice, "second");
        host.server.chat(alice, "third");
        host.server.getScheduler().tick();
        // With a cap of two, the third bubble removes the oldest one.
        assertTrue(first.isDead());
        assertEquals(List.of("second", "third"), bubbles(host.world).stream().map(bubble -> plain(bubble.text())).toList());
        assertEquals(64 + 1.8 + 0.75 + 0.32, bubbles(host.world).get(1).getLocation().getY(), 1e-9);
        host.stop();
        // onDisable clears all bubbles, so stopping leaves none.
        assertEquals(List.of(), bubbles(host.world));
    }

    @Test
    void bubblesFollowTogglesRulesExpiryAndQuits(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder).write("chat-bubbles.yml", BUBBLES);
        List<Player> refused = List.of(host.join("Toggled"), host.join("Sneaking"), host.join("Staff"), host.join("NoPermission"),
                host.server.join(new Player(UUID.randomUUID(), "Nether", new Location(new World("nether"), 0, 0, 0))));
        Player quitter = host.join("Quitter");
        Player waiter = host.join("Waiter");
        // NoPermission, the fourth refused player, is left out, so it lacks
        // corechatx.chatbubbles.use.
        for (Player player : List.of(refused.get(0), refused.get(1), refused.get(2), refused.get(4), quitter, waiter)) {
            player.addPermission("corechatx.chatbubbles.use");
        }
        CoreChatX plugin = host.start();
        // The seventh flag, chat-bubbles, is false, so Toggled has bubbles turned off.
        plugin.repositories().playerStateRepository().save(new PlayerSettingsRecord(
                refused.get(0).getUniqueId(), true, true, false, true, true, false, false, "en_us"));
        refused.get(1).setSneaking(true);
        plugin.repositories().activeChannelRepository().saveActiveChannel(refused.get(2).getUniqueId(), "staff");
        // Each refused player trips one rule: toggle off, sneaking, the staff channel, no
        // permission, or the disabled nether world.
        refused.forEach(player -> host.server.chat(player, "hello"));
        host.server.getScheduler().tick();
        assertEquals(List.of(), bubbles(host.world));

        host.server.chat(quitter, "bye");
        host.server.chat(waiter, "wait");
        host.server.getScheduler().tick();
        assertEquals(2, bubbles(host.world).size());
        host.server.quit(quitter);
        // onQuit clears only the quitter's bubble.
        assertEquals(List.of("wait"), bubbles(host.world).stream().map(bubble -> plain(bubble.text())).toList());
        Thread.sleep(100L);
        // base-duration-ticks 1 with ticks-per-character 0 keeps each bubble short-lived, and the
        // sleep plus twenty ticks lets the remaining one expire.
        for (int tick = 0; tick < 20; tick++) {
            host.server.getScheduler().tick();
        }
        assertEquals(List.of(), bubbles(host.world));
        host.stop();
    }
}
