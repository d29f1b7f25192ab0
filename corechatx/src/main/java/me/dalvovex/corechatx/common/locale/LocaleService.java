/*
 * Localization contract that resolves message keys for a given player into Adventure components or
 * raw template strings, and lists supported locale tags.
 */
package me.dalvovex.corechatx.common.locale;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface LocaleService {
    Component message(UUID playerId, String key);
    String template(UUID playerId, String key);
    Set<String> availableLocales();
    boolean isSupported(String localeTag);
}
