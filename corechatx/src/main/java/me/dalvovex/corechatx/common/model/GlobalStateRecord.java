/*
 * Immutable snapshot of server-wide state: a first-join counter and the global chat mute flag.
 */
package me.dalvovex.corechatx.common.model;

public record GlobalStateRecord(
    int firstJoinCount,
    boolean chatMuted
) {
}
