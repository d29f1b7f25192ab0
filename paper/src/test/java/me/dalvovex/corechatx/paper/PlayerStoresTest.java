/*
 * Checks that player settings, active channel and ignore list saved through the repositories
 * survive a stop and a fresh server on the same data folder. A player never saved loads with
 * default settings and locale en_us.
 */
package me.dalvovex.corechatx.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerStoresTest {

    @Test
    void storesSurviveARestartAndUnknownPlayersGetDefaults(@TempDir Path dataFolder) throws Exception {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        PlayerSettingsRecord settings = new PlayerSettingsRecord(alice, false, false, true, false, false, true, true, "de_de");
        // The chat-bubbles file stays in the shared folder, so the second server also reads
        // default-enabled false.
        TestServer first = new TestServer(dataFolder).write("chat-bubbles.yml", "default-enabled: false\n");
        CoreChatX plugin = first.start();
        plugin.repositories().playerStateRepository().save(settings);
        plugin.repositories().activeChannelRepository().saveActiveChannel(alice, "staff");
        plugin.repositories().ignoreRepository().saveIgnored(alice, Set.of(bob));
        first.stop();

        // A new TestServer with the same folder stands in for a restart, since first.stop()
        // disabled the plugin.
        plugin = new TestServer(dataFolder).start();
        assertEquals(settings, plugin.repositories().playerStateRepository().load(alice));
        assertEquals("staff", plugin.repositories().activeChannelRepository().loadActiveChannel(alice));
        assertEquals(Set.of(bob), plugin.repositories().ignoreRepository().loadIgnored(alice));
        // Bob was only ever an ignore target, so his settings come from the defaults.
        assertEquals(new PlayerSettingsRecord(bob, true, true, false, true, true, false, false, "en_us"),
                plugin.repositories().playerStateRepository().load(bob));
    }
}
