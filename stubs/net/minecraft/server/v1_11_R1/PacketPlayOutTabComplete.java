// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package net.minecraft.server.v1_11_R1;

// The completions the server sends a player for the text it typed.
public class PacketPlayOutTabComplete implements Packet<Object> {
   public final String[] completions;

   public PacketPlayOutTabComplete(String[] completions) {
      this.completions = completions;
   }
}
