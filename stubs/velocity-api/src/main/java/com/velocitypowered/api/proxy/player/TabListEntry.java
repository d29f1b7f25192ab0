/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.player;

import com.velocitypowered.api.util.GameProfile;

import net.kyori.adventure.text.Component;

public record TabListEntry(TabList tabList, GameProfile profile, Component displayName, int latency, int gameMode) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TabList tabList;
        private GameProfile profile;
        private Component displayName;
        private int latency;
        private int gameMode;

        public Builder tabList(TabList tabList) {
            this.tabList = tabList;
            return this;
        }

        public Builder profile(GameProfile profile) {
            this.profile = profile;
            return this;
        }

        public Builder displayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder latency(int latency) {
            this.latency = latency;
            return this;
        }

        public Builder gameMode(int gameMode) {
            this.gameMode = gameMode;
            return this;
        }

        public TabListEntry build() {
            // An unset tabList or profile stays null here, while Velocity's build throws
            // IllegalStateException for either.
            return new TabListEntry(tabList, profile, displayName, latency, gameMode);
        }
    }
}
