/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
