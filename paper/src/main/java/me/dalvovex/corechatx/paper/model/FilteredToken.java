/*
 * Pairs a token's plain text with its rendered Adventure Component; the record holds no logic.
 */
package me.dalvovex.corechatx.paper.model;

import net.kyori.adventure.text.Component;

public record FilteredToken(String plainText, Component rendered) {
}
