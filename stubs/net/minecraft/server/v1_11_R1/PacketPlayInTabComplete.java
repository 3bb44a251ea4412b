// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package net.minecraft.server.v1_11_R1;

// A player pressed TAB: the text it had typed.
public class PacketPlayInTabComplete implements Packet<Object> {
   private final String text;

   public PacketPlayInTabComplete(String text) {
      this.text = text;
   }

   public String a() {
      return text;
   }
}
