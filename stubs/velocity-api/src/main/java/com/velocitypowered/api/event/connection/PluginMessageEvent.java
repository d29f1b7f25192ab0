/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * A plugin message arriving at the proxy; a handled result keeps it from being forwarded.
 */
public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.FORWARD;

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public enum ForwardResult {
        FORWARD,
        HANDLED;

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
