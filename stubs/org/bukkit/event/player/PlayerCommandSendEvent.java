// Stand-in for the Minecraft server's API (Bukkit/CraftBukkit), not the server: only what this plugin, the example host and the tests call.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

// Fired on 1.13+ servers before a player is sent the commands it may use; listeners may change them.
public class PlayerCommandSendEvent extends PlayerEvent {
   private final Collection<String> commands;

   public PlayerCommandSendEvent(Player player, Collection<String> commands) {
      super(player);
      this.commands = commands;
   }

   public Collection<String> getCommands() {
      return commands;
   }
}
