/*
 * Tests how the plugin handles its config files on start, with each test seeding the data folder
 * through TestServer before enabling. Defaults are copied byte for byte on a first start. An older
 * file gains the keys it lacks without losing the user's values and comments. A file that cannot
 * be parsed stays on disk as written, and a warning is logged.
 */
package me.dalvovex.corechatx.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {

    @Test
    void firstStartCreatesEveryFileFromTheBundledDefaults(@TempDir Path dataFolder) throws Exception {
        TestServer host = new TestServer(dataFolder);
        host.start();
        for (String file : List.of("config.yml", "channels.yml", "discord.yml", "telegram.yml", "keywords.yml", "chat-bubbles.yml")) {
            // Compares the bundled resource with the written file, passing the file name as the
            // message so a failure names the file that differs.
            assertArrayEquals(host.plugin.getResource(file).readAllBytes(), Files.readAllBytes(dataFolder.resolve(file)), file);
        }
        assertEquals("global", host.plugin.services().channelService().getDefaultChannel().id());
        // A clean first start must log nothing at WARNING or above, since TestServer records only
        // those levels.
        assertEquals(List.of(), host.warnings);
        host.stop();
    }

    @Test
    void olderFileGainsMissingKeysWithCommentsAndKeepsUserValues(@TempDir Path dataFolder) throws Exception {
        // Writing before start makes the plugin see an existing, older config.yml that has only
        // deployment.server-id.
        TestServer host = new TestServer(dataFolder).write("config.yml", "deployment:\n  # ours\n  server-id: survival\n");
        host.start();
        String config = Files.readString(dataFolder.resolve("config.yml"));
        // The user's comment and value must survive verbatim, two-space indent included.
        assertTrue(config.contains("  # ours\n  server-id: survival\n"), config);
        // The missing key is added under the same deployment section, together with its bundled
        // comment line.
        assertTrue(config.contains("  # Keep this value aligned with network-channel in the Velocity velocity-config.properties.\n"
                + "  network-channel: corechatx:main\n"), config);
        assertEquals("survival", host.plugin.configs().deployment().serverId());
        host.stop();
    }

    @Test
    void unparsableFilesAreLeftAsTheyAreAndUnknownBridgePlaceholdersWarned(@TempDir Path dataFolder) throws Exception {
        String broken = "channels: [global\n";
        TestServer host = new TestServer(dataFolder).write("channels.yml", broken)
                .write("telegram.yml", "telegram:\n  format: '{who}: {plain_text}'\n");
        host.start();
        assertEquals(broken, Files.readString(dataFolder.resolve("channels.yml")));
        // The Supplier form renders the warning list only when the assertion fails.
        assertTrue(host.warnings.stream().anyMatch(warning -> warning.startsWith("Could not parse channels.yml")), host.warnings::toString);
        // {who} is reported as unknown while {plain_text} in the same format is not, so the check
        // works per placeholder.
        assertTrue(host.warnings.stream().anyMatch(warning -> warning.startsWith("Unknown bridge placeholder(s) in telegram.yml at telegram.format: [{who}]")),
                host.warnings::toString);
        host.stop();
    }
}
