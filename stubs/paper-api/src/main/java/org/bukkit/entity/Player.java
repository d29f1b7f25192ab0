/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * A player with granted permissions; what it is sent, chat and plugin messages, is kept for the
 * caller to read.
 */
public final class Player implements CommandSender {
    private final UUID id;
    private final String name;
    private final Location location;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();
    private final List<byte[]> sentPluginMessages = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean sneaking;
    private volatile boolean invisible;

    public Player(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions added here count, while Bukkit also grants the permissions that are on
        // by default, for example for operators.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public double getHeight() {
        // This is a fixed value, while Bukkit gives the current bounding box height, which is
        // lower while sneaking.
        return 1.8D;
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(message);
    }

    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // The channel and plugin are ignored and nothing reaches a client.
        sentPluginMessages.add(message);
    }

    public List<byte[]> sentPluginMessages() {
        return sentPluginMessages;
    }
}
