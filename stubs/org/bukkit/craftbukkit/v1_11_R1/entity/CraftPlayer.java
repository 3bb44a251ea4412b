// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package org.bukkit.craftbukkit.v1_11_R1.entity;

import net.minecraft.server.v1_11_R1.EntityPlayer;

import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
   private final EntityPlayer handle;
   private final String permission;

   // A player who holds the one given permission, or none when it is null.
   public CraftPlayer(EntityPlayer handle, String permission) {
      this.handle = handle;
      this.permission = permission;
   }

   public EntityPlayer getHandle() {
      return handle;
   }

   @Override
   public boolean hasPermission(String name) {
      // Unlike Bukkit, ignores defaults and operator status.
      return name.equals(permission);
   }
}
