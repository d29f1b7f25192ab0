package me.dalvovex.corechatx.paper.bridge;

/**
 * A bridge that brings messages from an external chat into the game; start checks isEnabled
 * itself.
 */
public interface InboundBridge {
    String id();
    boolean isEnabled();
    /**
     * TelegramInboundBridge.start stops any running loop first, so start can be called again.
     */
    void start();
    void stop();
}
