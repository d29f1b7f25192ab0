/*
 * Holds the title, size and item contents shown for one type of a snapshot.
 */
package me.dalvovex.corechatx.paper.chatitem;

import java.util.List;

import me.dalvovex.corechatx.paper.model.ChatItemType;

import org.bukkit.inventory.ItemStack;

public record ChatItemSnapshotView(ChatItemType type, String title, int size, List<ItemStack> contents) {
}
