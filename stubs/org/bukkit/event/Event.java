// Stand-in for the Minecraft server's API (Bukkit/CraftBukkit), not the server: only what this plugin, the example host and the tests call.
package org.bukkit.event;

public abstract class Event {
}
