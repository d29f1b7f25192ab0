/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.event;

public abstract class Event {
}
