/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * A floating text; only its text is kept, nothing is drawn.
 */
public final class TextDisplay extends Display {
    private volatile Component text = Component.empty();

    public TextDisplay(Location location) {
        super(location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    /**
     * These setters are ignored here, unlike Paper, which applies them.
     */
    public void setShadowed(boolean shadowed) {
    }

    public void setSeeThrough(boolean seeThrough) {
    }

    public void setDefaultBackground(boolean defaultBackground) {
    }

    public void setBackgroundColor(Color color) {
    }

    public void setLineWidth(int width) {
    }

    public void setAlignment(TextAlignment alignment) {
    }

    public enum TextAlignment {
        CENTER
    }
}
