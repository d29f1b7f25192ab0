/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.inventory;

public final class ItemStack {
}
