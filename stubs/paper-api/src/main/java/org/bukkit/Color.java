/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit;

/**
 * A colour with alpha, kept as one ARGB int.
 */
public record Color(int asARGB) {

    /**
     * Extra high bits are masked here; Bukkit rejects them.
     */
    public static Color fromRGB(int rgb) {
        return new Color(0xFF000000 | (rgb & 0xFFFFFF));
    }

    public static Color fromARGB(int argb) {
        return new Color(argb);
    }
}
