package me.dalvovex.corechatx.paper.util;

import java.util.regex.Pattern;

/**
 * Turns braced placeholders such as {sender_name} into the MiniMessage tags (sender_name in angle
 * brackets) that placeholder resolvers fill.
 */
public final class TemplatePlaceholderNormalizer {
    /**
     * Names may use letters, digits, underscore, dot and hyphen. Braces around anything else, such
     * as "{a b}", stay as they are.
     */
    private static final Pattern BRACED_PLACEHOLDER = Pattern.compile("\\{([a-zA-Z0-9_.-]+)}");

    private TemplatePlaceholderNormalizer() {
    }

    public static String normalize(String template) {
        return BRACED_PLACEHOLDER.matcher(template).replaceAll("<$1>");
    }
}
