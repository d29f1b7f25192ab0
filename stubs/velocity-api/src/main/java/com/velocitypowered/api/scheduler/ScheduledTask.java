/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
