// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package net.minecraft.server.v1_11_R1;

public class EntityPlayer {
   public PlayerConnection playerConnection;

   public EntityPlayer(PlayerConnection playerConnection) {
      this.playerConnection = playerConnection;
   }
}
