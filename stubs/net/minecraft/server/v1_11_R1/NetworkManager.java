// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package net.minecraft.server.v1_11_R1;

import io.netty.channel.Channel;

public class NetworkManager {
   public Channel channel;

   public NetworkManager(Channel channel) {
      this.channel = channel;
   }
}
