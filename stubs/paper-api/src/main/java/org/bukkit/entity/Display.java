/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    private float viewRange = 1.0F;

    public Display(Location location) {
        super(location);
    }

    /**
     * Ignored in this stub, unlike Paper, which stores the billboard.
     */
    public void setBillboard(Billboard billboard) {
    }

    /**
     * A scale factor: the display is seen from up to range * 64 blocks away.
     */
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    public float getViewRange() {
        return viewRange;
    }

    public enum Billboard {
        VERTICAL
    }
}
