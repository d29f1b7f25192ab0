/*
 * Contract for a destination that reports an id and an enabled flag, and accepts forwarded bridge
 * messages.
 */
package me.dalvovex.corechatx.common.bridge;

public interface OutboundBridge {
    String id();
    boolean isEnabled();
    void forward(BridgeMessage message);
}
