/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private volatile Location location;
    private volatile boolean dead;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public boolean isValid() {
        return !dead;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }

    /**
     * Persistence, default visibility and gravity are ignored here, while Bukkit applies each one.
     */
    public void setPersistent(boolean persistent) {
    }

    public void setVisibleByDefault(boolean visible) {
    }

    public void setGravity(boolean gravity) {
    }
}
