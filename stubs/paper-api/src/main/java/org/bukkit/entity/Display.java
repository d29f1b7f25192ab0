/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {

    public Display(Location location) {
        super(location);
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float range) {
    }

    public enum Billboard {
        VERTICAL
    }
}
