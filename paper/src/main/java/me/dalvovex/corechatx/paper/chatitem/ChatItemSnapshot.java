/*
 * Captures a player's chat item as an immutable record of owner, primary type, title, size,
 * contents and creation time, plus a map of views per type. The constructors make sure the views
 * map is never empty, and view() can always rebuild the primary type's view from the record's own
 * fields.
 */
package me.dalvovex.corechatx.paper.chatitem;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.dalvovex.corechatx.paper.model.ChatItemType;

import org.bukkit.inventory.ItemStack;

public record ChatItemSnapshot(UUID id,
                               UUID owner,
                               String ownerName,
                               ChatItemType type,
                               String title,
                               int size,
                               List<ItemStack> contents,
                               long createdAt,
                               Map<ChatItemType, ChatItemSnapshotView> views) {
    /**
     * An absent or empty views map is replaced by one view built from the primary fields;
     * otherwise Map.copyOf makes it unmodifiable and rejects null keys or values. Map.of also
     * rejects a null type.
     */
    public ChatItemSnapshot {
        if (views == null || views.isEmpty()) {
            views = Map.of(type, new ChatItemSnapshotView(type, title, size, contents));
        } else {
            views = Map.copyOf(views);
        }
    }

    /**
     * Shortcut for a snapshot whose only view is the primary one.
     */
    public ChatItemSnapshot(UUID id,
                            UUID owner,
                            String ownerName,
                            ChatItemType type,
                            String title,
                            int size,
                            List<ItemStack> contents,
                            long createdAt) {
        this(id, owner, ownerName, type, title, size, contents, createdAt,
                Map.of(type, new ChatItemSnapshotView(type, title, size, contents)));
    }

    /**
     * A null type returns a newly built primary view. A type missing from the map falls back to
     * the primary view only when it equals the record's type; any other missing type gives an
     * empty Optional.
     */
    public Optional<ChatItemSnapshotView> view(ChatItemType type) {
        if (type == null) {
            return Optional.of(new ChatItemSnapshotView(this.type, title, size, contents));
        }
        ChatItemSnapshotView view = views.get(type);
        if (view == null && type == this.type) {
            view = new ChatItemSnapshotView(this.type, title, size, contents);
        }
        return Optional.ofNullable(view);
    }
}
