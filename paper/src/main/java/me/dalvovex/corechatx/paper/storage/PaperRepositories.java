/*
 * Groups the three player-data repositories behind their shared interfaces; at enable all three
 * are one YamlPlayerStore instance.
 */
package me.dalvovex.corechatx.paper.storage;

import me.dalvovex.corechatx.common.storage.repository.ActiveChannelRepository;
import me.dalvovex.corechatx.common.storage.repository.IgnoreRepository;
import me.dalvovex.corechatx.common.storage.repository.PlayerStateRepository;

public record PaperRepositories(
        PlayerStateRepository playerStateRepository,
        ActiveChannelRepository activeChannelRepository,
        IgnoreRepository ignoreRepository
) {
}
