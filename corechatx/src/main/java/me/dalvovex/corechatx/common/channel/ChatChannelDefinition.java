/*
 * Immutable configuration of one chat channel: its scope, send and receive permissions, feature
 * flags, and format templates for in-game and each bridge direction.
 */
package me.dalvovex.corechatx.common.channel;

/**
 * Radius is a boxed Integer and so may be null.
 */
public record ChatChannelDefinition(
    String id,
    boolean enabled,
    ChannelScope scope,
    Integer radius,
    String sendPermission,
    String receivePermission,
    boolean allowMentions,
    boolean allowChatItems,
    boolean allowChatBubbles,
    boolean exportToBridges,
    String format,
    String discordOutboundFormat,
    String discordInboundFormat,
    String telegramOutboundFormat,
    String telegramInboundFormat
) {
}
