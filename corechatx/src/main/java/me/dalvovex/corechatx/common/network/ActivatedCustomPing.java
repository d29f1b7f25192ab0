/*
 * One custom ping trigger carried in a chat packet, with its receive permission and toggle-bypass
 * flag.
 */
package me.dalvovex.corechatx.common.network;

public record ActivatedCustomPing(
    String trigger,
    String receivePermission,
    boolean bypassToggle
) {
}
